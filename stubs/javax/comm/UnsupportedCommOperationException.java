// Replacement for javax.comm over jSerialComm: thrown when the device refuses a setting.
package javax.comm;

public class UnsupportedCommOperationException extends Exception {
	static final long serialVersionUID = 0L;

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
