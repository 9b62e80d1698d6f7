// Replacement for javax.comm over jSerialComm: thrown when no port has the name asked for.
package javax.comm;

public class NoSuchPortException extends Exception {
	static final long serialVersionUID = 0L;

	public NoSuchPortException(String message) {
		super(message);
	}
}
