/*
 * Shows progress as a bar whose maximum is the record size, with a status line below.
 */
package hec.dssgui.plugins;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/** Stand-in for the host program's progress window: a progress bar and a status line. */
public class ProgressDialog extends JDialog {

    private JProgressBar _bar = new JProgressBar();
    private JLabel _status = new JLabel(" ");

    public ProgressDialog(String title) {
        super((Frame)null, title, false);
        getContentPane().add(_bar, BorderLayout.CENTER);
        getContentPane().add(_status, BorderLayout.SOUTH);
        setSize(400, 90);
    }

    public void setCurrentRecordSize(int size) {
        _bar.setMaximum(size);
    }

    public void setCurrentRecordValue(int value) {
        _bar.setValue(value);
    }

    public void setStatusMessage(String message) {
        _status.setText(message);
    }
}
