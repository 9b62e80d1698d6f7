import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog that asks whether to give up the open port when a request for it arrives. Yes
 * closes the connection; No leaves it open.
 */
public class PortRequestedDialog extends JDialog implements ActionListener {

    static final long serialVersionUID = 0;

    private Bootloader parent;

    /**
     * This constructor takes the parent JFrame, which in this case is the
     * Bootloader.  Nothing is returned, but this should be called if a port
     * request was received.  What it does is popup a dialog to the user
     * informing them of the request, as well as providing a mechanism
     * for them to share or deny that port.
     *
     * @param parent the Bootloader's JFrame
     */
    public PortRequestedDialog(Bootloader parent) {

        // Modal, so the constructor does not return until the user presses a button.
        super(parent, "Port Requested!", true);

        this.parent = parent;

        Container dialogContentPane = this.getContentPane();

        String string1 =
            BootloaderResourceBundle.getString("PORT_REQUESTED_1_TEXT");
        String string2 =
            BootloaderResourceBundle.getString("PORT_REQUESTED_2_TEXT");
        String string3 =
            BootloaderResourceBundle.getString("PORT_REQUESTED_3_TEXT");

        // Configure the asking panel
        JPanel askingPanel = new JPanel();
        // One row per message line, each centred.
        askingPanel.setLayout(new GridLayout(3, 1));
        askingPanel.add(new Label(string1, Label.CENTER));
        askingPanel.add(new Label(string2, Label.CENTER));
        askingPanel.add(new Label(string3, Label.CENTER));

        dialogContentPane.add(askingPanel,
                              "Center");

        // Configure the buttons panel
        JPanel buttonPanel = new JPanel();

        JButton yes = new JButton(BootloaderResourceBundle.getString("YES_TEXT"));
        yes.addActionListener(this);
        buttonPanel.add(yes);

        JButton no = new JButton(BootloaderResourceBundle.getString("NO_TEXT"));
        no.addActionListener(this);
        buttonPanel.add(no);

        dialogContentPane.add(buttonPanel, "South");

        // Determine the width of the pop-up
        FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
        // Width is the widest of the three lines in the dialog's font, plus a 40-pixel border. For
        // example, a widest line of 300 pixels gives a 340 x 150 dialog.
        int width = Math.max(fontMetrics.stringWidth(string1),
                             Math.max(fontMetrics.stringWidth(string2),
                                      fontMetrics.stringWidth(string3)));

        this.setSize(width +
                     40,    // Add a border
                     150);  // Height
        // Placed 30 pixels right of and below the parent's corner. getLocationOnScreen needs the
        // parent to be showing on screen.
        this.setLocation(parent.getLocationOnScreen().x + 30,
                         parent.getLocationOnScreen().y + 30);
        this.setVisible(true);
    }

    /**
     * This is an ActionListener for the "Port Requested" dialog.  It handles
     * the "Yes" and "No" buttons.
     *
     * @param ae The generated ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {

        // A JButton's action command defaults to its label, so this test relies on the Yes button
        // being labelled with the same resource string. Any other button only closes the dialog.
        if (ae.getActionCommand().equals(
                BootloaderResourceBundle.getString("YES_TEXT"))) {
            // The transaction ends and the connection's close is scheduled before the termination
            // is reported.
            parent.terminateCommand(Bootloader.COMMAND_TERM_REASON_PORT_BUSY);
        }

        this.setVisible(false);
        this.dispose();
    }
}
