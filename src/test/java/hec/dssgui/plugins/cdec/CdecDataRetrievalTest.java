/*
 * Tests CdecDataRetrieval against the local CdecServer, which the class setup starts on a free
 * port and installs as the HTTP proxy, so queries for the CDEC host are answered from
 * stubs/cdec-data.csv. Every message dialog that retrieve opens is closed by a Swing timer, which
 * records the dialog's text in the shared messages list; the retrieval helper clears that list
 * before each run. Stored results are checked by reading back the text that DSSFile appends. The
 * proxy port is a JVM-wide system property, so a test that changes it must restore it for the
 * tests that follow.
 */
package hec.dssgui.plugins.cdec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cdec.CdecServer;
import com.sun.net.httpserver.HttpServer;
import hec.dssgui.plugins.ProgressDialog;

import java.awt.Window;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.Timer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CdecDataRetrievalTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static HttpServer server;
    /**
     * Both dates are parsed in the default time zone and lie ten days apart. The expected record
     * counts rest on that span.
     */
    private static Date START, END;
    /**
     * Filled by the timer on the event thread, and read by a test after retrieve returns.
     */
    private static List messages = new ArrayList();
    // closes each message dialog that retrieve shows, keeping its message
    private static Timer closer = new Timer(50, e -> {
        for(Window window : Window.getWindows()) {
            if(window.isShowing() && window instanceof JDialog
                && ((JDialog)window).getContentPane().getComponent(0) instanceof JOptionPane) {
                messages.add(((JOptionPane)((JDialog)window).getContentPane().getComponent(0)).getMessage());
                window.dispose();
            }
        }
    });

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks for a free port. The data file path is resolved against the working
        // directory.
        server = CdecServer.start(0, "stubs/cdec-data.csv");
        // The JDK's URL connections read these properties, so requests for the CDEC host go to the
        // local server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        START = new SimpleDateFormat("M/d/yyyy").parse("1/1/2026");
        END = new SimpleDateFormat("M/d/yyyy").parse("1/11/2026");
        closer.start();
    }

    @AfterClass
    public static void stopServer() {
        closer.stop();
        server.stop(0);
    }

    /**
     * Basin, sensor name and version are fixed here, while the duration is passed through
     * untouched. This lets tests feed letters, words or blanks.
     */
    static CdecStation station(String id, int sensorNumber, String duration) {
        CdecStation station = new CdecStation(id + " station");
        station._basinName = "AMERICAN";
        station._stationId = id;
        station._sensorName = "FLOW";
        station._versionName = "CDEC";
        station._sensorNumber = sensorNumber;
        station._durationCode = duration;
        return station;
    }

    private CdecDataRetrieval retrieval(CdecStation[] stations) {
        CdecDataRetrieval retrieval = new CdecDataRetrieval();
        retrieval.setStationList(new ArrayList(Arrays.asList(stations)));
        // The dialog is never made visible; it only gives retrieve a progress target.
        retrieval.setProgress(new ProgressDialog("test"));
        messages.clear();
        return retrieval;
    }

    @Test
    public void retrieveStoresSelectedStations() throws Exception {
        CdecStation unselected = station("ORO", 2, "D");
        unselected._doRetrieveData = false;
        // ORO is unselected, so only FOL and AFO count toward "2 out of 2". The duration word
        // "Hourly" must reduce to H, which gives 1HOUR.
        CdecDataRetrieval retrieval = retrieval(new CdecStation[] { station("FOL", 15, "D"), unselected, station("AFO", 20, "Hourly") });
        // A 60-minute shift turns each midnight row into a 01:00 time. The expected header shows
        // "PST" without the trailing space, so the name reaches the record trimmed.
        retrieval.setMinutesToShift(60);
        retrieval.setTimeZoneName("PST ");
        // A null progress must still let retrieve run.
        retrieval.setProgress(null);
        File dss = new File(folder.getRoot(), "cdec.dss");
        assertTrue(retrieval.retrieve(START, END, dss.getPath()));
        assertEquals(Arrays.asList("2 out of 2 data sets retrieved."), messages);
        String stored = new String(Files.readAllBytes(dss.toPath()));
        // AF and CFS are the units that the sensor table gives for sensors 15 and 20.
        assertTrue(stored.startsWith("/AMERICAN/FOL/FLOW//1DAY/CDEC/ AF INST-VAL PST\n2026-01-01 01:00 612340.0\n"));
        assertTrue(stored.contains("2026-01-03 01:00 614870.0\n2026-01-05 01:00 617220.0\n"));
        assertTrue(stored.contains("/AMERICAN/AFO/FLOW//1HOUR/CDEC/ CFS INST-VAL PST\n2026-01-05 01:00 2310.0\n"));
        assertFalse(stored.contains("ORO"));
    }

    @Test
    public void retrieveErrorPaths() throws Exception {
        String dss = new File(folder.getRoot(), "cdec.dss").getPath();
        // An empty station list must fail. Its messages are cleared by the next retrieval call, so
        // only its return value is checked.
        assertFalse(retrieval(new CdecStation[0]).retrieve(START, END, dss));
        assertFalse(retrieval(new CdecStation[] { station("FOL", 15, "D") }).retrieve(START, END, ""));
        assertEquals(Arrays.asList("Failed to get DSS File "), messages);

        // Problems with single stations are gathered into one message, ending with the count of
        // data sets retrieved.
        assertFalse(retrieval(new CdecStation[] { station("XYZ", 15, "D"), station("FOL", 15, " ") }).retrieve(START, END, dss));
        assertEquals(Arrays.asList("No data found for XYZ, sensor 15 (FLOW), D\nNo duration given for FOL, sensor 15 (FLOW), \n"
            + "0 out of 2 data sets retrieved."), messages);

        // This server answers every path with status 200 and no body (length -1).
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> { exchange.sendResponseHeaders(200, -1); exchange.close(); });
        empty.start();
        // Opening and closing the socket yields a port with nothing listening on it, so connecting
        // there fails.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        try {
            System.setProperty("http.proxyPort", Integer.toString(empty.getAddress().getPort()));
            assertFalse(retrieval(new CdecStation[] { station("FOL", 15, "D") }).retrieve(START, END, dss));
            // An empty reply gives the same message as an unknown station.
            assertEquals(Arrays.asList("No data found for FOL, sensor 15 (FLOW), D\n0 out of 1 data sets retrieved."), messages);
            System.setProperty("http.proxyPort", Integer.toString(socket.getLocalPort()));
            assertFalse(retrieval(new CdecStation[] { station("FOL", 15, "D") }).retrieve(START, END, dss));
            assertTrue(((String)messages.get(0)).startsWith("Failed to connect"));
        }
        finally {
            empty.stop(0);
            // Points the proxy back at the data server for the tests that follow.
            System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        }
    }

    @Test
    public void saveAndReadStationFile() throws Exception {
        File file = folder.newFile("stations.txt");
        // The old contents are expected to move to stations.txt.bak when saveFile writes.
        Files.write(file.toPath(), "earlier".getBytes());
        CdecDataRetrieval retrieval = retrieval(new CdecStation[] { station("FOL", 15, " Daily "), station("AFO", 20, "H") });
        assertTrue(retrieval.saveFile(file));
        // Saving into a folder that doesn't exist must return false rather than throw.
        assertFalse(retrieval.saveFile(new File(folder.getRoot(), "missing/stations.txt")));
        assertEquals("earlier", new String(Files.readAllBytes(new File(file.getPath() + ".bak").toPath())));

        CdecDataRetrieval copy = retrieval(new CdecStation[] { station("ORO", 2, "D") });
        assertTrue(copy.readFile(file));
        // readFile appends to the current list: ORO plus the two saved stations make three.
        assertEquals(3, copy.getStationList().size());
        CdecStation read = (CdecStation)copy.getStationList().get(1);
        // After saving and reading back, the sensor and version names keep their leading space,
        // while the duration comes back trimmed from " Daily ".
        assertEquals(Arrays.asList("FOL station", "AMERICAN", "FOL", " FLOW", " CDEC", "Daily"),
            Arrays.asList(read._stationName, read._basinName, read._stationId, read._sensorName, read._versionName, read._durationCode));
        assertEquals(15, read._sensorNumber);
        assertEquals("AFO", ((CdecStation)copy.getStationList().get(2))._stationId);
    }

    @Test
    public void urlStringAndRecordCount() {
        CdecDataRetrieval retrieval = new CdecDataRetrieval();
        CdecStation station = station(" FOL ", 15, "daily");
        // The id " FOL " is trimmed, "daily" becomes D, and the slashes in the M/d/yyyy dates are
        // encoded as %2F.
        assertEquals("http://cdec.water.ca.gov/cgi-progs/queryCSV?station_id=FOL&sensor_num=15&dur_code=D"
            + "&start_date=1%2F1%2F2026&end_date=1%2F11%2F2026", retrieval.getUrlString(station, START, END));
        // Ten days give 10 daily records, 10 × 24 = 240 hourly ones, and 10 × 96 = 960 event
        // records, one every 15 minutes.
        assertEquals(10, retrieval.getRecordCount(START, END, station));
        station._durationCode = "H";
        assertEquals(240, retrieval.getRecordCount(START, END, station));
        station._durationCode = "E";
        assertEquals(960, retrieval.getRecordCount(START, END, station));
    }

    @Test
    public void stationListKeepsCallersListAndSelects() {
        CdecDataRetrieval retrieval = new CdecDataRetrieval();
        List list = new ArrayList();
        // The list is kept as the same object, so addStation and clearStationList change the
        // caller's list.
        retrieval.setStationList(list);
        CdecStation first = station("A", 1, "D"), second = station("B", 1, "D"), third = station("C", 1, "D");
        second._doRetrieveData = false;
        retrieval.addStation(first);
        retrieval.addStation(second);
        retrieval.addStation(third);
        assertEquals(Arrays.asList(first, second, third), list);
        // Only stations with _doRetrieveData set are returned, in their original order.
        assertEquals(Arrays.asList(first, third), retrieval.getSelectedStationList());
        retrieval.clearStationList();
        assertTrue(list.isEmpty());
    }
}
