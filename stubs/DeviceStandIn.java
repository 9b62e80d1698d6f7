// Stand-in for the device: a PIC18F running the bootloader firmware, played on one end of a
// serial line (a socat pseudo-terminal pair here) through jSerialComm. It keeps its own program
// memory, EEPROM and configuration for as long as it runs, answers the host's commands as the
// firmware does and prints one line for each command it handles.
//
// usage: java -cp Bootloader.jar DeviceStandIn <port> [device-ID word in hex, default 0420]

import com.fazecast.jSerialComm.SerialPort;

public class DeviceStandIn {

	private static final int STX = 0x0f;
	private static final int ETX = 0x04;
	private static final int DLE = 0x05;

	private static final int FIRMWARE_MAJOR = 1;
	private static final int FIRMWARE_MINOR = 0;

	private static final int DEVICE_ID_ADDRESS = 0x3ffffe;
	private static final int CONFIG_ADDRESS = 0x300000;
	private static final int WRITE_BLOCK = 8;
	private static final int ERASE_BLOCK = 64;

	private final byte[] program = new byte[131072];
	private final byte[] eeData = new byte[1024];
	private final byte[] config = new byte[14];
	private final int deviceIdWord;
	private final SerialPort port;

	private final byte[] frame = new byte[1024];
	private int frameLength;
	private int numStx;
	private boolean dle;
	private final StringBuilder junk = new StringBuilder();

