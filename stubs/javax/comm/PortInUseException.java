// Replacement for javax.comm over jSerialComm: thrown when a port is owned by another
// application or cannot be opened.
package javax.comm;

public class PortInUseException extends Exception {
	static final long serialVersionUID = 0L;

	/** The name of the application that owns the port. */
	public String currentOwner;

	public PortInUseException(String message, String currentOwner) {
		super(message);
		this.currentOwner = currentOwner;
	}
}
