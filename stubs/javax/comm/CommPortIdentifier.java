// Replacement for javax.comm over jSerialComm: names the serial ports that jSerialComm lists and
// keeps who owns each one.
package javax.comm;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	// One identifier per name for the life of the JVM, so ownership and listeners are shared.
	private static final Map<String, CommPortIdentifier> identifiers = new HashMap<String, CommPortIdentifier>();

	private String name;
	private String owner;
	private SerialPort port;
	private List<CommPortOwnershipListener> listeners = new ArrayList<CommPortOwnershipListener>();

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	/** The ports jSerialComm lists now, each named by its device path. */
	public static Enumeration getPortIdentifiers() {
		Vector<CommPortIdentifier> ports = new Vector<CommPortIdentifier>();
		for (com.fazecast.jSerialComm.SerialPort p : com.fazecast.jSerialComm.SerialPort.getCommPorts()) {
			ports.add(identifier(p.getSystemPortPath()));
		}
		return ports.elements();
	}

	public static CommPortIdentifier getPortIdentifier(String name) throws NoSuchPortException {
		for (Enumeration e = getPortIdentifiers(); e.hasMoreElements();) {
			CommPortIdentifier id = (CommPortIdentifier) e.nextElement();
			if (id.getName().equals(name))
				return id;
		}
		throw new NoSuchPortException("No such port: " + name);
	}

	private static synchronized CommPortIdentifier identifier(String name) {
		CommPortIdentifier id = identifiers.get(name);
		if (id == null) {
			id = new CommPortIdentifier(name);
			identifiers.put(name, id);
		}
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public synchronized String getCurrentOwner() {
		return owner;
	}

	/**
	 * Opens the port for appName. An owned port first tells its owner's listeners that it is
	 * requested, then waits up to timeout milliseconds for the owner to close it.
	 */
	public SerialPort open(String appName, int timeout) throws PortInUseException {
		if (getCurrentOwner() != null) {
			List<CommPortOwnershipListener> toTell;
			synchronized (this) {
				toTell = new ArrayList<CommPortOwnershipListener>(listeners);
			}
			for (CommPortOwnershipListener l : toTell) {
				l.ownershipChange(CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED);
			}
		}
		synchronized (this) {
			long end = System.currentTimeMillis() + timeout;
			while (owner != null && System.currentTimeMillis() < end) {
				try {
					wait(Math.max(1, end - System.currentTimeMillis()));
				} catch (InterruptedException e) {
					break;
				}
			}
			if (owner != null)
				throw new PortInUseException("Port " + name + " is owned by " + owner, owner);
			com.fazecast.jSerialComm.SerialPort device = com.fazecast.jSerialComm.SerialPort.getCommPort(name);
			if (!device.openPort())
				throw new PortInUseException("Port " + name + " cannot be opened (error "
						+ device.getLastErrorCode() + ")", "unknown application");
			owner = appName;
			port = new SerialPort(this, device);
			return port;
		}
	}

	/** Called by SerialPort.close(): frees the port for the next owner. */
	synchronized void release(SerialPort closed) {
		if (port == closed) {
			port = null;
			owner = null;
			notifyAll();
		}
	}

	public synchronized void addPortOwnershipListener(CommPortOwnershipListener l) {
		listeners.add(l);
	}

	public synchronized void removePortOwnershipListener(CommPortOwnershipListener l) {
		listeners.remove(l);
	}
}
