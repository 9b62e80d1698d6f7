/*
 * Drives the main window's Command menu, port panel and device choice over a Pty, with a StandIn
 * answering on the other end and logging what it received. start builds the Pty, the optional
 * StandIn, dev.hex and the properties file, and only then the Bootloader, which reads them on
 * construction. Tests click a menu item and wait for the program to go idle before checking the
 * StandIn's counts, the window's fields and the saved properties.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Button;
import java.awt.Choice;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Command menu, the port panel and the device choice, against the device stand-in. */
class DeviceJobsTest extends TestSupport {

	private Pty pty;
	private StandIn standIn;
	private Bootloader b;

	/**
	 * Teardown runs in the reverse order of start, closing the window first; the null checks cover
	 * tests that started without a StandIn.
	 */
	@AfterEach
	void tearDown() throws Exception {
		closeAll(b);
		if (standIn != null)
			standIn.close();
		if (pty != null)
			pty.close();
	}

	/** The pty pair, the stand-in when an ID is given, and the program with dev.hex loaded. */
	private void start(String[] deviceId, String... settings) throws Exception {
		pty = new Pty();
		// With a null ID no StandIn is made, so nothing answers and a transaction stays open; an
		// empty array makes a StandIn with no ID given.
		if (deviceId != null)
			standIn = new StandIn(pty, deviceId);
		hexFile("dev.hex");
		// The properties format lets later lines replace earlier keys, so the extra settings
		// appended below can override these.
		List<String> lines = new ArrayList<String>(List.of("portName=" + pty.host, "maxPacketSize=240",
				"programDir=" + DIR, "programName=dev.hex"));
		lines.addAll(List.of(settings));
		writeProperties(lines.toArray(new String[0]));
		b = new Bootloader(new String[0]);
	}

	private void run(String item) throws Exception {
		click(menuItem(b, item));
		// Waiting until the program is idle makes each assertion see the finished job rather than
		// one still in progress.
		waitIdle(b);
	}

	private static void select(Choice c, String item) {
		c.select(item);
		// Choice.select alone fires no ItemEvent, so one is dispatched to reach the listeners as a
		// user's change would.
		c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
	}

