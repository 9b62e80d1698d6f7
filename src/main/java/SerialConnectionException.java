/**
 * Checked exception that SerialConnection throws, with a short message, when opening or
 * configuring the serial port fails.
 */
public class SerialConnectionException extends Exception {

	static final long serialVersionUID = 0;
	
	public SerialConnectionException(String errorText){
		super(errorText);
	}
	
	public SerialConnectionException() {super();}
}
