package hec.hecmath;

import java.io.FileWriter;
import java.io.IOException;

/** Stand-in for the host library's DSS access: a DSS file here is a plain text file. */
public class DSS {

    /** Opens the file, creating it when it isn't there; throws when it can't. */
    public static DSSFile open(String filename) throws IOException {
        new FileWriter(filename, true).close();
        return new DSSFile(filename);
    }
}
