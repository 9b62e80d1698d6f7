import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.CommPortOwnershipListener;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;
import javax.swing.Timer;

public class SerialConnection implements SerialPortEventListener,
		CommPortOwnershipListener {
	
	/**
	 * Frame bytes. A packet on the wire is STX STX, data, then ETX. STX, ETX or DLE inside the
	 * data is preceded by DLE.
	 */
	public static final int MAX_BUFFER_LENGTH	= 256;
	public static final int STX		= 0x0f;
	public static final int ETX		= 0x04;
	public static final int DLE		= 0x05;
	
	private Bootloader 				parent;		// the owning Bootloader
	private BootloaderParameters 	parameters;		// a list of serial port parameters
	private Timer closeConnectionTimer;
	
	private OutputStream os;
	private InputStream is;
	// for containing the ports that will be found
	private CommPortIdentifier portId;
	
	// this is the object that contains the opened port
	private SerialPort sPort;
	
	private boolean open;
	private Log log;
	
	/**
	 * Framing state lives in fields, not locals, because one packet may arrive over several
	 * serialEvent calls.
	 */
	private int numStx;
	private boolean dleFlag;
	private int checksum;
	
	private byte receiveBuffer[];
	private int receiveBufferLength;
	
	// default constructor
	public SerialConnection(Bootloader parent, BootloaderParameters parameters, Log log) {
		this.parent = parent;
		this.parameters = parameters;
		this.log = log;
		
		open = false;
		
		receiveBuffer = new byte[MAX_BUFFER_LENGTH];
		receiveBufferLength = 0;
		checksum = 0;
		numStx = 0;
		dleFlag = false;
		
		ActionListener closeConnectionAction = new ActionListener(){
			public void actionPerformed (ActionEvent evt){

				closeConnection();
			}
		};
		
		// Delay of 1 ms, fired once. The close runs later on the Swing event thread instead of
		// inside the caller, such as a serial event callback.
		closeConnectionTimer = new Timer (1,closeConnectionAction);
		closeConnectionTimer.setRepeats(false);

	}
	
	// open a connection - this must be done first
	public void openConnection() 
	throws PortInUseException, SerialConnectionException{

		// the CommPortIdentifier will tell us if the port is in use
		try {
		portId = CommPortIdentifier.getPortIdentifier(parameters.getPortName());
		} catch (NoSuchPortException e){
			throw new SerialConnectionException(e.getMessage());
		}
		try {
			// try to open the port
			sPort = (SerialPort) portId.open(parent.getAppId(),1000);
		} catch (PortInUseException e){
			// if the port is already opened by me, we don't mind
			// otherwise, throw the exception to be handled later
			if (!e.currentOwner.equals(parent.getAppId()))
				throw e;
		}
		
		try {
			// Parameters are applied before the streams are taken. Any failure from here on closes
			// the port before rethrowing.
			setConnectionParameters();
		} catch (SerialConnectionException e){
			sPort.close();
			throw e;
		}
		
		// to send data, we need to use the output stream
		try {
			os = sPort.getOutputStream();
			
			// for input, use the input stream and listen for events instead (below)
			is = sPort.getInputStream();
		} catch (IOException e){
			sPort.close();
			throw new SerialConnectionException("Error opening I/O streams");
		}
		
		// we tell the port to send notifications to this object when events occur
		try {
			sPort.addEventListener(this);
		} catch (TooManyListenersException e){
			sPort.close();
			throw new SerialConnectionException("Too many listeners added");
		}
		sPort.notifyOnDataAvailable(true);
		try {
			// Reads block for at most 30 ms. If the driver cannot do this, the port is still used.
			sPort.enableReceiveTimeout(30);
		} catch (UnsupportedCommOperationException e){
			//try to keep going anyway...
		}
		// set up a listener in case another app tries to use this port
		portId.addPortOwnershipListener(this);
		
		// make a note that this connection is now open
		open = true;
		
		parent.openConnection();
	}
	
	public void scheduleCloseConnection() {
		closeConnectionTimer.start();
	}
	
	// update connection parameters - throws SerialConnectionException if a parameter
	// or the flow control is not supported
	public void setConnectionParameters() 
	throws SerialConnectionException{
		int oldBaudRate = sPort.getBaudRate();
		int oldDatabits = sPort.getDataBits();
		int oldStopbits = sPort.getStopBits();
		int oldParity   = sPort.getParity();
		
		// try to set the parameters
		try {
			sPort.setSerialPortParams(parameters.getBaudRate(),
									  parameters.getDatabits(),
									  parameters.getStopbits(),
									  parameters.getParity());
		} catch (UnsupportedCommOperationException e){
			parameters.setBaudRate(oldBaudRate);
			parameters.setDatabits(oldDatabits);
			parameters.setStopbits(oldStopbits);
			parameters.setParity(oldParity);
			throw new SerialConnectionException("Unsupported parameter");
		}
		
		// try to set the flow control
		try {
			sPort.setFlowControlMode(parameters.getFlowControlIn()
				| parameters.getFlowControlOut());
		} catch (UnsupportedCommOperationException e){
			throw new SerialConnectionException("Unsupported flow control");
		}
	}
	
	
	// disconnect the serial port
	public void closeConnection(){
		// if the port is not open, ignore
		if (!open) return;
		parent.closeConnection();
		// check that the port was opened successfully to avoid npointers
		if (sPort != null){
			try {
				os.close();
				is.close();
			} catch (IOException e){
				// don't care
				System.err.println(e);
			}
		
			sPort.close();
			portId.removePortOwnershipListener(this);
		}
		open = false;
	}


	/* sendBytes
	 * buffer - An ASCII String representing hex data to be sent.
	 * Behavior - Interprets contents of buffer as a hex string, and outputs the equivalent serial bytes.
	 */
	public void sendBytes(String buffer)
	{	
		// Writes nothing while closed. The bytes go out unescaped, two hex characters per byte. An
		// odd trailing character is a byte of its own, so "ABC" sends 0xAB then 0x0C.
		if (!open) {return;}
		int len;
		int hex;
		StringBuffer data;	
		
		len = buffer.length();
		data = new StringBuffer("00");
		
		// loop through bytes
		for (int i = 0; i < len; i+=2){
			data.setCharAt(0, buffer.charAt(i));
			if (i+1 != len){
				data.setCharAt(1, buffer.charAt(i+1));
			} else {
				data.delete(1, 2);
			}
			
			// convert to hex
			hex = Utils.asciiToHex(data);
			
			try {
				os.write(hex);
			} catch (IOException e){
				System.err.println("OutputStream write error: " + e);
			}
		}
		
	}
	
	public boolean isOpen() {
		return open;
	}
	
	/* serialEvent
	 * Incoming serial bytes are sent here from the underlying SerialPort object.
	 * Behavior - Works as an incoming stream processor and buffer. Once a full
	 * packet is received, calls on parent Bootloader object to process the packet.
	 * The checksum of each received packet is verified here as well.
	 */
	public void serialEvent(SerialPortEvent e){
		// create a buffer for incoming data and get a reference to the input stream
	    StringBuffer inputBuffer = new StringBuffer();
	    int newData = 0;
	    
	    // different actions to perform depending on specific event type
	    switch(e.getEventType()){
	    	// receiver buffer not empty
	    	case SerialPortEvent.DATA_AVAILABLE:
				// attempt to read a single byte
				
		    	// continue to read data until there's none left
		    	// cannot declare inside otherwise the scoping stays wrong
		    	while (newData != -1){
			    	// try to read single byte of data
			    	try {
			    		// Reads until the stream reports -1, so one event drains everything that
			    		// is currently buffered.
			    		newData = is.read();
					}	catch (IOException ex){
						System.err.println(ex);
						return;
					}
					if (newData == -1) {break;}			
				
					// detect STX, DLE and ETX
					if (newData == STX){
						// Log text is built only when logging is enabled.
						if (log.getSeverityLevel() != Log.NONE) {
							inputBuffer.append("<STX> ");
						}
					} else if (newData == ETX && dleFlag == false) {
						if (log.getSeverityLevel() != Log.NONE) {
							inputBuffer.append("<ETX>\n");
						}
					} else if (newData == DLE) {
						if (log.getSeverityLevel() != Log.NONE) {
							inputBuffer.append("<DLE> ");
						}
					} else {
						if (log.getSeverityLevel() != Log.NONE) {
							inputBuffer.append(Utils.hexToAscii(newData));
							inputBuffer.append(' ');
						}
					}
				
					

					///////////////////////////////////////////////////////////
					// Run the UART state machine
					///////////////////////////////////////////////////////////
						
					// If the DLE flag isn't set and we see a DLE, go directly to the next state
					if (newData == DLE && dleFlag == false) {
							dleFlag = true;
					// if the DLE flag isn't set and the number of STX flags is less than 2 (ie leading junk), do nothing
					} else if (dleFlag == false && newData != STX && numStx < 2) {
						numStx = 0;
						checksum = 0;
						receiveBufferLength = 0;
					// otherwise, check what state we're in and process accordingly
					} else {
						if (dleFlag == false && newData == STX) {
							// if we have less than two stx, up the count
							if (numStx < 2) {
								numStx++;
							// otherwise reset to have just seen one STX
							} else {
								// An unescaped STX inside a frame drops the packet so far. Only
								// one more STX lets a new frame begin.
								numStx = 1;
								checksum = 0;
								receiveBufferLength = 0;
							}
						} else if (dleFlag == false && newData == ETX) {
							// if calculated checksum not 0, bad checksum
							if (((~checksum + 1) & 0xff) != 0) {
								if (log.getSeverityLevel() != Log.NONE) {
									log.log(Log.DEBUG, inputBuffer.toString());
									inputBuffer.delete(0, inputBuffer.length());
								}
								log.log(Log.INFO, "Bad checksum (" + (((~checksum + 1) & 0xff)) + "): discard packet\n");
								// A bad packet asks the parent to resend. Nothing is passed on.
								parent.retryCommand();
							} else {
								if (log.getSeverityLevel() != Log.NONE) {
									log.log(Log.DEBUG, inputBuffer.toString());
									inputBuffer.delete(0, inputBuffer.length());
								}
								// The shared buffer is handed over, including the trailing
								// checksum byte. It is overwritten by the next packet.
								parent.processPacket(receiveBuffer);
							}
							numStx = 0;
							checksum = 0;
							receiveBufferLength = 0;
						} else {
							// escaped or ordinary data byte
							dleFlag = false;
							checksum += newData;
							// The byte after 256 stored bytes drops the packet. Later bytes are
							// ignored until a new STX STX.
							if (receiveBufferLength >= MAX_BUFFER_LENGTH) {
								log.log(Log.ERROR, "Reached maximum packet size: discarding packet\n");
								numStx = 0;
								checksum = 0;
								receiveBufferLength = 0;
							} else {
								receiveBuffer[receiveBufferLength++] = (byte) newData;
							}
						}
					}
		    	}			
		    	break;

			default:
				break;
	    	
	    }

		// print the buffer if logging is enabled
	    if ((log.getSeverityLevel() != Log.NONE) && (inputBuffer.length() != 0)) {
	    	log.log(Log.DEBUG, inputBuffer.toString());
	    }
	}
	
	public void sendData (int data) {
		try {
			// Escapes framing values so the receiver reads them as data.
			if (data == STX || data == ETX || data == DLE) {
				os.write(DLE);
			}
			os.write(data);
		} catch (IOException e){
			System.err.println("OutputStream write error: " + e);
		}
	}
	
	/**
	 * Writes without escaping, so STX, ETX and DLE go out as frame markers.
	 */
	public void sendRawByte (int data) {
		try {
			os.write(data);
		} catch (IOException e){
			System.err.println("OutputStream write error: " + e);
		}
	}
	
	// respond to attempts to seize the port
	public void ownershipChange(int type){
		// if the current owner is not me, ignore
		if (portId != null && !portId.getCurrentOwner().equals(parent.getAppId())){
			return;
		} else {
			// if we are offering the port, warn the user of who wants it
			if (type == CommPortOwnershipListener.PORT_OWNERSHIP_REQUESTED){
				new PortRequestedDialog(parent);
			}
		}
	}
}
