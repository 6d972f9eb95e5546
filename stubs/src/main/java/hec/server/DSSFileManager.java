package hec.server;

/** Stand-in for the host's DSS file manager: the plug-in only declares a field of it. */
public class DSSFileManager {
}
