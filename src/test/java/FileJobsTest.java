/*
 * Drives the File menu of Bootloader end to end on the Swing event thread. Each test writes
 * bootloader.properties and hex files into the working directory through TestSupport, builds a
 * Bootloader, clicks menu items and picks files in the chooser. It then checks memory, the title,
 * the saved files and the stored settings. Items that open a modal dialog are clicked with
 * clickLater so that the test thread stays free to answer the dialog. waitFor polls the title
 * because loading ends on the event thread. The field b holds the window under test so that
 * tearDown can close its port and dispose every window even after a failed assertion.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Start, Open, Save, the recent files, and the hex-file and settings rules they rest on. */
class FileJobsTest extends TestSupport {

	private Bootloader b;

	@AfterEach
	void tearDown() throws Exception {
		closeAll(b);
	}

	private String memoryView() {
		// The text area is read by reflection; each line starts with the address of its first
		// word, such as "0200: ".
		return ((javax.swing.JTextArea) field(b, "memoryArea")).getText();
	}

	@Test
	void startWritesDefaultSettingsAndShowsTheWindow() throws Exception {
		// With no settings file, the constructor falls back to its defaults and writes them out,
		// which the loop below reads back.
		new File(DIR, "bootloader.properties").delete();
		b = new Bootloader(new String[0]);
		List<String> menus = new ArrayList<String>();
		for (int i = 0; i < b.getJMenuBar().getMenuCount(); i++)
			menus.add(b.getJMenuBar().getMenu(i).getText());
		assertEquals(List.of("File", "Edit", "Command", "Settings", "Help"), menus);
		assertTrue(b.isShowing());
		assertEquals("Unknown", ((javax.swing.JTextField) field(b, "firmwareVersionField")).getText());
		// Nothing is loaded yet, so the words from 0x200 show as erased FFFF.
		assertTrue(memoryView().startsWith("0200: FFFF FFFF"));

		Properties p = readProperties();
		// The empty programDir and programName mean that no program is remembered, so Save has no
		// name to reuse.
		String[][] defaults = { { "language", "0" }, { "portName", "/dev/ttyS0" }, { "baudRate", "115200" },
				{ "timeoutDelay", "1000" }, { "maxTimeouts", "3" }, { "maxPacketSize", "64" }, { "logLevel", "1" },
				{ "bootMode", "1" }, { "programAutoload", "false" }, { "programReset", "false" },
				{ "programConfig", "false" }, { "programEeData", "false" }, { "fileDialogUseSwing", "true" },
				{ "pic18fxx2Ind", "true" }, { "programDir", "" }, { "programName", "" } };
		for (String[] d : defaults)
			assertEquals(d[1], p.getProperty(d[0]), d[0]);
	}

	@Test
	void openLoadsProgramConfigAndEepromData() throws Exception {
		writeProperties();
		File file = hexFile("open.hex");
		b = new Bootloader(new String[0]);
		clickLater(menuItem(b, "Open hex file..."));
		JFileChooser chooser = components(window(javax.swing.JDialog.class), JFileChooser.class).get(0);
		FileFilter filter = chooser.getFileFilter();
		// Directories pass so the user can move through folders, and the settings file is refused,
		// so the filter does not accept every file.
		assertTrue(filter.accept(DIR));
		assertTrue(filter.accept(file));
		assertFalse(filter.accept(new File(DIR, "bootloader.properties")));
		choose(file);
		waitFor("the title", () -> b.getTitle().endsWith(" - open.hex"));
		onEdt(() -> { });   // the recent list is rebuilt after the title, in the same event

		// hexFile adds a record of sixteen 0xA0 bytes at 0x1F8, which runs to 0x207; if its upper
		// half were kept, 0x200 to 0x207 would read 0xA0 rather than 0 to 7.
		for (int i = 0; i < 8; i++)
			assertEquals(i, b.codeSpace[0x200 + i], "the record below 0x200 is skipped whole");
		// 0x20F is the last of the 16 bytes 0 to 15 at 0x200, and 0x213 is the fourth byte of the
		// record at 0x210 (0F 05 04 AA).
		assertEquals(0x0F, b.codeSpace[0x20F]);
		assertEquals((byte) 0xAA, b.codeSpace[0x213]);
		// The type-4 record with 0x0030 sets the upper address, so the config bytes start at
		// 0x300000: offset 1 holds 0x22 and offset 0x0D holds 0x40.
		assertEquals(0x22, b.getConfig(0x300001));
		assertEquals(0x40, b.getConfig(0x30000D));
		// The EEPROM records come after the upper address 0x00F0, and byte i holds i + 1: address
		// 0 gives 1 and address 0x0F gives 0x10.
		assertEquals(1, b.getEeData(0));
		assertEquals(0x10, b.getEeData(0x0F));
		// The view shows two bytes per word in address order, so bytes 00 01 02 03 read as "0001
		// 0203".
		assertTrue(memoryView().startsWith("0200: 0001 0203"));
		// Open stores the file as the current program and puts it in recent slot 0, which the menu
		// labels "1 ".
		assertEquals("open.hex", readProperties().getProperty("programName"));
		assertEquals("open.hex", readProperties().getProperty("recentProgramName0"));
		assertEquals("1 open.hex", menuItem(b, "1 open.hex").getText());
	}

