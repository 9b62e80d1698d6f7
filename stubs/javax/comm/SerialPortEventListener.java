// Replacement for javax.comm over jSerialComm: receives the events of a SerialPort.
package javax.comm;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	void serialEvent(SerialPortEvent e);
}