	DeviceStandIn(SerialPort port, int deviceIdWord) {
		this.port = port;
		this.deviceIdWord = deviceIdWord;
		java.util.Arrays.fill(program, (byte) 0xff);
		java.util.Arrays.fill(eeData, (byte) 0xff);
		java.util.Arrays.fill(config, (byte) 0xff);
	}

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: java -cp Bootloader.jar DeviceStandIn <port> [device-ID word in hex]");
			System.exit(1);
		}
		SerialPort port = SerialPort.getCommPort(args[0]);
		if (!port.openPort()) {
			System.err.println("Cannot open " + args[0] + " (error " + port.getLastErrorCode() + ")");
			System.exit(1);
		}
		port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
		// a device that was off never saw what the host sent meanwhile
		port.flushIOBuffers();
		int id = args.length > 1 ? Integer.parseInt(args[1], 16) : 0x0420;
		System.out.println("Device stand-in on " + args[0] + ", device ID " + hex(id, 4));
		new DeviceStandIn(port, id).serve();
	}

	private void serve() {
		byte[] b = new byte[1];
		for (;;) {
			int n = port.readBytes(b, 1);
			if (n < 0) {
				System.out.println("Port closed");
				return;
			}
			if (n == 0) {
				flushJunk();
				continue;
			}
			receive(b[0] & 0xff);
		}
	}

	// The host's framing: STX STX, payload with STX, ETX and DLE behind a DLE, then ETX. An
	// unescaped STX inside a frame starts the frame again.
	private void receive(int c) {
		if (dle) {
			dle = false;
			store(c);
		} else if (c == STX) {
			numStx = numStx < 2 ? numStx + 1 : 1;
			frameLength = 0;
			flushJunk();
		} else if (numStx < 2) {
			numStx = 0;
			junk.append(hex(c, 2)).append(' ');
		} else if (c == DLE) {
			dle = true;
		} else if (c == ETX) {
			numStx = 0;
			handle();
		} else {
			store(c);
		}
	}

	private void store(int c) {
		if (frameLength < frame.length)
			frame[frameLength++] = (byte) c;
	}

	private void flushJunk() {
		if (junk.length() > 0) {
			System.out.println("Received bytes outside a frame: " + junk.toString().trim());
			junk.setLength(0);
		}
	}

	private void handle() {
		int sum = 0;
		for (int i = 0; i < frameLength; i++)
			sum += frame[i];
		if (frameLength < 6 || (sum & 0xff) != 0) {
			System.out.println("Bad frame (" + frameLength + " bytes, checksum " + hex(sum & 0xff, 2) + "): no answer");
			return;
		}
		int command = frame[0] & 0xff;
		int count = frame[1] & 0xff;
		int address = (frame[2] & 0xff) | (frame[3] & 0xff) << 8 | (frame[4] & 0xff) << 16;
		int dataLength = frameLength - 6;
		byte[] data = new byte[0];
		switch (command) {
		case 0:
			System.out.println("Read version: " + FIRMWARE_MAJOR + "." + FIRMWARE_MINOR);
			// the version goes where the other answers carry the address
			answer(command, 2, FIRMWARE_MINOR | FIRMWARE_MAJOR << 8, data);
			return;
		case 1:
			data = new byte[count];
			for (int i = 0; i < count; i++)
				data[i] = readProgram(address + i);
			System.out.println("Read program memory " + hex(address, 6) + ", " + count + " bytes");
			break;
		case 2:
			for (int i = 0; i < count * WRITE_BLOCK && i < dataLength; i++)
				program[Math.floorMod(address + i, program.length)] = frame[5 + i];
			System.out.println("Write program memory " + hex(address, 6) + ", " + count + " blocks");
			break;
		case 3:
			for (int i = 0; i < count * ERASE_BLOCK; i++)
				program[Math.floorMod(address + i, program.length)] = (byte) 0xff;
			System.out.println("Erase program memory " + hex(address, 6) + ", " + count + " blocks");
			break;
		case 4:
			data = new byte[count];
			for (int i = 0; i < count; i++)
				data[i] = eeData[Math.floorMod(address + i, eeData.length)];
			System.out.println("Read EEPROM " + hex(address, 6) + ", " + count + " bytes");
			break;
		case 5:
			for (int i = 0; i < count && i < dataLength; i++)
				eeData[Math.floorMod(address + i, eeData.length)] = frame[5 + i];
			System.out.println("Write EEPROM " + hex(address, 6) + ", " + count + " bytes");
			break;
		case 6:
			data = new byte[count];
			for (int i = 0; i < count; i++)
				data[i] = config[Math.floorMod(address + i - CONFIG_ADDRESS, config.length)];
			System.out.println("Read configuration " + hex(address, 6) + ", " + count + " bytes");
			break;
		case 7:
			for (int i = 0; i < count && i < dataLength; i++)
				config[Math.floorMod(address + i - CONFIG_ADDRESS, config.length)] = frame[5 + i];
			System.out.println("Write configuration " + hex(address, 6) + ", " + count + " bytes");
			break;
		case 8:
			System.out.println("Reset: the device was reset and runs the bootloader again");
			return;
		default:
			System.out.println("Unknown command " + command + ": no answer");
			return;
		}
		answer(command, count, address, data);
	}

	private byte readProgram(int address) {
		if (address == DEVICE_ID_ADDRESS)
			return (byte) deviceIdWord;
		if (address == DEVICE_ID_ADDRESS + 1)
			return (byte) (deviceIdWord >> 8);
		if (address < program.length)
			return program[address];
		return (byte) 0xff;
	}

	private void answer(int command, int count, int address, byte[] data) {
		byte[] payload = new byte[5 + data.length];
		payload[0] = (byte) command;
		payload[1] = (byte) count;
		payload[2] = (byte) address;
		payload[3] = (byte) (address >> 8);
		payload[4] = (byte) (address >> 16);
		System.arraycopy(data, 0, payload, 5, data.length);
		int sum = 0;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		out.write(STX);
		out.write(STX);
		for (byte p : payload) {
			sum += p;
			escape(out, p & 0xff);
		}
		escape(out, -sum & 0xff);
		out.write(ETX);
		byte[] bytes = out.toByteArray();
		port.writeBytes(bytes, bytes.length);
	}

	private static void escape(java.io.ByteArrayOutputStream out, int b) {
		if (b == STX || b == ETX || b == DLE)
			out.write(DLE);
		out.write(b);
	}

	private static String hex(int value, int digits) {
		return String.format("%0" + digits + "X", value);
	}
}
