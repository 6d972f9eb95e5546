/*
 * Downloads time series for chosen stations from the CDEC CSV query service and writes them into a
 * DSS file; it also saves and loads the station list as a simple key=value text file. In retrieve,
 * each selected station gets a URL built by getUrlString and formatDate, its reply lines are
 * collected into the station's _inputLines, and the station then stores itself through storeData.
 * The station list is shared by retrieve, saveFile and readFile. The shift and time zone must be
 * set before retrieve, because they are copied into each station just before storing. Every
 * progress-dialog call is guarded, so the dialog is optional.
 */
package hec.dssgui.plugins.cdec;

import hec.dssgui.plugins.ProgressDialog;
import hec.hecmath.DSS;
import hec.hecmath.DSSFile;
import hec.server.DSSFileManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JOptionPane;

import rma.util.RMAIO;

public class CdecDataRetrieval {
    
    public static final String MONTHLY_STR = "Monthly";
    public static final String DAILY_STR =  "Daily";
    public static final String HOURLY_STR = "Hourly";
    public static final String EVENT_STR = "Event";
    
    public static final int UNDEF = -1;

    /**
     * Kept across calls, so a retrieve with a null file name reuses the previous name; while still
     * empty, getDSSFile returns null and retrieve fails.
     */
    DSSFileManager _dssFileManager = null;
    DSSFile _dssFile = null;
    String _dssFilename = "";
    Date _startDate; 
    Date _endDate;
    /**
     * Holds CdecStation objects. setStationList stores the caller's list itself, so later add,
     * clear and retrieve act on that same list.
     */
    List _stationList = new ArrayList();
    /**
     * Base address only; getUrlString appends the queryCSV path and parameters.
     */
    private String _host="http://cdec.water.ca.gov/cgi-progs";
    private ProgressDialog _progress;
    /**
     * Defaults to 0 and is handed to each station right before its data is stored.
     */
    private int _minutesToShift;
    /**
     * Trimmed in retrieve before use, so it must not be set to null when any station will be
     * stored.
     */
    private String _timeZoneName="PST";

    
    public CdecDataRetrieval() {
        init();
    }
    
    /**
     * Called from the constructor, so sensor definitions are loaded each time an instance is
     * created; the result is always true.
     */
    protected boolean init() {
        CdecStation.loadSensorDefinitions();
        return true;
    }
    
    public List getStationList() {
        return _stationList;
    }
    
    /**
     * Keeps list order and includes only stations flagged by _doRetrieveData; the result is a new
     * list, so changes to it do not alter the stored list.
     */
    public List getSelectedStationList() {
        List l = getStationList();
        List selectedList = new ArrayList(l.size());
        for(int i = 0; i < l.size(); i++) {
            CdecStation station = (CdecStation)l.get(i);
            if(station._doRetrieveData) {
                selectedList.add(station);
            }
        }
        return selectedList;
    }
    
    public void setStationList(List stationList) {
        _stationList = stationList;
    }
    
    public void addStation(CdecStation station) {
        _stationList.add(station);
    }
    
    /**
     * Empties the list object itself, which after setStationList is also the caller's list.
     */
    public void clearStationList() {
        _stationList.clear();
    }
    
    public void setProgress(ProgressDialog progress) {
        _progress = progress;
    }
    
    /**
     * Returns null for a null or empty name and for any exception thrown by DSS.open, so callers
     * see every failure as null.
     */
    protected DSSFile getDSSFile(String dssFilename) {
        if(dssFilename == null || dssFilename.length() < 1) { 
            return null; 
        }
        try {
            return DSS.open(dssFilename);
        }
        catch(Exception e) { 
        }
        return null;
    }

