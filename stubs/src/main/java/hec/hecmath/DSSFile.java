package hec.hecmath;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the host library's DSS file: each record is appended as plain text, a line with
 * its pathname, units, type and time zone name, then a line for each time and value.
 */
public class DSSFile {

    private String _filename;

    DSSFile(String filename) {
        _filename = filename;
    }

    public void write(String pathname, String units, String type, String timeZoneName,
                      List times, List values) throws IOException {
        BufferedWriter out = new BufferedWriter(new FileWriter(_filename, true));
        out.write(pathname + " " + units + " " + type + " " + timeZoneName);
        out.newLine();
        for(int i = 0; i < times.size(); i++) {
            out.write(times.get(i) + " " + values.get(i));
            out.newLine();
        }
        out.close();
    }
}
