// Replacement for javax.comm over jSerialComm: told when another application asks for an owned
// port.
package javax.comm;

import java.util.EventListener;

public interface CommPortOwnershipListener extends EventListener {
	int PORT_OWNERSHIP_REQUESTED = 3;

	void ownershipChange(int type);
}
