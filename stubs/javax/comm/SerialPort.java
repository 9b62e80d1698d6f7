// Replacement for javax.comm over jSerialComm: an open serial port. The settings, the streams
// and the data-available events are handed on to a jSerialComm port.
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

public class SerialPort {
	public static final int DATABITS_8 = 8;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	// javax.comm's stop-bit and flow-control values beside jSerialComm's, index for index
	private static final int[] STOPBITS = { STOPBITS_1, STOPBITS_2, STOPBITS_1_5 };
	private static final int[] DEVICE_STOPBITS = { com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT,
			com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS, com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS };
	private static final int[] FLOWCONTROL = { FLOWCONTROL_RTSCTS_IN, FLOWCONTROL_RTSCTS_OUT,
			FLOWCONTROL_XONXOFF_IN, FLOWCONTROL_XONXOFF_OUT };
	private static final int[] DEVICE_FLOWCONTROL = { com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED,
			com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED,
			com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED,
			com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED };

	private static final int LAST_BYTES_MS = 200;

	// The time of the last byte written on any port.
	private static volatile long lastWrite;

	static {
		// jSerialComm closes the open ports when the JVM ends, after its shutdown hooks have run,
		// so a System.exit right after a write gives the last bytes the same time as close().
		com.fazecast.jSerialComm.SerialPort.addShutdownHook(new Thread(SerialPort::waitForLastBytes));
	}

	private CommPortIdentifier identifier;
	private com.fazecast.jSerialComm.SerialPort device;
	private SerialPortEventListener listener;
	private volatile boolean notifyOnData;
	private volatile boolean open = true;

	SerialPort(CommPortIdentifier identifier, com.fazecast.jSerialComm.SerialPort device) {
		this.identifier = identifier;
		this.device = device;
		device.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
		// A closed serial port receives nothing; a pseudo-terminal keeps what reached it meanwhile.
		device.flushIOBuffers();
	}

	public int getBaudRate() {
		return device.getBaudRate();
	}

	public int getDataBits() {
		return device.getNumDataBits();
	}

	public int getStopBits() {
		return map(device.getNumStopBits(), DEVICE_STOPBITS, STOPBITS);
	}

	public int getParity() {
		// jSerialComm numbers parity as javax.comm does
		return device.getParity();
	}

	public void setSerialPortParams(int baudRate, int dataBits, int stopBits, int parity)
			throws UnsupportedCommOperationException {
		if (!device.setComPortParameters(baudRate, dataBits, map(stopBits, STOPBITS, DEVICE_STOPBITS), parity))
			throw new UnsupportedCommOperationException("Unsupported parameters " + baudRate + " "
					+ dataBits + " " + stopBits + " " + parity);
	}

	public void setFlowControlMode(int flowcontrol) throws UnsupportedCommOperationException {
		int settings = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		for (int i = 0; i < FLOWCONTROL.length; i++) {
			if ((flowcontrol & FLOWCONTROL[i]) != 0)
				settings |= DEVICE_FLOWCONTROL[i];
		}
		if (!device.setFlowControl(settings))
			throw new UnsupportedCommOperationException("Unsupported flow control " + flowcontrol);
	}

	private static int map(int value, int[] from, int[] to) {
		for (int i = 0; i < from.length; i++) {
			if (from[i] == value)
				return to[i];
		}
		return value;
	}

	/** read() waits for a byte until the receive timeout has passed, then returns -1. */
	public InputStream getInputStream() throws IOException {
		return new InputStream() {
			public int read() {
				byte[] b = new byte[1];
				return device.readBytes(b, 1) == 1 ? b[0] & 0xff : -1;
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		return new OutputStream() {
			public void write(int b) throws IOException {
				if (device.writeBytes(new byte[] { (byte) b }, 1) != 1)
					throw new IOException("Write to " + identifier.getName() + " failed");
				lastWrite = System.currentTimeMillis();
			}
		};
	}

	/**
	 * Events are delivered on a thread of this class, not one of jSerialComm's, so a listener may
	 * call System.exit without a shutdown hook waiting for it. As in javax.comm, the thread keeps
	 * the program alive until the port is closed.
	 */
	public void addEventListener(SerialPortEventListener listener) throws TooManyListenersException {
		if (this.listener != null)
			throw new TooManyListenersException();
		this.listener = listener;
		Thread events = new Thread("serial events " + identifier.getName()) {
			public void run() {
				while (open) {
					if (notifyOnData && device.bytesAvailable() > 0) {
						SerialPort.this.listener.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE));
					} else {
						try {
							Thread.sleep(2);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		events.start();
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyOnData = enable;
	}

	public void enableReceiveTimeout(int time) throws UnsupportedCommOperationException {
		if (!device.setComPortTimeouts(com.fazecast.jSerialComm.SerialPort.TIMEOUT_READ_SEMI_BLOCKING
				| com.fazecast.jSerialComm.SerialPort.TIMEOUT_WRITE_BLOCKING, time, 0))
			throw new UnsupportedCommOperationException("Receive timeout not supported");
	}

	/**
	 * jSerialComm discards, on closing, output that the other end has not taken yet. A
	 * pseudo-terminal's other end can take a while after the port was opened, so the last bytes
	 * written get that while before the port closes.
	 */
	public void close() {
		open = false;
		waitForLastBytes();
		device.closePort();
		identifier.release(this);
	}

	private static void waitForLastBytes() {
		long wait = lastWrite + LAST_BYTES_MS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
