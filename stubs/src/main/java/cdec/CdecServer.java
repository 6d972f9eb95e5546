/*
 * Each query keeps the data file's rows for the requested station, sensor and duration whose
 * yyyyMMdd day lies between the start and end dates, both inclusive, and returns them under a
 * title line; a station with no six-field row in the file gets an HTML page instead.
 */
package cdec;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the CDEC web server: answers GET /cgi-progs/queryCSV on loopback from a data file
 * of rows STATION,SENSOR,DUR,yyyyMMdd,HHmm,value. Reached as a proxy through http.proxyHost and
 * http.proxyPort. Usage: CdecServer PORT DATAFILE
 */
public class CdecServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("CdecServer listening on port " + server.getAddress().getPort());
    }

    /** Starts the server on the port (0 for a free one); stop it with stop(0). */
    public static HttpServer start(int port, String dataFile) throws IOException {
        final List rows = Files.readAllLines(Paths.get(dataFile));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cgi-progs/queryCSV", exchange -> {
            byte[] reply = query(rows, exchange.getRequestURI().getRawQuery()).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String query(List rows, String queryString) throws UnsupportedEncodingException {
        Map params = new HashMap();
        String[] pairs = queryString.split("&");
        for(int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            params.put(pairs[i].substring(0, eq), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
        }
        String station = (String)params.get("station_id");
        String sensor = (String)params.get("sensor_num");
        String duration = (String)params.get("dur_code");
        String start = toDay((String)params.get("start_date"));
        String end = toDay((String)params.get("end_date"));
        boolean known = false;
        StringBuffer matches = new StringBuffer();
        for(int i = 0; i < rows.size(); i++) {
            String[] f = ((String)rows.get(i)).split(",");
            if(f.length < 6 || !f[0].equals(station)) {
                continue;
            }
            known = true;
            if(f[1].equals(sensor) && f[2].equals(duration) && f[3].compareTo(start) >= 0 && f[3].compareTo(end) <= 0) {
                matches.append(f[3] + "," + f[4] + "," + f[5] + "\n");
            }
        }
        if(!known) {
            return "<html><body>\nNo station " + station + "\n</body></html>\n";
        }
        String reply = "Title: " + station + " sensor " + sensor + " duration " + duration + "\n";
        return matches.length() == 0 ? reply : reply + "DATE,TIME," + station + "\n" + matches;
    }

    /** M/d/yyyy as yyyyMMdd. */
    private static String toDay(String date) {
        String[] p = date.split("/");
        return String.format("%s%02d%02d", p[2], Integer.parseInt(p[0]), Integer.parseInt(p[1]));
    }
}
