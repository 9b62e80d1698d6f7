// Replacement for javax.comm over jSerialComm: the event handed to a SerialPortEventListener.
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {
	static final long serialVersionUID = 0L;

	public static final int DATA_AVAILABLE = 1;

	private int eventType;

	public SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
