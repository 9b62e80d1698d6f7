/*
 * Runs the program in a separate JVM through runChild, which returns the exit code at index 0 and
 * the printed output at index 1, so that System.exit and saved settings cannot affect the test
 * JVM. Each child gets its own folder and its own bootloader.properties, and a second run in the
 * same folder reads what the first saved.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** The jobs that end the process: usage, command-line programming, exit and the language change. */
class ChildProcessTest extends TestSupport {

	/**
	 * Each call makes a new folder under DIR whose properties file holds exactly the given lines;
	 * with no arguments the file is empty and every default applies.
	 */
	private static File dir(String... settings) throws Exception {
		File dir = Files.createTempDirectory(DIR.toPath(), "child").toFile();
		Files.write(new File(dir, "bootloader.properties").toPath(), java.util.List.of(settings));
		return dir;
	}

	@Test
	void usagePrintsTheOptionsAndExitsOne() throws Exception {
		Object[] result = runChild(DIR, "Bootloader", "-h");
		assertEquals(1, result[0]);
		String out = (String) result[1];
		assertTrue(out.startsWith("usage: java -cp Bootloader.jar Bootloader [-r] [-s] [-b<baudrate>] [firmware.hex]"), out);
		assertTrue(out.contains("-b  set baud rate"), out);
	}

	@Test
	void commandLineProgramsTheFileAndExitsWithTheResult() throws Exception {
		try (Pty pty = new Pty(); StandIn standIn = new StandIn(pty)) {
			// The program is pointed at pty.host so the StandIn on the same Pty answers it.
			File dir = dir("portName=" + pty.host);
			// program data over all of 0x200-0x7FFF: longer than the second the program would
			// last if nothing kept it alive once main returned
			java.util.List<String> lines = new java.util.ArrayList<String>();
			// Records of 16 bytes from 0x200 up to 0x7FF0 make (0x8000 - 0x200) / 16 = 2016
			// records, which is the write count asserted below.
			for (int address = 0x200; address < 0x8000; address += 16)
				lines.add(record(address, 0, bytes(16, address, 1)));
			lines.add(record(0, 1));
			Files.write(new File(dir, "cli.hex").toPath(), lines);
			Object[] result = runChild(dir, "Bootloader", "-v", "-r", "cli.hex");
			String out = (String) result[1];
			assertEquals(0, result[0], out);
			assertTrue(out.contains("Opened serial port") && out.contains("Established communication with device"), out);
			// The reset is polled for instead of counted at once, because it may reach the
			// StandIn's log after the child has returned.
			waitFor("the reset", () -> standIn.count("Reset") == 1);
			assertEquals(2016, standIn.count("Write program memory"));

			assertEquals(1, runChild(dir, "Bootloader", "missing.hex")[0]);
			// A port name that cannot be opened must still end the child with exit code 1 and the
			// port error text.
			File noPort = dir("portName=/dev/ttyNOSUCHPORT");
			Files.copy(new File(dir, "cli.hex").toPath(), new File(noPort, "cli.hex").toPath());
			result = runChild(noPort, "Bootloader", "cli.hex");
			assertEquals(1, result[0], (String) result[1]);
			assertTrue(((String) result[1]).contains("Error opening port!"));
		}
	}

	@Test
	void exitAndClosingTheWindowEndTheProgram() throws Exception {
		assertEquals(0, runChild(dir(), "ChildDriver", "exit")[0]);
		assertEquals(0, runChild(dir(), "ChildDriver", "close")[0]);
	}

	@Test
	void frenchIsSavedAndTheNextStartIsInFrench() throws Exception {
		File dir = dir();
		Object[] result = runChild(dir, "ChildDriver", "french");
		assertEquals(0, result[0], (String) result[1]);
		assertTrue(Files.readString(new File(dir, "bootloader.properties").toPath()).contains("language=1"));

		// The second run starts from the language=1 saved by the first; the "show" mode writes the
		// menu titles, the device-row layout and the help page to shown.txt, which is checked in
		// French.
		result = runChild(dir, "ChildDriver", "show");
		assertEquals(0, result[0], (String) result[1]);
		String shown = Files.readString(new File(dir, "shown.txt").toPath());
		assertTrue(shown.startsWith("Fichier\nÉdition\nCommande\nParamètres\nAide\none row\nAide pour Jolt PIC 18F Bootloader\n"), shown);
	}
}
