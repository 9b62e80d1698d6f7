import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * HelpDialog is a JDialog - when it is displayed, it displays text
 * describing the Jolt PIC 18F Bootloader application and its usage.
 *
 * @see Bootloader
 *
 */
public class HelpDialog extends JDialog implements ActionListener{

    static final long serialVersionUID = 0;

    private final int WIDTH = 600;
    private final int HEIGHT = 500;

    /**
     * Constructor that specifies the dialog's parent.
     *
     * @param parent the bootloader JFrame
     */
    public HelpDialog(JFrame parent) {

        // Modal, so the setVisible(true) call at the end of this constructor blocks until the
        // dialog is closed; all setup must come before it.
        super(parent, true);

        JEditorPane helpPane = new JEditorPane();
        URL url;

        Container contentPane = getContentPane();

        helpPane.setEditable(false);
        helpPane.setFont(new Font("Arial", Font.PLAIN, 12));

        // Handle frame links
        helpPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks act on a link; hover events (ENTERED, EXITED) are ignored.
                if (e.getEventType() ==
                    HyperlinkEvent.EventType.ACTIVATED) {

                    JEditorPane pane = (JEditorPane) e.getSource();
                    // Links aimed at an HTML frame go through the document so only the target
                    // frame changes, not the whole page.
                    if (e instanceof HTMLFrameHyperlinkEvent) {
                        HTMLFrameHyperlinkEvent evt =
                            (HTMLFrameHyperlinkEvent) e;
                        HTMLDocument doc = (HTMLDocument)pane.getDocument();
                        doc.processHTMLFrameHyperlinkEvent(evt);
                    } else {
                        // Catching Throwable keeps a bad link from escaping the listener; the
                        // current page stays shown.
                        try {
                            pane.setPage(e.getURL());
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    }
                }
            }
        });

        // Language 1 selects the French help page
        if (BootloaderResourceBundle.getLanguage() == 1)
            url = this.getClass().getResource("help_fr.html");
        else
            url = this.getClass().getResource("help.html");

        // If the page cannot be loaded, the error text is shown in the pane in place of the help.
        try {
            helpPane.setPage(url);
        } catch (IOException e) {
            helpPane.setText("Error: " + e);
        }

        // Let the user scroll the help text
        JScrollPane scrollPane = new JScrollPane(helpPane);
        // With no horizontal scroll bar the HTML wraps to the dialog width.
        scrollPane.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        contentPane.add(scrollPane);

        // Set the size of the window and center it on the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(WIDTH, HEIGHT);
        // Centres on screen, e.g. a 1920x1080 screen gives (960 - 300, 540 - 250) = (660, 290).
        setLocation((screenSize.width / 2) -
                    (WIDTH / 2),
                    (screenSize.height / 2) -
                    (HEIGHT / 2));
        // For language 1 the translated text comes before the product name; otherwise it follows
        // it.
        if (BootloaderResourceBundle.getLanguage() == 1)
            this.setTitle(BootloaderResourceBundle.getString("HELP_FOR_TEXT") +
                          " " + Bootloader.PRODUCT_NAME);
        else
            this.setTitle(Bootloader.PRODUCT_NAME + " " +
                          BootloaderResourceBundle.getString("HELP_FOR_TEXT"));

        setVisible(true);
    }

    /**
     * This is an ActionListener for the help dialog.  It hides and
     * disposes of the dialog.
     *
     * @param ae The generated ActionEvent
     */
    public void actionPerformed(ActionEvent ae) {
        setVisible(false);
        // Releases the dialog's window resources after hiding it.
        dispose();
    }
}
