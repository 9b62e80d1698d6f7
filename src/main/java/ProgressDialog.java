import java.awt.Button;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Non-modal progress window with a Cancel button, created hidden and shown by its user.
 */
public class ProgressDialog extends JDialog implements ActionListener {

    static final long serialVersionUID = 0;

    private JProgressBar progressBar;
    private Bootloader bootloader;

    /**
     * The class constructor is passed the Bootloader JFrame and a desired
     * title.  It creates this JDialog and caches the Bootloader JFrame.
     * To use this class, create an instance of it and call the
     * setProgressBar() function.
     *
     * @param parent a Bootloader JFrame
     * @param title a desired title for this window
     */
    public ProgressDialog(Bootloader parent, String title) {

        // Non-modal, so the caller keeps running and can update the bar while the dialog is shown.
        super(parent, title, false);

        bootloader = parent;

        Container dialogContentPane = this.getContentPane();

        // Configure the progress bar panel
        JPanel progressBarPanel = new JPanel();

        // A range of 0 to 100 lets the value be a percentage. A value outside the range is clamped
        // by the bar's model.
        progressBar = new JProgressBar(0, 100) {
            static final long serialVersionUID = 0;

            // A fixed preferred size keeps the bar inside the 300-pixel-wide dialog.
            public Dimension getPreferredSize() {
                return new Dimension(280, 20);
            }
        };

        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBarPanel.add(progressBar);

        dialogContentPane.add(progressBarPanel, "North");

        // Configure the button panel
        Panel buttonPanel = new Panel();

        Button cancel =
            new Button(BootloaderResourceBundle.getString("CANCEL_TEXT"));
        cancel.addActionListener(this);
        buttonPanel.add(cancel);

        dialogContentPane.add(buttonPanel, "South");

        this.setSize(300, 90);
        // Placed 30 pixels right of and below the parent's corner; the parent must be showing on
        // screen.
        this.setLocation(parent.getLocationOnScreen().x + 30,
                         parent.getLocationOnScreen().y + 30);
        this.setVisible(false);
    }

    /**
     *This is an ActionListener for this dialog.  It handles the
     * "Cancel" button.
     *
     * @param ae The generated ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        // Hides the dialog before reporting the cancel to the bootloader.
        this.setVisible(false);
        bootloader.terminateCommand(Bootloader.COMMAND_TERM_REASON_USER);
    }

    /**
     * This function sets the progress bar's value for reporting
     * computer-to-PIC program transfer progress.
     *
     * @param percentComplete The percentage of the processing task complete
     */
    public void setProgressBar(int percentComplete) {
        progressBar.setValue(percentComplete);
    }
}
