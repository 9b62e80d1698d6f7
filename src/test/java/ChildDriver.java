import java.awt.event.WindowEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Run by ChildProcessTest in a child JVM, for the jobs that end the program or fix its language:
 * starts the program as main() does and acts as the user named by the argument.
 */
public class ChildDriver extends TestSupport {

	public static void main(String[] args) throws Exception {
		Bootloader b = new Bootloader(new String[0]);
		switch (args[0]) {
		case "exit":
			clickLater(menuItem(b, "Exit"));
			break;
		case "close":
			SwingUtilities.invokeLater(() -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING)));
			break;
		case "french":
			clickLater(menuItem(b, "French"));
			JDialog message = window(JDialog.class);
			click(components(message, JOptionPane.class).get(0).getRootPane().getDefaultButton());
			break;
		case "show":
			StringBuilder shown = new StringBuilder();
			for (int i = 0; i < b.getJMenuBar().getMenuCount(); i++)
				shown.append(b.getJMenuBar().getMenu(i).getText()).append('\n');
			// the device row as a Read of a PIC18F452 leaves it, laid out again
			java.awt.Choice device = field(b, "deviceIdChoice");
			java.awt.Component version = field(b, "firmwareVersionField");
			onEdt(() -> {
				device.removeAll();
				device.add("PIC18F452");
				device.add("PIC18F4539");
				b.validate();
			});
			shown.append(device.getY() < version.getY() + version.getHeight() ? "one row\n" : "two rows\n");
			clickLater(menuItem(b, BootloaderResourceBundle.getString("CONTENTS_TEXT")));
			HelpDialog help = window(HelpDialog.class);
			JEditorPane page = components(help, JEditorPane.class).get(0);
			waitFor("the help page", () -> page.getText().contains("Ligne de commande"));
			shown.append(help.getTitle()).append('\n').append(page.getText());
			Files.writeString(Path.of("shown.txt"), shown);
			System.exit(0);
		}
		Thread.sleep(20000);
		System.exit(2); // the program did not exit
	}
}
