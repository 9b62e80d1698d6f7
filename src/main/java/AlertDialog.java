import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Modal dialog that shows an error, timeout or verify result in three centred lines, with one OK
 * button that closes it. An empty line leaves its row empty.
 */
public class AlertDialog extends JDialog implements ActionListener {

    static final long serialVersionUID = 0;

    /**
     * Builds and shows the alert; the constructor returns once OK is pressed.
     *
     * @param parent the Bootloader's JFrame
     * @param title the dialog's title
     * @param line1 the first line of the message
     * @param line2 the second line of the message
     * @param line3 the third line of the message
     */
    public AlertDialog(JFrame parent, String title, String line1, String line2, String line3) {

        super(parent, title, true);

        Container dialogContentPane = this.getContentPane();

        JPanel messagePanel = new JPanel();
        messagePanel.setLayout(new GridLayout(3, 1));
        messagePanel.add(new JLabel(line1, SwingConstants.CENTER));
        messagePanel.add(new JLabel(line2, SwingConstants.CENTER));
        messagePanel.add(new JLabel(line3, SwingConstants.CENTER));

        dialogContentPane.add(messagePanel, "Center");

        JPanel buttonPanel = new JPanel();
        JButton ok = new JButton(BootloaderResourceBundle.getString("OK_TEXT"));
        ok.addActionListener(this);
        buttonPanel.add(ok);

        dialogContentPane.add(buttonPanel, "South");

        // Sized from the widest line plus a border, and placed 30 pixels right of and below the
        // parent, as PortRequestedDialog is.
        FontMetrics fontMetrics = this.getFontMetrics(messagePanel.getComponent(0).getFont());
        int width = Math.max(fontMetrics.stringWidth(title),
                             Math.max(fontMetrics.stringWidth(line1),
                                      Math.max(fontMetrics.stringWidth(line2),
                                               fontMetrics.stringWidth(line3))));

        this.setSize(width + 60, 150);
        this.setLocation(parent.getLocationOnScreen().x + 30,
                         parent.getLocationOnScreen().y + 30);
        this.setVisible(true);
    }

    /**
     * Closes the dialog when OK is pressed.
     *
     * @param ae The generated ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        this.setVisible(false);
        this.dispose();
    }
}
