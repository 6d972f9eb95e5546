/*
 * Checks that CdecStation reduces durations to one letter, and that storeData shifts times, skips
 * rows that are not numbers and falls back for unknown sensors. Records written to a DSSFile are
 * read back from its appended text.
 */
package hec.dssgui.plugins.cdec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hec.hecmath.DSS;
import hec.hecmath.DSSFile;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CdecStationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void retrievalDurationCodes() {
        CdecStation station = new CdecStation("s");
        // Words reduce to their first letter after trimming, and both null and a blank give a
        // single space.
        String[] given = { "M", "d", CdecDataRetrieval.HOURLY_STR, "EVENT", " monthly ", null, " " };
        String[] expected = { "M", "D", "H", "E", "M", " ", " " };
        for(int i = 0; i < given.length; i++) {
            station._durationCode = given[i];
            assertEquals(expected[i], station.getRetrievalDurationCode());
        }
    }

    @Test
    public void storeDataShiftsTimesAndSkipsMissingValues() throws Exception {
        // Loading the table gives sensor 20 its CFS units.
        CdecStation.loadSensorDefinitions();
        File file = new File(folder.getRoot(), "s.dss");
        DSSFile dssFile = DSS.open(file.getPath());
        CdecStation station = new CdecStation("s");
        station._basinName = " B ";
        station._stationId = "FOL";
        station._sensorName = " FLOW";
        station._sensorNumber = 20;
        station._durationCode = CdecDataRetrieval.EVENT_STR;
        // The header and the "m" row are skipped. 23:30 plus 45 minutes crosses midnight to 00:15,
        // and "11" is stored as 11.0.
        station._inputLines.addAll(Arrays.asList("DATE,TIME,FOL", "20260105,2330,10.5", "20260106,0000,m", "20260106,0015,11"));
        station.setMinutesToShift(45);
        station.setTimeZoneName("PST");
        assertTrue(station.storeData(dssFile));

        station._inputLines = new ArrayList(Arrays.asList("DATE,TIME,FOL", "20260106,0000,m"));
        // These rows hold no numbers, so storeData returns false and adds nothing to the file.
        assertFalse(station.storeData(dssFile));

        station._sensorNumber = 99;
        station._inputLines.add("20260201,1200,3");
        assertTrue(station.storeData(dssFile));
        // Sensor 99 is not in the table, so its units are empty, which leaves two spaces before
        // INST-VAL. The empty version name ends the pathname with "//".
        assertEquals("/B/FOL/FLOW//IR-DAY// CFS INST-VAL PST\n2026-01-06 00:15 10.5\n2026-01-06 01:00 11.0\n"
            + "/B/FOL/FLOW//IR-DAY//  INST-VAL PST\n2026-02-01 12:45 3.0\n", new String(Files.readAllBytes(file.toPath())));
    }
}