	private List<String> deviceChoice() {
		Choice c = field(b, "deviceIdChoice");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < c.getItemCount(); i++)
			items.add(c.getItem(i));
		return items;
	}

	@Test
	void readShowsVersionDeviceAndMemory() throws Exception {
		start(new String[0]);
		run("Program");
		onEdt(() -> {
			// Clearing the memory after Program means every byte checked below came from the Read.
			b.eraseMemory();
			b.refreshMemory();
		});
		run("Read");
		assertEquals("1.0", ((JTextField) field(b, "firmwareVersionField")).getText());
		assertEquals(List.of("PIC18F452", "PIC18F4539"), deviceChoice());
		assertEquals("PIC18F452", b.getDevice().name);
		// The Read fills 0x200 to 0x20F with 0 to 15 and 0x213 with 0xAA, the bytes dev.hex wrote
		// there.
		for (int i = 0; i < 16; i++)
			assertEquals(i, b.codeSpace[0x200 + i]);
		assertEquals((byte) 0xAA, b.codeSpace[0x213]);
		String view = ((javax.swing.JTextArea) field(b, "memoryArea")).getText();
		assertTrue(view.startsWith("0200: 0001 0203"), view);
		assertTrue(view.contains("3FFFFE: 20\n3FFFFF: 04"), view);
		assertEquals(1, standIn.count("Read configuration 30000D"));
	}

	@Test
	void deviceChoiceSwitchesToTheAlternateAndIsSaved() throws Exception {
		// This ID is listed twice in the device table, so the choice offers both names and picking
		// the second must change the upper program address and be saved.
		start(new String[] { "0480" });
		run("Read");
		assertEquals(List.of("PIC18F242", "PIC18F2439"), deviceChoice());
		assertEquals(0x3FFF, b.getDevice().hiProgramMem);
		onEdt(() -> select(field(b, "deviceIdChoice"), "PIC18F2439"));
		assertEquals("PIC18F2439", b.getDevice().name);
		assertEquals(0x2FFF, b.getDevice().hiProgramMem);
		assertFalse(b.getDevice().getConfigBits().isOscsen());
		assertEquals("false", readProperties().getProperty("pic18fxx2Ind"));

		// A new window reads the saved pic18fxx2Ind=false and, after a Read, must choose the
		// alternate again.
		closeAll(b);
		b = new Bootloader(new String[0]);
		run("Read");
		assertEquals("PIC18F2439", b.getDevice().name);
		assertEquals("PIC18F2439", ((Choice) field(b, "deviceIdChoice")).getSelectedItem());
	}

	@Test
	void anIdMissingFromTheTableGivesTheUnknownDevice() throws Exception {
		start(new String[] { "2840" });
		java.io.PrintStream err = System.err;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		// System.err is captured to check that an unknown ID prints no config-bit complaint; the
		// finally restores it even if the Read throws.
		System.setErr(new java.io.PrintStream(printed, true));
		try {
			run("Read");
		} finally {
			System.setErr(err);
		}
		// An ID absent from the table still yields one choice entry and a device whose program
		// memory reaches 0x7FFF.
		assertEquals(List.of("Unknown ID#322"), deviceChoice());
		assertEquals(0x7FFF, b.getDevice().hiProgramMem);
		assertFalse(printed.toString().contains("Invalid Config Bit"), printed.toString());
	}

	@Test
	void programWritesOnlyProgramMemoryWhenNothingElseIsEnabled() throws Exception {
		start(new String[0]);
		run("Program");
		// With every optional step off, Program erases once and writes program memory in two
		// commands starting at 0x200 and 0x210, and nothing else.
		assertEquals(1, standIn.count("Erase program memory 000200, 1 blocks"));
		assertEquals(1, standIn.count("Write program memory 000200, 2 blocks"));
		assertEquals(1, standIn.count("Write program memory 000210, 2 blocks"));
		assertEquals(0, standIn.count("Write EEPROM"));
		assertEquals(0, standIn.count("Write configuration"));
		assertEquals(0, standIn.count("Reset"));
	}

	@Test
	void programReloadsThenWritesEepromAndConfigurationThenResetsWhenEnabled() throws Exception {
		start(new String[0], "programAutoload=true", "programEeData=true", "programConfig=true", "programReset=true");
		// Changing a byte first shows whether Program reloaded dev.hex: after the run 0x200 must
		// be 0 again.
		b.loadProgramMem(0x200, (byte) 0x55);
		run("Program");
		assertEquals(0, b.codeSpace[0x200], "the file was loaded again");
		assertEquals(32, standIn.count("Write EEPROM"));
		assertEquals(14, standIn.count("Write configuration"));
		assertEquals(1, standIn.count("Reset"));
		// The reset must be the last line logged, after the EEPROM and configuration writes.
		assertTrue(standIn.lines.get(standIn.lines.size() - 1).startsWith("Reset"));
	}

	@Test
	void programConfigurationWritesOnlyTheConfigurationBytes() throws Exception {
		// Reset after program is on, yet Program configuration must not reset; only configuration
		// bytes are written, 0x30000D among them.
		start(new String[0], "programReset=true");
		run("Program configuration");
		assertEquals(14, standIn.count("Write configuration"));
		assertEquals(1, standIn.count("Write configuration 30000D, 1 bytes"));
		assertEquals(0, standIn.count("Write program memory"));
		assertEquals(0, standIn.count("Write EEPROM"));
		assertEquals(0, standIn.count("Reset"));
	}

	@Test
	void programEepromDataWritesOnlyTheEepromBytes() throws Exception {
		// Both reset and configuration are enabled, and Program EEPROM data must still write
		// EEPROM bytes only.
		start(new String[0], "programReset=true", "programConfig=true");
		run("Program EEPROM data");
		assertEquals(32, standIn.count("Write EEPROM"));
		assertEquals(1, standIn.count("Write EEPROM 0000F8, 8 bytes"));
		assertEquals(0, standIn.count("Write configuration"));
		assertEquals(0, standIn.count("Reset"));
	}

	@Test
	void verifyReportsSuccessThenTheFirstDifferingAddress() throws Exception {
		start(new String[0]);
		run("Program");
		click(menuItem(b, "Verify"));
		assertTrue(closeAlert().contains("Verification successful"));
		waitIdle(b);

		// Two bytes differ, but the alert reports only the first, 0x205 = 517, with the device's
		// 05 against the expected 77.
		b.loadProgramMem(0x205, (byte) 0x77);
		b.loadProgramMem(0x20A, (byte) 0x66);
		click(menuItem(b, "Verify"));
		String alert = closeAlert();
		assertTrue(alert.contains("Verification failed at address\n517\nRead: 05, expected: 77."), alert);
		waitIdle(b);
		// The first, successful verify read the EEPROM; a count of 1 shows the failing one stopped
		// before reaching it.
		assertEquals(1, standIn.count("Read EEPROM 000000"), "the verify stopped at the difference");
	}

	@Test
	void runResetsOrWritesAZeroStartupDelayFirst() throws Exception {
		start(new String[0]);
		run("Run");
		assertEquals(1, standIn.count("Reset"));
		assertEquals(0, standIn.count("Write EEPROM"));

		// In user-defined boot mode Run writes one EEPROM byte at 0xFF before resetting, so the
		// test waits for a second reset.
		click(menuItem(b, "User defined"));
		run("Run");
		waitFor("the reset", () -> standIn.count("Reset") == 2);
		assertEquals(1, standIn.count("Write EEPROM 0000FF, 1 bytes"));
	}

	@Test
	void portChoiceListsPortsAndBaudChangesAreSavedAndApplied() throws Exception {
		// No StandIn here, so a Read gets no reply and leaves the port open for the baud change to
		// act on.
		start(null);
		Object panel = field(b, "configurationPanel");
		Choice port = field(panel, "portChoice");
		Choice baud = field(panel, "baudChoice");
		assertEquals(pty.host, port.getSelectedItem());
		onEdt(() -> select(baud, "57600"));
		// Selecting a baud saves it at once, before any port is opened.
		assertEquals("57600", readProperties().getProperty("baudRate"));

		click(menuItem(b, "Read"));         // nobody answers, so the port stays open
		assertTrue(connection(b).isOpen());
		onEdt(() -> select(baud, "19200"));
		SerialPort open = field(connection(b), "sPort");
		// The new rate is applied to the open SerialPort itself, not only saved.
		assertEquals(19200, open.getBaudRate());

		String other = port.getItem(0).equals(pty.host) ? port.getItem(1) : port.getItem(0);
		// invokeLater is used because the alert this selection raises is modal and would block a
		// call that waits on the event thread.
		SwingUtilities.invokeLater(() -> select(port, other));
		assertTrue(closeAlert().contains("Port can not"));
		waitFor("the port choice to return", () -> pty.host.equals(port.getSelectedItem()));
	}

	@Test
	void sendWritesTheTypedBytesAndClosesThePortAgain() throws Exception {
		start(new String[0]);
		onEdt(() -> ((JTextField) field(b, "sendLine")).setText("AB12C"));
		click(button(b, "Send"));
		// Typed hex pairs become bytes, and a last lone digit becomes its own byte: "AB12C" is
		// sent as AB, 12, 0C.
		waitFor("the bytes", () -> standIn.count("Received bytes outside a frame: AB 12 0C") == 1);
		assertFalse(connection(b).isOpen());
	}

	@Test
	void progressShowsAndCancelEndsTheTransaction() throws Exception {
		// Without a StandIn the Read waits, which keeps the progress dialog open long enough to
		// cancel.
		start(null);
		click(menuItem(b, "Read"));
		ProgressDialog progress = window(ProgressDialog.class);
		assertEquals("Reading device", progress.getTitle());
		Button cancel = components(progress, Button.class).get(0);
		assertEquals("Cancel", cancel.getLabel());
		onEdt(() -> {
			// The listeners are called directly on the event thread, the same path a click on the
			// AWT button would take.
			for (ActionListener l : cancel.getActionListeners())
				l.actionPerformed(new ActionEvent(cancel, ActionEvent.ACTION_PERFORMED, "Cancel"));
		});
		waitIdle(b);
		assertFalse(progress.isShowing());
	}

	/** Another owner opens the port in this JVM and closes it again; owner[0] gets whom it found there. */
	private Thread askForThePort(int timeout, String[] owner) {
		// CommPortIdentifier.open blocks for up to timeout milliseconds while the current owner is
		// asked to release the port, and PortInUseException.currentOwner names the owner it found.
		Thread other = new Thread(() -> {
			try {
				CommPortIdentifier.getPortIdentifier(pty.host).open("other", timeout).close();
			} catch (PortInUseException e) {
				owner[0] = e.currentOwner;
			} catch (Exception e) {
				// Other failures are kept as text so the assertion message shows them.
				owner[0] = e.toString();
			}
		});
		other.start();
		return other;
	}

	@Test
	void anotherApplicationAskingForTheOpenPortIsAskedAndYesGivesItUp() throws Exception {
		start(null);
		click(menuItem(b, "Read"));
		String[] owner = new String[1];
		// With 500 ms and No pressed, the other thread fails and must see the program's app ID as
		// the owner.
		Thread other = askForThePort(500, owner);
		PortRequestedDialog asked = window(PortRequestedDialog.class);
		assertEquals("Another application is asking", components(asked, java.awt.Label.class).get(0).getText());
		click(button(asked, "No"));
		other.join(5000);
		assertEquals(b.getAppId(), owner[0]);

		owner[0] = null;
		other = askForThePort(4000, owner);
		// clickLater is needed because Yes leads to a modal alert; a null owner afterwards means
		// the other thread opened the port without an exception.
		clickLater(button(window(PortRequestedDialog.class), "Yes"));
		assertTrue(closeAlert().contains("in use"));
		other.join(5000);
		assertEquals(null, owner[0], "the other owner got the port");
		waitIdle(b);
	}
}
