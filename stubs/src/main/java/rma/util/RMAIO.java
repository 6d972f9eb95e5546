package rma.util;

/** Stand-in for the host library's string helpers that the plug-in calls. */
public class RMAIO {

    public static String replace(String s, String from, String to) {
        return s.replace(from, to);
    }

    /** The text before the first delim, or the whole line when there is none; not trimmed. */
    public static String getType(String line, String delim) {
        int i = line.indexOf(delim);
        return i < 0 ? line : line.substring(0, i);
    }

    /** The text after the first delim, or empty when there is none; not trimmed. */
    public static String getParam(String line, String delim) {
        int i = line.indexOf(delim);
        return i < 0 ? "" : line.substring(i + delim.length());
    }
}
