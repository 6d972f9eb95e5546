/*
 * Holds the settings for one CDEC station and sensor, and turns the raw lines of its CDEC reply
 * into one DSS time-series record. loadSensorDefinitions fills a static table, shared by every
 * station, that maps a sensor number to its units and DSS data type. storeData reads that table,
 * so it must be loaded first; otherwise every record gets empty units and INST-VAL. The
 * package-visible fields, including _inputLines, are set directly by callers (as the tests do)
 * before storeData runs. getRetrievalDurationCode reduces the duration to one letter, and
 * storeData uses that letter to choose the record's interval.
 */
package hec.dssgui.plugins.cdec;

import hec.hecmath.DSSFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * One CDEC station and sensor to retrieve, and the lines of its last CDEC reply.
 */
public class CdecStation {

    /**
     * The name is relative, so getResourceAsStream looks for it in this class's own package
     * folder.
     */
    private static final String SENSOR_TABLE = "sensors.txt";
    // sensor number -> { units, DSS data type }
    private static Map _sensorDefinitions = new HashMap();

    String _stationName = "";
    String _basinName = "";
    String _stationId = "";
    String _sensorName = "";
    String _versionName = "";
    int _sensorNumber = CdecDataRetrieval.UNDEF;
    /**
     * May be null, a letter or a word; only its first non-blank letter is used.
     */
    String _durationCode;
    boolean _doRetrieveData = true;
    /**
     * These are the raw reply lines, header included. storeData keeps only the rows whose last
     * field is a number.
     */
    List _inputLines = new ArrayList();
    /**
     * This is added to every stored time; a negative value moves times earlier.
     */
    private int _minutesToShift;
    /**
     * Passed to the DSS record exactly as given.
     */
    private String _timeZoneName = "";

    public CdecStation(String stationName) {
        _stationName = stationName;
    }

    /**
     * Reads the sensor table shipped beside this class, anew on each call.
     */
    public static void loadSensorDefinitions() {
        // A new map is made on every call. If the resource is missing, the table stays empty.
        _sensorDefinitions = new HashMap();
        InputStream is = CdecStation.class.getResourceAsStream(SENSOR_TABLE);
        if(is == null) {
            System.out.println("loadSensorDefinitions:no sensor table " + SENSOR_TABLE);
            return;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            while((line = in.readLine()) != null) {
                // Lines with fewer than three fields are skipped, and so is a blank line, which
                // splits into one field. If a sensor number appears twice, the later line wins.
                // Fields after the third are ignored.
                String[] fields = line.split(",");
                if(!line.startsWith("#") && fields.length >= 3) {
                    _sensorDefinitions.put(fields[0].trim(), new String[] { fields[1].trim(), fields[2].trim() });
                }
            }
            in.close();
        }
        catch(IOException e) {
            System.out.println("loadSensorDefinitions:error reading " + SENSOR_TABLE + " " + e);
        }
    }

    /**
     * CDEC's dur_code letter (M, D, H or E) for a duration given as that letter or as its name,
     * in any case; a blank space when no duration is given.
     */
    public String getRetrievalDurationCode() {
        // The trailing space makes substring(0, 1) valid for null or empty input, which then
        // yields " ". For example, " monthly " trims to "monthly " and gives "M".
        String code = (_durationCode == null ? "" : _durationCode.trim()) + " ";
        return code.substring(0, 1).toUpperCase();
    }

    public void setMinutesToShift(int minutesToShift) {
        _minutesToShift = minutesToShift;
    }

    public void setTimeZoneName(String timeZoneName) {
        _timeZoneName = timeZoneName;
    }

    /**
     * Stores the rows (yyyyMMdd,HHmm,value) of the CDEC reply as one record. Times are CDEC's
     * clock times, moved by the minutes to shift; rows whose value is not a number are skipped.
     */
    public boolean storeData(DSSFile dssFile) {
        // The pattern includes the comma, so it parses the date and time fields of a row together.
        // The formats are local to the call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat cdecFormat = new SimpleDateFormat("yyyyMMdd,HHmm");
        SimpleDateFormat dssFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // UTC has no daylight saving, so clock times pass through unchanged
        cdecFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dssFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        List times = new ArrayList();
        List values = new ArrayList();
        for(int i = 0; i < _inputLines.size(); i++) {
            String line = (String)_inputLines.get(i);
            // The value is taken after the last comma, so the comma between date and time stays in
            // the part that is parsed as a date.
            int comma = line.lastIndexOf(',');
            try {
                // Both lists grow only after the value and the date have both parsed, so times and
                // values always keep the same length. The header's "FOL" fails here and the row is
                // skipped.
                Double value = Double.valueOf(line.substring(comma + 1).trim());
                Date date = cdecFormat.parse(line.substring(0, comma));
                // The long constant keeps the multiplication from overflowing int. For example,
                // 20260105,2330 shifted by 45 minutes gives 2026-01-06 00:15.
                times.add(dssFormat.format(new Date(date.getTime() + _minutesToShift * 60000L)));
                values.add(value);
            }
            catch(Exception e) {
                // the header row, or a missing value ("m")
            }
        }
        // If every row was skipped, nothing is written.
        if(times.isEmpty()) {
            System.out.println("storeData:no data rows for " + _stationId);
            return false;
        }
        String code = getRetrievalDurationCode();
        // M gives 1MON, D gives 1DAY and H gives 1HOUR. Anything else, including E and the blank
        // code, gives IR-DAY.
        String interval = code.equals("M") ? "1MON" : code.equals("D") ? "1DAY" : code.equals("H") ? "1HOUR" : "IR-DAY";
        // The parts are trimmed and the fourth part is left empty. For example, basin " B ", id
        // FOL, sensor " FLOW" and an empty version give /B/FOL/FLOW//IR-DAY//.
        String pathname = "/" + _basinName.trim() + "/" + _stationId.trim() + "/" + _sensorName.trim()
            + "//" + interval + "/" + _versionName.trim() + "/";
        // A sensor number missing from the table, such as 99, gives null here. The record then
        // falls back to empty units and INST-VAL.
        String[] sensor = (String[])_sensorDefinitions.get(Integer.toString(_sensorNumber));
        try {
            // An IOException from the write is reported as false; other exceptions propagate to
            // the caller.
            dssFile.write(pathname, sensor == null ? "" : sensor[0], sensor == null ? "INST-VAL" : sensor[1],
                _timeZoneName, times, values);
            return true;
        }
        catch(IOException e) {
            System.out.println("storeData:failed to write " + pathname + " " + e);
            return false;
        }
    }
}