    /**
     * Returns true only if at least one station's reply began with a title line and its store step
     * did not fail. Per-station problems are gathered into one message shown at the end. A
     * connection failure ends the whole run at once, with no summary dialog.
     */
    public boolean retrieve(Date startDate, Date endDate, String dssFile) {
        StringBuffer errorMessages = new StringBuffer();
        if(_stationList == null || _stationList.isEmpty()) {
            System.out.println("retrieve:no or empty station list");
            if(_progress != null) { _progress.setVisible(false); }
            JOptionPane.showMessageDialog(null, "No or empty station list", "", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // A null argument keeps the previously used file name.
        if(dssFile != null) {
            _dssFilename = dssFile;
        }
        _dssFile = getDSSFile(_dssFilename);
        if(_dssFile == null) {
            System.out.println("retrieve:failed to get DSS File " + _dssFilename);
            JOptionPane.showMessageDialog(null, "Failed to get DSS File " + _dssFilename, "", JOptionPane.WARNING_MESSAGE);
            if(_progress != null) { _progress.setVisible(false); }
            return false;
        }
        
        int nsize = _stationList.size();
        CdecStation station;
        int recCount = 0, stationCount = 0; 
        int stationsRetrieved = 0;
        int cnt = 0;
        for(int istation = 0; istation < nsize; istation++) {
            station = (CdecStation)_stationList.get(istation);
            // Unselected stations are skipped and not counted in stationCount, so the final "n out
            // of m" covers selected stations only.
            if(station._doRetrieveData) {
                stationCount++;
                cnt = 0;
                // Cleared so lines from an earlier run are not stored a second time.
                station._inputLines.clear();
                String urlStr = getUrlString(station, startDate, endDate);
                // An estimate used only to size the progress bar; it does not limit how many lines
                // are read.
                recCount = getRecordCount(startDate, endDate, station);
                if(_progress != null) { _progress.setCurrentRecordSize(recCount); }
                // Such a station still counts in stationCount but is never fetched, so the summary
                // reports it as missing.
                if(station._durationCode == null || station._durationCode.trim().length() < 1) {
                    if(errorMessages.length() != 0) { errorMessages.append("\n"); }
                    errorMessages.append("No duration given for ");
                    errorMessages.append(station._stationId);
                    errorMessages.append(", sensor ");
                    errorMessages.append(station._sensorNumber);
                    errorMessages.append(" (" + station._sensorName + "), ");
                    continue;
                }
                System.out.println("retrieve:urlStr=" + urlStr);

                URL url = null;
                try {
                    url = new URL(urlStr);
                } 
                catch(MalformedURLException e) {
                    System.out.println("MalformedURLException " + e);
                    JOptionPane.showMessageDialog(null, "MalformedURLException " + e, "", JOptionPane.WARNING_MESSAGE);
                    e.printStackTrace();
                }
                
                URLConnection connection = null;
                if(_progress != null) { _progress.setStatusMessage("Connecting to web..."); }
                BufferedReader reader = null;
                try {
                    // Stations handled earlier in the loop have already been written to the DSS
                    // file when this returns false; later stations are not attempted.
                    connection = url.openConnection();
                    connection.connect();
                }
                catch(IOException ioe) {
                    if(_progress != null) { 
                        _progress.setStatusMessage("Failed to connect"); 
                    }
                    System.out.println("Failed to connect " + ioe.toString());
                    JOptionPane.showMessageDialog(null, "Failed to connect " + ioe.toString(), "", JOptionPane.WARNING_MESSAGE);
                    if(_progress != null) { _progress.setVisible(false); }
                    return false;
                }

                try {
                    InputStream is = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(is));
                    if(_progress != null) { _progress.setStatusMessage("Reading Station:" + station._stationId); }
                    String line = reader.readLine();
                    // a valid response starts with a title line; anything else is an error page
                    if(line != null && line.indexOf("Title:") > -1) {
                        // The title line itself is not stored; every line after it is added and
                        // counted.
                        while ((line = reader.readLine()) != null) {
                            station._inputLines.add(line);
                            ++cnt;
                            if(_progress != null) { _progress.setCurrentRecordValue(cnt); }
                        }
                        // Counted as retrieved as soon as the title line is seen, even if no data
                        // lines follow.
                        stationsRetrieved++;
                    }
                    else {
                        if(_progress != null) { 
                            _progress.setStatusMessage("Data not found for " + station._stationId); 
                        }
                        System.out.println("Data not found for " + station._stationId);
                        System.out.println(line);
                        // Logs up to 15 further lines of the non-data reply to help diagnose it.
                        for(int i = 0; i < 15; i++) {
                            line = reader.readLine();
                            if(line != null) {
                                System.out.println(line);
                            }
                        }
                    }
                }
                catch (IOException e) {
                    System.out.println("IOException " + e);
                    e.printStackTrace();
                    if(_progress != null) { _progress.setStatusMessage("Error reading " + station._stationId); }
                }
                finally {
                    if (reader != null) {
                      try { reader.close(); } catch(IOException e) {}
                    }
                }

                System.out.println("retrieve: thought recnum=" + recCount + " got=" + cnt);
                // A zero count arises from an error page, from a title with nothing after it, or
                // from an IOException before the first data line.
                if(cnt == 0) {
                    if(errorMessages.length() != 0) { errorMessages.append("\n"); }
                    errorMessages.append("No data found for ");
                    errorMessages.append(station._stationId);
                    errorMessages.append(", sensor ");
                    errorMessages.append(station._sensorNumber);
                    errorMessages.append(" (" + station._sensorName + "), ");
                    errorMessages.append(station._durationCode);
                }
                // Needs more than three lines before storing; with three or fewer, nothing is
                // written to DSS for this station.
                if (station._inputLines.size() > 3) {
                    if(_progress != null) { _progress.setStatusMessage("Saving to DSS..."); }
                    // Copied in just before storing, so setter calls made after retrieve starts
                    // reach only stations not yet stored.
                    station.setMinutesToShift(_minutesToShift);
                    station.setTimeZoneName(_timeZoneName.trim());
                    boolean success = station.storeData(_dssFile);
                    if(!success) {
                        if(errorMessages.length() > 0) { errorMessages.append("\n"); }
                        errorMessages.append("Error in storing data for station " + station._stationName);
                        // Undoes the increment made when the title line was read, so failed stores
                        // do not count as retrieved.
                        stationsRetrieved--;
                    }
                } 
            } 
        }
        if(_progress != null) { _progress.setVisible(false); }
        // Example: with three selected stations, one lacking a duration and one returning nothing,
        // the warning lists both problems and ends with "1 out of 3 data sets retrieved."
        if(errorMessages.length() > 0) {
            errorMessages.append("\n");
            errorMessages.append(stationsRetrieved + " out of " + stationCount + " data sets retrieved.");
            JOptionPane.showMessageDialog(null, errorMessages.toString(), "", JOptionPane.WARNING_MESSAGE);
        }
        else {
            JOptionPane.showMessageDialog(null, stationsRetrieved + " out of " + stationCount + " data sets retrieved.", 
                "", JOptionPane.INFORMATION_MESSAGE);
        }
        if(stationsRetrieved > 0) { 
            return true;
        }
        return false;
    }
    
    /**
     * Divides the date span by a rough interval and truncates. Ten days at daily duration gives
     * 864000000/86400000 = 10; two days at hourly gives 48. Months are taken as 30 days, and the
     * monthly product needs a long literal because 2,592,000,000 exceeds the int maximum of
     * 2,147,483,647. An unmatched code leaves the interval at 1 ms, so the count becomes the span
     * in milliseconds cast to int.
     */
    protected int getRecordCount(Date startDate, Date endDate, CdecStation station) {
        long startMillis = startDate.getTime();
        long endMillis = endDate.getTime();
        long millis = endMillis - startMillis;
        long timeInterval = 1;
        switch(station.getRetrievalDurationCode().charAt(0)) {
            case 'M':
                timeInterval = 30L*24*60*60*1000;
                break;
            case 'D':
                timeInterval = 24*60*60*1000;
                break;
            case 'H':
                timeInterval = 60*60*1000;
                break;
            case 'E':
                timeInterval = 15*60*1000;
                break;
        }
        return (int)(millis/timeInterval);
    }
    
    /**
     * Example: station id " ABC " with sensor 2 and code D yields host +
     * "/queryCSV?station_id=ABC&sensor_num=2&dur_code=D&start_date=…&end_date=…". The id is
     * trimmed, but the other values are appended as given.
     */
    protected String getUrlString(CdecStation station, Date startDate, Date endDate) {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(_host);
        buffer.append("/queryCSV?station_id=");
        buffer.append(station._stationId.trim());
        buffer.append("&sensor_num=");
        buffer.append(Integer.toString(station._sensorNumber));
        buffer.append("&dur_code=");
        buffer.append(station.getRetrievalDurationCode());
        buffer.append("&start_date=");
        buffer.append(formatDate(startDate));
        buffer.append("&end_date=");
        buffer.append(formatDate(endDate));
        return buffer.toString();
    }
    
    protected String formatDate(Date date) {
        // Month and day are not zero-padded, and the date is formatted in the JVM's default time
        // zone.
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        String dateStr = format.format(date);
        // URL-encode the slashes
        return RMAIO.replace(dateStr, "/", "%2F");
    }
    
    /**
     * Writes one header line, then for each station a blank line and seven key=value lines;
     * readFile reads the same keys back. The Sensor Name and Version Name lines have a space after
     * the "=". Returns false on any exception after logging it.
     */
    public boolean saveFile(File file) {
        BufferedWriter out = null;
        try {
            File newFile;
            // An existing file is renamed to a .bak copy, replacing any older backup, and a fresh
            // file is written at the original path.
            if(file.exists()) {
                // keep the previous file as a .bak backup
                String bakFilePath = file.getAbsolutePath() + ".bak";
                File bakFile = new File(bakFilePath);
                if(bakFile.exists()) {
                    bakFile.delete();
                }
                // Uses the original absolute path, so the new content goes where the renamed file
                // used to be.
                newFile = new File(file.getAbsolutePath());
                file.renameTo(bakFile);
            }
            else {
                newFile = file;
            }
            out = new BufferedWriter(new FileWriter(newFile));
            out.write("CDEC Data Retrieval");
            out.newLine();
            int nsize = _stationList.size();
            CdecStation station;
            for(int i = 0; i < nsize; i++) {
                out.newLine();
                station = (CdecStation)_stationList.get(i);
                out.write("Station Name=" + station._stationName);
                out.newLine();
                out.write("Basin Name=" + station._basinName);
                out.newLine();
                out.write("Station ID=" + station._stationId);
                out.newLine();
                out.write("Sensor Name= " + station._sensorName);
                out.newLine();
                out.write("Version Name= " + station._versionName);
                out.newLine();
                out.write("Sensor Number=" + station._sensorNumber);
                out.newLine();
                out.write("Duration Code=" + station._durationCode);
                out.newLine();
            }
            out.flush();
            // Closed here and again in finally; closing an already closed BufferedWriter has no
            // effect.
            out.close();
        }
        catch(Exception e) {
            System.out.println("Exception:  Error Writing file " + e.getMessage());
            return false;
        }
        finally {
            if (out != null) {
              try { out.close(); } catch(IOException e) {}
            }
        }
        return true;
    }
    
    /**
     * Appends to the current list rather than replacing it. Each "Station Name" line starts a new
     * station, and every later key fills that station until the next name. Lines before the first
     * name, the header among them, are ignored. A non-numeric Sensor Number throws
     * NumberFormatException, which the IOException catch does not handle.
     */
    public boolean readFile(File file) {
        BufferedReader in = null;
        try {
            String line;
            String type, param;
            in = new BufferedReader(new FileReader(file));
            CdecStation station = null;
            line = in.readLine();
            while(line != null) {
                // Splits each line at "=" into key and value using RMAIO helpers.
                type = RMAIO.getType(line, "=");
                param = RMAIO.getParam(line, "=");

                // Kept separate from the chain below so a freshly created station falls through to
                // the field checks, none of which match a name line.
                if(type.equals("Station Name")) {
                    station = new CdecStation(param);
                    addStation(station);
                }
                if(station != null) {
                    if (type.equals("Basin Name")) {
                        station._basinName = param;
                    } 
		    else if (type.equals("Station ID")) {
                        station._stationId = param;
                    } 
		    else if (type.equals("Sensor Name")) {
                        station._sensorName = param;
                    } 
		    else if (type.equals("Version Name")) {
                        station._versionName = param;
                    } 
		    else if (type.equals("Sensor Number")) {
                        station._sensorNumber = Integer.valueOf(param);
                    } 
		    else if (type.equals("Duration Code")) {
                        // Trimmed because retrieve rejects a blank duration and sends the code in
                        // the URL.
                        station._durationCode = param.trim();
                    }
                }
                line = in.readLine();
            }
            in.close();
            return true;
        } 
	catch (IOException e) {
            System.out.println("Exception:  Error Reading bc file " + e.getMessage());
            e.printStackTrace(System.out);
            return false;
        }
        finally {
            if (in != null) {
              try { in.close(); } catch(IOException e) {}
            }
        }
    }
    
    /**
     * Only constructs an instance, which loads sensor definitions, then prints a line and exits.
     */
    public static void main(String[] args) {
        new CdecDataRetrieval();
        System.out.println("CdecDataRetrieval");
        System.exit(0);
    }

    /**
     * Takes effect at the next stores done by retrieve.
     */
    public void setMinutesToShift(int minsToShift) {
        _minutesToShift = minsToShift;
    }
    
    /**
     * The value is trimmed at use, not here.
     */
    public void setTimeZoneName(String timeZoneName) {
        _timeZoneName = timeZoneName;
    }
}
