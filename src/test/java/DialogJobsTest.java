/*
 * Opens the Edit, Settings and Help dialogs of a Bootloader started on settings from
 * writeProperties and checks what they store, save or show. The dialogs are modal, so they are
 * opened with clickLater and found with window(), then driven on the event thread.
 * ConfigurationBits is also parsed and printed directly, with no window.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Choice;
import java.awt.event.ItemEvent;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JTable;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Edit, Settings and Help jobs, and the configuration-bit rules behind the dialog. */
class DialogJobsTest extends TestSupport {

	private Bootloader b;

	@AfterEach
	void tearDown() throws Exception {
		closeAll(b);
	}

	private static JCheckBox box(ConfigDialog d, String text) {
		return (JCheckBox) button(d, text);
	}

	/** The choice whose first item is first, changed to index as a user would. */
	private static void choose(ConfigDialog d, String first, int index) throws Exception {
		for (Choice c : components(d, Choice.class)) {
			if (c.getItem(0).equals(first)) {
				onEdt(() -> {
					c.select(index);
					c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getSelectedItem(), ItemEvent.SELECTED));
				});
				return;
			}
		}
		throw new AssertionError("no choice starting with " + first);
	}

	@Test
	void configurationOkWritesTheDocumentedBitsAndCancelDiscards() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		clickLater(menuItem(b, "Configuration"));
		ConfigDialog d = window(ConfigDialog.class);
		assertEquals("Edit configuration", d.getTitle());
		click(box(d, "WDTEN"));        // CONFIG2H bit 0 off
		choose(d, "1:1", 3);           // WDTPS, CONFIG2H bits 3:1
		choose(d, "LP", 2);            // FOSC HS, CONFIG1H bits 2:0
		choose(d, "4.5V", 1);          // BORV, CONFIG2L bits 3:2
		click(box(d, "LVP"));          // CONFIG4L bit 2 off
		click(box(d, "CP1"));          // CONFIG5L bit 1 off
		click(box(d, "EBTRB"));        // CONFIG7H bit 6 off
		click(button(d, "OK"));
		// Each mask keeps only the bits the dialog changed: WDTPS index 3 in bits 3:1 gives 3 << 1
		// = 6 with WDTEN bit 0 clear.
		assertEquals(0x06, b.getConfig(0x300003) & 0x0F);
		assertEquals(0x02, b.getConfig(0x300001) & 0x07);
		// BORV index 1 in bits 3:2 gives 4, and with bits 1:0 still set the masked value is 4 + 3
		// = 7.
		assertEquals(0x07, b.getConfig(0x300002) & 0x0F);
		assertEquals(0x81, b.getConfig(0x300006) & 0x85);
		assertEquals(0x01, b.getConfig(0x300008) & 0x03);
		assertEquals(0x00, b.getConfig(0x30000D) & 0x40);

		// A copy taken before Cancel must match the config bytes exactly after STVREN is changed
		// and discarded.
		byte[] before = b.config.clone();
		clickLater(menuItem(b, "Configuration"));
		d = window(ConfigDialog.class);
		assertFalse(box(d, "WDTEN").isSelected(), "the dialog starts from the stored bits");
		click(box(d, "STVREN"));
		click(button(d, "Cancel"));
		assertEquals(java.util.Arrays.toString(before), java.util.Arrays.toString(b.config));
	}

	@Test
	void configurationOkWithNothingChangedWritesWhatTheDialogShows() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		// 0x0E has bits 3:1 = 7 and bit 0 clear; pressing OK with nothing changed must write back
		// exactly this byte.
		b.loadConfig(0x300003, (byte) 0x0E);   // WDTPS 1:128, WDTEN off
		for (int address = 0x300004; address <= 0x30000D; address++)
			b.loadConfig(address, (byte) 0);
		clickLater(menuItem(b, "Configuration"));
		ConfigDialog d = window(ConfigDialog.class);
		click(button(d, "OK"));
		assertEquals(0x0E, b.getConfig(0x300003));
	}

	@Test
	void configurationOkKeepsTheBitsOfAReadUsbDevice() throws Exception {
		// The device is read first so the dialog opens on its bits; OK must keep the four CONFIG3H
		// bits it showed as set.
		try (Pty pty = new Pty(); StandIn standIn = new StandIn(pty, "1200")) {
			writeProperties("portName=" + pty.host, "maxPacketSize=240");
			b = new Bootloader(new String[0]);
			click(menuItem(b, "Read"));
			waitIdle(b);
			assertEquals("PIC18F4550", b.getDevice().name);
			clickLater(menuItem(b, "Configuration"));
			ConfigDialog d = window(ConfigDialog.class);
			assertTrue(box(d, "LPT1OSC").isSelected());
			assertTrue(box(d, "PBADEN").isSelected());
			click(button(d, "OK"));
			assertEquals(0x87, b.getConfig(0x300005) & 0x87);   // MCLRE, LPT1OSC, PBADEN, CCP2MX
		}
	}

	@Test
	void configurationBitsParseAndPrintTheirNames() {
		// An empty entry and an unknown name are skipped, FCMEN is accepted as FSCM, and toString
		// prints in its own fixed order, which parses back to the same text.
		ConfigurationBits bits = new ConfigurationBits("DEBUG,USBPLL,FCMEN,,!T1OSCMX,T1OSCMX,NOSUCH,CP");
		assertTrue(bits.isDebug() && bits.isUsbpll() && bits.isFscm() && bits.isNott1oscmx() && bits.isT1oscmx() && bits.isCp());
		assertFalse(bits.isCp0());
		assertEquals("USBPLL,FSCM,!T1OSCMX,T1OSCMX,DEBUG,CP", bits.toString());
		assertEquals(bits.toString(), new ConfigurationBits(bits.toString()).toString());
		assertEquals("", new ConfigurationBits("").toString());
	}

	@Test
	void eepromDataOkWritesTheTableIntoMemory() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		clickLater(menuItem(b, "EEPROM data"));
		EeDataDialog d = window(EeDataDialog.class);
		JTable table = components(d, JTable.class).get(0);
		// Each row holds 8 bytes after a first column, so cell (row, col) is byte row * 8 + col -
		// 1: (1,2) is 9, (2,4) is 19, and 32 rows cover 256 bytes.
		assertEquals(32, table.getRowCount());
		assertEquals("FF", table.getValueAt(1, 2));
		onEdt(() -> table.setValueAt("5A", 1, 2));
		onEdt(() -> table.setValueAt("ZZ", 0, 1));   // not hex: the byte keeps its value
		onEdt(() -> {
			// A cell still being edited when OK is pressed must be committed, so 3C reaches byte
			// 19.
			table.editCellAt(2, 4);                  // still being typed when OK is pressed
			((javax.swing.JTextField) table.getEditorComponent()).setText("3C");
		});
		click(button(d, "OK"));
		assertFalse(d.isShowing());
		assertEquals(0x5A, b.getEeData(9));
		assertEquals(0x3C, b.getEeData(19));
		assertEquals((byte) 0xFF, b.getEeData(8));
		assertEquals((byte) 0xFF, b.getEeData(0));
	}

	@Test
	void settingsTakeEffectAndAreSaved() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		click(menuItem(b, "Reset after program"));
		assertEquals("true", readProperties().getProperty("programReset"));
		// Choosing User defined must clear and disable Reset after program and save both changes;
		// Delayed enables the item again.
		click(menuItem(b, "User defined"));
		Properties p = readProperties();
		assertEquals("2", p.getProperty("bootMode"));
		assertEquals("false", p.getProperty("programReset"));
		assertFalse(menuItem(b, "Reset after program").isEnabled());
		click(menuItem(b, "Delayed"));
		assertEquals("1", readProperties().getProperty("bootMode"));
		assertTrue(menuItem(b, "Reset after program").isEnabled());
		click(menuItem(b, "Reload file before program"));
		click(menuItem(b, "Enable program configuration"));
		click(menuItem(b, "Enable program EEPROM data"));
		p = readProperties();
		assertEquals("true", p.getProperty("programAutoload"));
		assertEquals("true", p.getProperty("programConfig"));
		assertEquals("true", p.getProperty("programEeData"));
	}

	@Test
	void logShowsMessagesAtOrBelowTheLevel() throws Exception {
		hexFile("log.hex");
		// The recentProgramDir0 and recentProgramName0 keys fill recent slot 0, which appears as
		// the menu item "1 log.hex".
		writeProperties("logLevel=3", "recentProgramDir0=" + DIR, "recentProgramName0=log.hex");
		b = new Bootloader(new String[0]);
		JTextArea pane = field(b, "messageAreaIn");
		click(menuItem(b, "1 log.hex"));
		assertTrue(pane.getText().contains("Skip instructions at address 504"), pane.getText());
		// At Info the debug message from loading log.hex is hidden, but an error such as a config
		// access at 0x400000 still shows; at None even that is hidden.
		click(menuItem(b, "Info"));
		assertEquals("2", readProperties().getProperty("logLevel"));
		onEdt(() -> pane.setText(""));
		click(menuItem(b, "1 log.hex"));
		assertEquals("", pane.getText());
		b.loadConfig(0x400000, (byte) 0);
		assertTrue(pane.getText().contains("Invalid config address access"), "errors still show");
		click(menuItem(b, "None"));
		onEdt(() -> pane.setText(""));
		b.loadConfig(0x400000, (byte) 0);
		assertEquals("", pane.getText());
	}

	@Test
	void helpShowsTheHelpPage() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		clickLater(menuItem(b, "Contents"));
		HelpDialog d = window(HelpDialog.class);
		assertEquals("Jolt PIC 18F Bootloader Help", d.getTitle());
		JEditorPane page = components(d, JEditorPane.class).get(0);
		// The help page loads after the dialog appears, so its text is polled for.
		waitFor("the page", () -> page.getText().contains("Command line"));
	}

	@Test
	void aboutShowsTheAboutBox() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		clickLater(menuItem(b, "About Jolt PIC 18F Bootloader..."));
		AboutDialog d = window(AboutDialog.class);
		assertTrue(labels(d).contains("Jolt PIC 18F Bootloader v1.4"), labels(d));
		click(button(d, "OK"));
		waitFor("the about box to close", () -> !d.isShowing());
	}
}
