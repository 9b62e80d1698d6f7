import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

// This class is responsible for displaying "About" dialog
public class AboutDialog extends JDialog implements
														ActionListener
{
	static final long serialVersionUID = 0L;							// For serializable objects

	private final int WIDTH = 350;										// Width of dialog window
	private final int HEIGHT = 150;										// Height of dialog window
	final private String BOOTLOADER_LINK = "http://bootloader.example/Jolt";	// Link to bootloader web page
		
	private JLabel linkLabel;											// Clickable link to bootloader web page
	private int width;													// Width of the link text
		
	// Creates an "About" window
	public AboutDialog(JFrame parent)
	{
		// Being modal, the dialog blocks input to the parent until it is closed.
		super(parent, BootloaderResourceBundle.getString("ABOUT_TEXT") + " " +
				Bootloader.PRODUCT_NAME, true);

		Container contentPane = getContentPane();

		JPanel labelPanel = new JPanel();
		labelPanel.setLayout(new GridLayout(3, 1));
		JLabel productLabel = new JLabel(Bootloader.PRODUCT_NAME + " v1.4 (2007)", SwingConstants.CENTER);
		labelPanel.add(productLabel);
		JLabel authorLabel = new JLabel(BootloaderResourceBundle.getString("BY_TEXT") + " John Smith (jsmith@mail.example)", SwingConstants.CENTER);
		labelPanel.add(authorLabel);
		
		linkLabel = new JLabel(BOOTLOADER_LINK, SwingConstants.CENTER);
		// Link colour and click handling are added only when the OS name does not start with
		// "Mac"; paint() makes the same test for the underline, so the two checks must stay in
		// step.
		if (!System.getProperty("os.name").startsWith("Mac"))
		{
			// Let's change the look of it to a clickable link
			linkLabel.setForeground(Color.BLUE);
			linkLabel.addMouseListener(new MouseListener()
				{
					// If user clicks on the link
					public void mouseClicked(MouseEvent e)
					{
						launchBrowser(BOOTLOADER_LINK);
					}
					
					//If cursor enters the link area
					public void mouseEntered(MouseEvent e)
					{
						// This sets the dialog's cursor, not the label's, so the hand shows over
						// the whole dialog until mouseExited restores the default.
						setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
					}
					
					// If cursor exits the link area
					public void mouseExited(MouseEvent e)
					{
						setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					}
					
					//If mouse button is pressed when on the link area
					public void mousePressed(MouseEvent e)
					{
					}
					
					//If mouse button is released
					public void mouseReleased(MouseEvent e)
					{
					}
				});
		}	
		labelPanel.add(linkLabel);

		contentPane.add(labelPanel, BorderLayout.CENTER);
        	
		JPanel buttonPanel = new JPanel();
		
		JButton okButton = new JButton(BootloaderResourceBundle.getString("OK_TEXT"));
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		
		contentPane.add(buttonPanel, BorderLayout.SOUTH);

		// Place dialog slightly offset from the parent window
		setSize(WIDTH, HEIGHT);
		// The parent must be showing on screen, or getLocationOnScreen throws
		// IllegalComponentStateException.
		setLocation(parent.getLocationOnScreen().x + 30, parent.getLocationOnScreen().y + 30);
		
		// This must be set before setVisible, because the modal call blocks and paint() would
		// otherwise draw the underline with a width of 0.
		width = getFontMetrics(linkLabel.getFont()).stringWidth(linkLabel.getText());
		
		setResizable(false);
		// For a modal dialog this call returns only after OK hides the dialog.
		setVisible(true);
		repaint();
	}

	// Receives notification from the button
	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
		dispose();
	}

	// Tries to open the given URL in a web browser
	public void launchBrowser(String url)
	{
		// Windows
		if(System.getProperty("os.name").startsWith("Windows"))
		{
			try
			{
				// exec(String) splits the command on whitespace, so a URL containing spaces
				// reaches the handler as several arguments. Failures are ignored silently.
				Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
			}
			catch(IOException e)
			{
			}
		} 
		else if(!System.getProperty("os.name").startsWith("Mac"))
		{
			// Candidates are tried in order, and only the first found by "which" is launched. On
			// Mac nothing is launched.
			boolean foundBrowser = false;
			
			// Try mozilla
			try
			{
				Process p = Runtime.getRuntime().exec("which mozilla");
				// This waits on the event thread until "which" exits.
				int exitCode = p.waitFor();
				if(exitCode == 0)
				{
					p = Runtime.getRuntime().exec("mozilla " + url);
					foundBrowser = true;
				}
			}
			catch(IOException e)
			{
			}
			catch(InterruptedException e)
			{
			}
				
			// Try Netscape
			if(!foundBrowser)
			{
				try
				{
					Process p = Runtime.getRuntime().exec("which netscape");
					int exitCode = p.waitFor();
					if(exitCode == 0)
					{
						p = Runtime.getRuntime().exec("netscape " + url);
						foundBrowser = true;
					}
				}
				catch(IOException e)
				{
				}
				catch(InterruptedException e)
				{
				}
			}
				
			// Try lynx
			if(!foundBrowser)
			{
				try
				{
					// lynx is text-mode, so both xterm and lynx must be found before it is started
					// inside a terminal.
					Process p = Runtime.getRuntime().exec("which xterm");
					int exitCode = p.waitFor();
					if(exitCode == 0)
					{
						p = Runtime.getRuntime().exec("which lynx");
						exitCode = p.waitFor();
						if(exitCode == 0)
						{
							p = Runtime.getRuntime().exec("xterm -e lynx " + url);
							foundBrowser = true;
						}
					}
				}
				catch(IOException e)
				{ 
				}
				catch(InterruptedException e)
				{
				}
			}
		}
	}
	
	// Paints the area of the dialog
	public void paint(Graphics g)
	{
		// The children are painted first so that the underline lands on top of the label.
		super.paint(g);
		
		// No underline is drawn on Macs
		if (!System.getProperty("os.name").startsWith("Mac"))
		{
			// Let's underline the link to make it look like a web link
			g.setColor(Color.BLUE);
		
			final Point pos = linkLabel.getLocation();
			// The line is centred on the dialog width, not the label width; for example, text 200
			// wide in the 350-wide dialog gives pos.x + 75.
			final int x = pos.x + (getWidth() - width) / 2;
			// pos is relative to the label's panel while g covers the whole dialog, so fixed
			// offsets (30, plus 6 on Windows XP) are added rather than measured.
			int y = pos.y + linkLabel.getVerticalTextPosition() + getFontMetrics(linkLabel.getFont()).getAscent() + 30;
		
			if (System.getProperty("os.name").startsWith("Windows XP"))
				y += 6;

			g.drawLine(x, y + 1, x + width, y + 1);
		}
	}
}
