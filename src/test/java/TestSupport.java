import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/** Helpers shared by the tests: settings, windows, hex files, the pty pair and the device stand-in. */
class TestSupport {

	static final File DIR = new File(System.getProperty("user.dir"));
	private static final AtomicInteger links = new AtomicInteger();

	/** Writes bootloader.properties in the working directory, where the program reads it. */
	static void writeProperties(String... lines) throws IOException {
		Files.write(new File(DIR, "bootloader.properties").toPath(), List.of(lines));
	}

	static Properties readProperties() throws IOException {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(new File(DIR, "bootloader.properties"))) {
			p.load(in);
		}
		return p;
	}

	/** One Intel HEX record. */
	static String record(int address, int type, int... data) {
		StringBuilder sb = new StringBuilder(":");
		int sum = data.length + (address >> 8) + (address & 0xff) + type;
		sb.append(String.format("%02X%04X%02X", data.length, address, type));
		for (int d : data) {
			sb.append(String.format("%02X", d));
			sum += d;
		}
		return sb.append(String.format("%02X", -sum & 0xff)).toString();
	}

	static int[] bytes(int count, int first, int step) {
		int[] b = new int[count];
		for (int i = 0; i < count; i++)
			b[i] = (first + i * step) & 0xff;
		return b;
	}

	/** The records saveHexFile writes for this content: program from 0x200, config, 256 EEPROM bytes. */
	static List<String> savedForm() {
		List<String> lines = new ArrayList<String>();
		lines.add(record(0x200, 0, bytes(16, 0, 1)));
		lines.add(record(0x210, 0, 0x0F, 0x05, 0x04, 0xAA));
		lines.add(record(0, 4, 0, 0x30));
		lines.add(record(0, 0, 0x00, 0x22, 0x0F, 0x0E, 0xFF, 0x01, 0x81, 0xFF, 0x0F, 0xC0, 0x0F, 0xE0, 0x0F, 0x40));
		lines.add(record(0, 4, 0, 0xF0));
		for (int i = 0; i < 256; i += 16)
			lines.add(record(i, 0, bytes(16, i + 1, 1)));
		lines.add(record(0, 1));
		return lines;
	}

	/** savedForm() with a record from 0x1F8 after the first one: Open skips it whole. */
	static File hexFile(String name) throws IOException {
		List<String> lines = new ArrayList<String>(savedForm());
		lines.add(1, record(0x1F8, 0, bytes(16, 0xA0, 0)));
		File file = new File(DIR, name);
		Files.writeString(file.toPath(), String.join("\r\n", lines) + "\r\n");
		return file;
	}

	static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Clicks later on the event thread, for items that open a modal dialog. */
	static void clickLater(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	static void click(AbstractButton b) throws Exception {
		onEdt(b::doClick);
	}

	static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	static JMenuItem menuItem(Bootloader b, String label) {
		for (int i = 0; i < b.getJMenuBar().getMenuCount(); i++) {
			JMenuItem item = find(b.getJMenuBar().getMenu(i), label);
			if (item != null)
				return item;
		}
		fail("no menu item " + label);
		return null;
	}

	private static JMenuItem find(JMenu menu, String label) {
		for (Component c : menu.getMenuComponents()) {
			if (c instanceof JMenu) {
				JMenuItem item = find((JMenu) c, label);
				if (item != null)
					return item;
			} else if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
				return (JMenuItem) c;
			}
		}
		return null;
	}

	/** Waits for a showing window of this class. */
	static <T extends Window> T window(Class<T> type) throws InterruptedException {
		List<T> found = new ArrayList<T>();
		waitFor("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.add(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get(0);
	}

	static boolean showing(Class<? extends Window> type) {
		for (Window w : Window.getWindows()) {
			if (type.isInstance(w) && w.isShowing())
				return true;
		}
		return false;
	}

	static <T extends Component> List<T> components(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(components((Container) child, type));
		}
		return found;
	}

	static AbstractButton button(Container c, String text) {
		for (AbstractButton b : components(c, AbstractButton.class)) {
			if (text.equals(b.getText()))
				return b;
		}
		fail("no button " + text);
		return null;
	}

	static String labels(Container c) {
		StringBuilder sb = new StringBuilder();
		for (JLabel l : components(c, JLabel.class))
			sb.append(l.getText()).append('\n');
		return sb.toString();
	}

	/** Closes the alert that is showing and returns its text. */
	static String closeAlert() throws Exception {
		AlertDialog alert = window(AlertDialog.class);
		String text = alert.getTitle() + "\n" + labels(alert);
		click(button(alert, "OK"));
		return text;
	}

	/** Picks a file in the file chooser that is showing. */
	static void choose(File file) throws Exception {
		JFileChooser chooser = components(window(javax.swing.JDialog.class), JFileChooser.class).get(0);
		onEdt(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static SerialConnection connection(Bootloader b) {
		return field(b, "connection");
	}

	/** Waits until the transaction has ended and the port is closed again. */
	static void waitIdle(Bootloader b) throws InterruptedException {
		waitFor("the end of the transaction", () -> (Integer) field(b, "currentTransaction") == -1
				&& !connection(b).isOpen());
	}

	/** Closes the port and every window the test left. */
	static void closeAll(Bootloader b) throws Exception {
		if (b != null)
			onEdt(() -> {
				b.terminateCommand(Bootloader.COMMAND_TERM_REASON_USER);
				connection(b).closeConnection();
			});
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** A socat pseudo-terminal pair: the program's end under a /dev/tty link, and the device's. */
	static class Pty implements Closeable {
		final String host;
		final String device;
		private final Process socat;

		Pty() throws Exception {
			int n = links.incrementAndGet();
			host = "/dev/ttyBOOTT" + ProcessHandle.current().pid() + "x" + n;
			device = "/dev/ttyPICT" + ProcessHandle.current().pid() + "x" + n;
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + host, "pty,raw,echo=0,link=" + device)
					.redirectErrorStream(true).start();
			waitFor("socat", () -> new File(host).exists() && new File(device).exists());
		}

		public void close() {
			socat.destroy();
		}
	}

	/** The device stand-in of stubs/, run as the user runs it, with its lines collected. */
	static class StandIn implements Closeable {
		final List<String> lines = new ArrayList<String>();
		private final Process process;

		StandIn(Pty pty, String... deviceId) throws Exception {
			List<String> args = new ArrayList<String>(List.of(pty.device));
			args.addAll(List.of(deviceId));
			process = child("DeviceStandIn", args.toArray(new String[0])).start();
			Thread reader = new Thread(() -> {
				try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
					for (String line; (line = r.readLine()) != null;) {
						synchronized (lines) {
							lines.add(line);
						}
					}
				} catch (IOException e) {
					// the stand-in has ended
				}
			});
			reader.setDaemon(true);
			reader.start();
			waitFor("the stand-in", () -> count("Device stand-in") == 1);
		}

		int count(String text) {
			synchronized (lines) {
				return (int) lines.stream().filter(l -> l.contains(text)).count();
			}
		}

		public void close() {
			process.destroy();
		}
	}

	/** A child JVM on this class path that runs mainClass, its output and errors merged. */
	static ProcessBuilder child(String mainClass, String... args) {
		List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + File.separator
				+ "bin" + File.separator + "java", "-cp", System.getProperty("java.class.path"), mainClass));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true);
	}

	/** Runs a class of this class path in a child JVM in dir; returns its exit status and output. */
	static Object[] runChild(File dir, String mainClass, String... args) throws Exception {
		Process p = child(mainClass, args).directory(dir).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Thread reader = new Thread(() -> {
			try {
				p.getInputStream().transferTo(out);
			} catch (IOException e) {
				// the child has ended
			}
		});
		reader.start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			fail("the child did not exit: " + out);
		}
		reader.join();
		return new Object[] { p.exitValue(), out.toString() };
	}
}