	@Test
	void openGrowsTheProgramRangeForARecordAboveIt() throws Exception {
		writeProperties();
		File file = new File(DIR, "high.hex");
		// There is a single two-byte data record at 0x8000, followed by the end-of-file record.
		Files.writeString(file.toPath(), record(0x8000, 0, 0x12, 0x34) + "\r\n" + record(0, 1) + "\r\n");
		b = new Bootloader(new String[0]);
		// The default device ends program memory at 0x7FFF, so both new bytes lie above it.
		assertEquals(0x7FFF, b.getDevice().hiProgramMem);
		clickLater(menuItem(b, "Open hex file..."));
		choose(file);
		waitFor("the title", () -> b.getTitle().endsWith(" - high.hex"));
		// The range grows exactly to the last byte loaded, 0x8001, which holds the second data
		// byte 0x34.
		assertEquals(0x8001, b.getDevice().hiProgramMem);
		assertEquals(0x34, b.getProgramMem(0x8001));
	}

	@Test
	void saveAsWritesTheSameRecordsAndSaveReusesTheName() throws Exception {
		hexFile("in.hex");
		// The remembered directory and name make the window start with in.hex loaded, so Save As
		// has that content to write; the 0x1F8 record was skipped, so the output equals
		// savedForm().
		writeProperties("programDir=" + DIR, "programName=in.hex");
		b = new Bootloader(new String[0]);
		File out = new File(DIR, "out.hex");
		out.delete();
		clickLater(menuItem(b, "Save As..."));
		choose(out);
		waitFor("the title", () -> b.getTitle().endsWith(" - out.hex"));
		assertEquals(savedForm(), Files.readAllLines(out.toPath()));
		for (String line : Files.readAllLines(out.toPath())) {
			int sum = 0;
			// The pairs after the colon, checksum included, must sum to 0 modulo 256:
			// ":00000001FF" gives 1 + 0xFF = 0x100.
			for (int i = 1; i < line.length(); i += 2)
				sum += Integer.parseInt(line.substring(i, i + 2), 16);
			assertEquals(0, sum & 0xff, line);
		}

		// The file is deleted first to show that Save writes it again under the name Save As
		// remembered; no chooser opens, so a plain click is enough.
		out.delete();
		click(menuItem(b, "Save"));
		assertEquals(savedForm(), Files.readAllLines(out.toPath()));
	}

	@Test
	void saveWithoutARememberedNameFallsBackToSaveAs() throws Exception {
		writeProperties();
		b = new Bootloader(new String[0]);
		File out = new File(DIR, "fallback.hex");
		out.delete();
		// With no programName, Save opens the chooser, so the click must not block the test
		// thread.
		clickLater(menuItem(b, "Save"));
		choose(out);
		waitFor("the title", () -> b.getTitle().endsWith(" - fallback.hex"));
		// Nothing was loaded, so the file holds only the end-of-file record.
		assertEquals(List.of(record(0, 1)), Files.readAllLines(out.toPath()));
	}

	@Test
	void recentFileReopensAndAMissingOneShowsNotFound() throws Exception {
		hexFile("recent.hex");
		writeProperties("recentProgramDir0=" + DIR, "recentProgramName0=recent.hex",
				"recentProgramDir1=" + DIR, "recentProgramName1=gone.hex");
		new File(DIR, "gone.hex").delete();
		b = new Bootloader(new String[0]);
		click(menuItem(b, "1 recent.hex"));
		// A recent item loads without any dialog, so the title is already set when click returns.
		assertEquals("Jolt PIC 18F Bootloader - recent.hex", b.getTitle());
		assertEquals(0x0F, b.codeSpace[0x20F]);

		// A missing file raises a modal alert, so the click is made later.
		clickLater(menuItem(b, "2 gone.hex"));
		String alert = closeAlert();
		assertTrue(alert.contains("File gone.hex in directory"), alert);
		assertTrue(alert.contains("not found."), alert);
		waitFor("the alert to close", () -> !showing(AlertDialog.class));
	}

	@Test
	void recentListKeepsItsOrderAndFiveSlotsAcrossARestart() throws Exception {
		// Slots 0 to 4 hold f0 to f4; f5.hex exists but is not yet recent.
		List<String> props = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			hexFile("f" + i + ".hex");
			if (i < 5) {
				props.add("recentProgramDir" + i + "=" + DIR);
				props.add("recentProgramName" + i + "=f" + i + ".hex");
			}
		}
		writeProperties(props.toArray(new String[0]));
		b = new Bootloader(new String[0]);
		// Reopening f2 moves it to the front (f2 f0 f1 f3 f4); opening f5 then puts f5 first and
		// drops f4 from the five slots, giving f5 f2 f0 f1 f3.
		click(menuItem(b, "3 f2.hex"));
		clickLater(menuItem(b, "Open hex file..."));
		choose(new File(DIR, "f5.hex"));
		waitFor("the title", () -> b.getTitle().endsWith(" - f5.hex"));
		// Building a fresh window checks that the order was stored in the settings, not only kept
		// in the menu.
		closeAll(b);

		b = new Bootloader(new String[0]);
		String[] expected = { "f5", "f2", "f0", "f1", "f3" };
		List<String> recent = new ArrayList<String>();
		for (int i = 0; i < b.getJMenuBar().getMenu(0).getItemCount(); i++) {
			JMenuItem item = b.getJMenuBar().getMenu(0).getItem(i);
			// getItem gives null for entries that are not menu items, such as separators; the
			// pattern keeps only the numbered recent entries.
			if (item != null && item.getText().matches("[1-9] .*"))
				recent.add(item.getText());
		}
		List<String> want = new ArrayList<String>();
		for (int i = 0; i < expected.length; i++)
			want.add((i + 1) + " " + expected[i] + ".hex");
		assertEquals(want, recent);
	}
}
