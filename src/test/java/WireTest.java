/*
 * Plays the device's end of the serial line inside the test. start() creates a socat
 * pseudo-terminal pair, opens the device end with jSerialComm and points portName at the program's
 * end. Every frame the program sends is then read by nextFrame and answered by answer. Both
 * helpers use the same framing: STX STX (0x0F), then the payload with 0x0F, 0x04 and 0x05 each
 * placed behind DLE 0x05, then ETX 0x04. The last payload byte is a checksum that brings the
 * payload sum to zero. tearDown closes the program first, then the device end, then socat.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;

import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.fazecast.jSerialComm.SerialPort;

/** The frames on the wire and the retries, with the test itself at the device's end. */
class WireTest extends TestSupport {

	private Pty pty;
	private SerialPort wire;
	private Bootloader b;

	@AfterEach
	void tearDown() throws Exception {
		closeAll(b);
		if (wire != null)
			wire.closePort();
		if (pty != null)
			pty.close();
	}

	private void start(String... settings) throws Exception {
		pty = new Pty();
		wire = SerialPort.getCommPort(pty.device);
		assertTrue(wire.openPort());
		// A semi-blocking read with a 50 ms timeout returns 0 when the line is idle, so nextFrame
		// keeps checking its two-second deadline.
		wire.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 50, 0);
		String[] lines = new String[settings.length + 1];
		// portName comes first, and each test's own settings follow it.
		lines[0] = "portName=" + pty.host;
		System.arraycopy(settings, 0, lines, 1, settings.length);
		writeProperties(lines);
		b = new Bootloader(new String[0]);
	}

	/** The next frame the program sends, STX STX to ETX as on the wire, or null after two seconds. */
	private byte[] nextFrame() {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		byte[] one = new byte[1];
		boolean dle = false;
		long end = System.currentTimeMillis() + 2000;
		while (System.currentTimeMillis() < end) {
			if (wire.readBytes(one, 1) != 1)
				continue;
			int c = one[0] & 0xff;
			// Bytes before the first STX are dropped, so the frame always starts at its STX.
			if (frame.size() == 0 && c != 0x0F)
				continue;
			frame.write(c);
			// An escaped 0x04 is data, not ETX; a DLE DLE pair sets dle and then clears it, so the
			// byte after the pair is read normally.
			if (!dle && c == 0x04)
				return frame.toByteArray();
			dle = !dle && c == 0x05;
		}
		return null;
	}

	private static byte[] raw(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	/** An answer as the firmware frames it, with the given checksum adjustment (0 for a good one). */
	private void answer(int error, int... payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x0F);
		out.write(0x0F);
		int sum = 0;
		for (int i = 0; i <= payload.length; i++) {
			// One byte more than the payload is written: the checksum, minus the sum plus error;
			// for example, payload 00 02 05 0F 00 sums to 0x16 and gives 0xEA when error is 0.
			int c = i < payload.length ? payload[i] : (-sum + error) & 0xff;
			sum += c;
			// The checksum is escaped like any payload byte.
			if (c == 0x0F || c == 0x04 || c == 0x05)
				out.write(0x05);
			out.write(c);
		}
		out.write(0x04);
		wire.writeBytes(out.toByteArray(), out.size());
	}

	@Test
	void framesAreEscapedAndCheckedBothWays() throws Exception {
		start("baudRate=9600", "timeoutDelay=10000");
		// These three bytes equal the framing bytes, so the EEPROM frame must escape each of them.
		b.loadData(0, (byte) 0x0F);
		b.loadData(1, (byte) 0x04);
		b.loadData(2, (byte) 0x05);
		click(menuItem(b, "Program EEPROM data"));
		// version request: speed byte 10 for 9600 baud, then the checksum
		assertArrayEquals(raw(0x0F, 0x0F, 0x00, 0x01, 0xFF, 0x00, 0x00, 0x0A, 0xF6, 0x04), nextFrame());

		// A lone 0x0F followed by other data does not open a frame, so the program must skip these
		// bytes.
		wire.writeBytes(raw(0xAA, 0x0F, 0x33), 3);          // leading junk is dropped
		answer(0, 0x00, 0x02, 0x05, 0x0F, 0x00);             // version 15.5, both bytes escaped
		// Command 1, count 2 and address 0x3FFFFE low byte first; 1 + 2 + 0xFE + 0xFF + 0x3F =
		// 0x23F, so the checksum is 0xC1.
		byte[] idRequest = raw(0x0F, 0x0F, 0x01, 0x02, 0xFE, 0xFF, 0x3F, 0xC1, 0x04);
		assertArrayEquals(idRequest, nextFrame());
		// The version rides in the address bytes 05 0F: minor 5 and major 15.
		assertEquals("15.5", ((JTextField) field(b, "firmwareVersionField")).getText());

		// An error of 1 leaves the sum one off zero, so the program rejects the answer.
		answer(1, 0x01, 0x02, 0xFE, 0xFF, 0x3F, 0x20, 0x04);  // bad checksum: asked again at once
		assertArrayEquals(idRequest, nextFrame());
		// The data bytes 20 04, low byte first, give 0x0420.
		answer(0, 0x01, 0x02, 0xFE, 0xFF, 0x3F, 0x20, 0x04);  // device ID 0x0420, its 04 escaped

		// the first EEPROM block: command 05 and the data bytes 0F, 04 and 05 go behind a DLE
		assertArrayEquals(raw(0x0F, 0x0F, 0x05, 0x05, 0x08, 0x00, 0x00, 0x00, 0x05, 0x0F, 0x05, 0x04, 0x05, 0x05,
				0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xE0, 0x04), nextFrame());
		assertEquals("PIC18F452", b.getDevice().name);
	}

	@Test
	void aDeviceThatStopsAnsweringIsTriedMaxTimeoutsTimesThenTheTransactionEnds() throws Exception {
		// Each silent frame waits 200 ms, and the third miss ends the transaction.
		start("timeoutDelay=200", "maxTimeouts=3");
		click(menuItem(b, "Read"));
		nextFrame();
		// After the version, the device stays silent; index 2 of each frame is the command, so all
		// three tries are the ID request.
		answer(0, 0x00, 0x02, 0x00, 0x01, 0x00);
		for (int i = 0; i < 3; i++)
			assertEquals(0x01, nextFrame()[2], "try " + (i + 1));
		// Two alerts follow: the communications error first, then the aborted operation.
		assertTrue(closeAlert().startsWith("Communications error!"));
		String alert = closeAlert();
		assertTrue(alert.startsWith("Read Device ID\nTimeout waiting for the device to answer\nOperation aborted"), alert);
		waitIdle(b);
		// Once the port is closed, no frame arrives within the two seconds.
		assertNull(nextFrame());
	}

	@Test
	void aRunThatTimesOutInBootModeTwoLeavesTheNextEepromWriteAlone() throws Exception {
		// With maxTimeouts=1, the first unanswered frame ends the run.
		start("timeoutDelay=200", "maxTimeouts=1");
		// The test name calls the mode this item selects boot mode two.
		click(menuItem(b, "User defined"));
		click(menuItem(b, "Run"));
		answerVersionAndId();
		// Index 5 is the low address byte; that frame is left unanswered so the run times out.
		assertEquals((byte) 0xFF, nextFrame()[5], "the start-up delay at the top EEPROM address");
		closeAlert();
		closeAlert();
		waitIdle(b);

		click(menuItem(b, "Program EEPROM data"));
		answerVersionAndId();
		// The next EEPROM write starts at address 0; answering it lets the block at 0x08 follow.
		assertEquals(0x00, nextFrame()[5]);
		answer(0, 0x05, 0x08, 0x00, 0x00, 0x00);
		assertEquals(0x08, nextFrame()[5], "the next block, not the first one again");
	}

	/**
	 * The answers give version 0.1, since major 0 and minor 1 ride in the address bytes, then
	 * device ID 0x0420.
	 */
	private void answerVersionAndId() {
		nextFrame();
		answer(0, 0x00, 0x02, 0x00, 0x01, 0x00);
		nextFrame();
		answer(0, 0x01, 0x02, 0xFE, 0xFF, 0x3F, 0x20, 0x04);
	}
}
