package hec.dssgui.plugins;

import hec.dssgui.plugins.cdec.CdecDataRetrieval;

import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Example host: does the part of the host program that loads this plug-in, from the command line.
 * Usage: ExampleHost STATIONFILE DSSFILE START END [MINUTES_TO_SHIFT] [TIME_ZONE_NAME], dates M/d/yyyy.
 */
public class ExampleHost {

    public static void main(String[] args) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy");
        File stationFile = new File(args[0]);
        CdecDataRetrieval retrieval = new CdecDataRetrieval();
        retrieval.readFile(stationFile);
        ProgressDialog progress = new ProgressDialog("CDEC Data Retrieval");
        progress.setVisible(true);
        retrieval.setProgress(progress);
        if(args.length > 4) {
            retrieval.setMinutesToShift(Integer.parseInt(args[4]));
        }
        if(args.length > 5) {
            retrieval.setTimeZoneName(args[5]);
        }
        boolean retrieved = retrieval.retrieve(format.parse(args[2]), format.parse(args[3]), args[1]);
        System.out.println("retrieve returned " + retrieved);
        retrieval.saveFile(stationFile);
        System.exit(0);
    }
}
