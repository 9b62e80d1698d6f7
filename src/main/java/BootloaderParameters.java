/*
 * Holds each setting with a default until a setter replaces it. Numeric and boolean settings come
 * in pairs: a typed getter, and a String getter and setter used for storage. The String setters
 * parse leniently, and a missing or unparsable text keeps the current value. Serial framing is
 * held as javax.comm SerialPort constants, set either from a count or from the names "Odd",
 * "Even", "None", "RTS/CTS" and "Xon/Xoff". A five-entry recent-file list is kept in two parallel
 * arrays that setRecentProgram moves in step.
 */
import javax.comm.SerialPort;

/**
 * The program's settings. Bootloader stores them in bootloader.properties and reads them back
 * through the text setters, and SerialConnection takes the serial framing from them. No getter
 * returns null, because Properties refuses null values.
 */
public class BootloaderParameters {

	/**
	 * Sizes both recent arrays and bounds every loop in setRecentProgram, so the valid indexes for
	 * getRecentProgramDir and getRecentProgramName are 0 to 4.
	 */
	private static final int RECENT_PROGRAMS = 5;

	private int language = 0;					// 0 English, 1 French
	private String portName = "/dev/ttyS0";
	private int baudRate = 115200;
	private int timeoutDelay = 1000;			// milliseconds of the reply timer
	private int maxTimeouts = 3;				// tries of a command before the timeout alert
	private int maxPacketSize = 64;				// bytes asked for by each read command
	private int logLevel = Log.ERROR;			// 0 none, 1 error, 2 info, 3 debug
	private int bootMode = 1;					// 1 delayed, 2 user defined
	private boolean programAutoload = false;
	private boolean programReset = false;
	private boolean programConfig = false;
	private boolean programEeData = false;
	private boolean fileDialogUseSwing = true;
	private boolean pic18fxx2Ind = true;
	private String programDir = "";
	private String programName = "";

	/**
	 * Defaults are the javax.comm constants themselves, so the getters return values that
	 * SerialPort.setSerialPortParams and setFlowControlMode accept as they stand.
	 */
	private int databits = SerialPort.DATABITS_8;
	private int stopbits = SerialPort.STOPBITS_1;
	private int parity = SerialPort.PARITY_NONE;
	private int flowControlIn = SerialPort.FLOWCONTROL_NONE;
	private int flowControlOut = SerialPort.FLOWCONTROL_NONE;

	// Slot 0 is the most recent file; an empty slot holds null.
	private String[] recentProgramDir = new String[RECENT_PROGRAMS];
	/**
	 * Slot i of recentProgramDir and slot i of recentProgramName form one entry; every write
	 * touches both arrays at the same index.
	 */
	private String[] recentProgramName = new String[RECENT_PROGRAMS];

	// A missing or malformed text keeps the current value.
	private static int toInt(String text, int value) {
		// A null text throws NullPointerException at trim() and caught RuntimeException covers it
		// together with NumberFormatException, e.g. toInt(" 57600 ", 115200) gives 57600 while
		// toInt("fast", 115200) or toInt(null, 115200) gives 115200.
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return value;
		}
	}

	/**
	 * Only null keeps the old value; any other text is parsed, so "TRUE" gives true but "yes" or
	 * "1" gives false rather than keeping the current setting.
	 */
	private static boolean toBoolean(String text, boolean value) {
		return text == null ? value : Boolean.parseBoolean(text.trim());
	}

	public int getLanguage() { return language; }
	public String getLanguageString() { return Integer.toString(language); }
	/**
	 * Same value as setLanguage(int), but lenient: unparsable text leaves the language unchanged.
	 */
	public void setLanguage(String text) { language = toInt(text, language); }
	public void setLanguage(int language) { this.language = language; }

	public String getPortName() { return portName; }
	/**
	 * Null is ignored so getPortName stays non-null; an empty name is accepted as is.
	 */
	public void setPortName(String portName) { if (portName != null) this.portName = portName; }

	public int getBaudRate() { return baudRate; }
	public String getBaudRateString() { return Integer.toString(baudRate); }
	public void setBaudRate(String text) { baudRate = toInt(text, baudRate); }
	public void setBaudRate(int baudRate) { this.baudRate = baudRate; }

	public int getTimeoutDelay() { return timeoutDelay; }
	public String getTimeoutDelayString() { return Integer.toString(timeoutDelay); }
	/**
	 * No range check: "0" or a negative number is stored exactly as parsed.
	 */
	public void setTimeoutDelay(String text) { timeoutDelay = toInt(text, timeoutDelay); }

	public int getMaxTimeouts() { return maxTimeouts; }
	public String getMaxTimeoutsString() { return Integer.toString(maxTimeouts); }
	public void setMaxTimeouts(String text) { maxTimeouts = toInt(text, maxTimeouts); }

	public int getMaxPacketSize() { return maxPacketSize; }
	public String getMaxPacketSizeString() { return Integer.toString(maxPacketSize); }
	/**
	 * Stored without a range check; this is the byte count each read command requests.
	 */
	public void setMaxPacketSize(String text) { maxPacketSize = toInt(text, maxPacketSize); }

	public int getLogLevel() { return logLevel; }
	public String getLogLevelString() { return Integer.toString(logLevel); }
	public void setLogLevel(String text) { logLevel = toInt(text, logLevel); }

	public int getBootMode() { return bootMode; }
	public String getBootModeString() { return Integer.toString(bootMode); }
	public void setBootMode(String text) { bootMode = toInt(text, bootMode); }
	public void setBootMode(int bootMode) { this.bootMode = bootMode; }

	public boolean getProgramAutoload() { return programAutoload; }
	public String getProgramAutoloadString() { return Boolean.toString(programAutoload); }
	public void setProgramAutoload(String text) { programAutoload = toBoolean(text, programAutoload); }

	public boolean getProgramReset() { return programReset; }
	public String getProgramResetString() { return Boolean.toString(programReset); }
	public void setProgramReset(String text) { programReset = toBoolean(text, programReset); }

	public boolean getProgramConfig() { return programConfig; }
	public String getProgramConfigString() { return Boolean.toString(programConfig); }
	public void setProgramConfig(String text) { programConfig = toBoolean(text, programConfig); }

	public boolean getProgramEeData() { return programEeData; }
	public String getProgramEeDataString() { return Boolean.toString(programEeData); }
	public void setProgramEeData(String text) { programEeData = toBoolean(text, programEeData); }

	public boolean getFileDialogUseSwing() { return fileDialogUseSwing; }
	public String getFileDialogUseSwingString() { return Boolean.toString(fileDialogUseSwing); }
	public void setFileDialogUseSwing(String text) { fileDialogUseSwing = toBoolean(text, fileDialogUseSwing); }

	public boolean getPic18fxx2Ind() { return pic18fxx2Ind; }
	public String getPic18fxx2IndString() { return Boolean.toString(pic18fxx2Ind); }
	public void setPic18fxx2Ind(String text) { pic18fxx2Ind = toBoolean(text, pic18fxx2Ind); }
	public void setPic18fxx2Ind(boolean pic18fxx2Ind) { this.pic18fxx2Ind = pic18fxx2Ind; }

	public String getProgramDir() { return programDir; }
	public void setProgramDir(String programDir) { if (programDir != null) this.programDir = programDir; }

	public String getProgramName() { return programName; }
	public void setProgramName(String programName) { if (programName != null) this.programName = programName; }

	// Serial framing. javax.comm numbers data bits and stop bits by their count, so "8" and "1"
	// parse to DATABITS_8 and STOPBITS_1.
	public int getDatabits() { return databits; }
	/**
	 * The parsed number is stored whether or not it matches a DATABITS constant, so "9" is kept as
	 * 9.
	 */
	public void setDatabits(String text) { databits = toInt(text, databits); }
	public void setDatabits(int databits) { this.databits = databits; }

	public int getStopbits() { return stopbits; }
	public void setStopbits(String text) { stopbits = toInt(text, stopbits); }
	public void setStopbits(int stopbits) { this.stopbits = stopbits; }

	public int getParity() { return parity; }
	/**
	 * Matching is exact and case-sensitive; "odd", null or any other text leaves parity unchanged.
	 */
	public void setParity(String text) {
		if ("Odd".equals(text))
			parity = SerialPort.PARITY_ODD;
		else if ("Even".equals(text))
			parity = SerialPort.PARITY_EVEN;
		else if ("None".equals(text))
			parity = SerialPort.PARITY_NONE;
	}
	public void setParity(int parity) { this.parity = parity; }

	public int getFlowControlIn() { return flowControlIn; }
	/**
	 * Inbound and outbound flow control use different constants for the same name, so "RTS/CTS"
	 * gives FLOWCONTROL_RTSCTS_IN here and FLOWCONTROL_RTSCTS_OUT in setFlowControlOut.
	 */
	public void setFlowControlIn(String text) {
		if ("RTS/CTS".equals(text))
			flowControlIn = SerialPort.FLOWCONTROL_RTSCTS_IN;
		else if ("Xon/Xoff".equals(text))
			flowControlIn = SerialPort.FLOWCONTROL_XONXOFF_IN;
		else if ("None".equals(text))
			flowControlIn = SerialPort.FLOWCONTROL_NONE;
	}

	public int getFlowControlOut() { return flowControlOut; }
	public void setFlowControlOut(String text) {
		if ("RTS/CTS".equals(text))
			flowControlOut = SerialPort.FLOWCONTROL_RTSCTS_OUT;
		else if ("Xon/Xoff".equals(text))
			flowControlOut = SerialPort.FLOWCONTROL_XONXOFF_OUT;
		else if ("None".equals(text))
			flowControlOut = SerialPort.FLOWCONTROL_NONE;
	}

	/**
	 * Puts the file in slot 0 and moves the others down one slot, dropping the oldest past five.
	 * A file already in the list moves up to slot 0 instead of appearing twice.
	 */
	public void setRecentProgram(String dir, String name) {
		// Starting at the last slot means a file not yet listed shifts every entry down and
		// overwrites slot 4.
		int last = RECENT_PROGRAMS - 1;
		for (int i = 0; i < RECENT_PROGRAMS; i++) {
			// An entry matches only when the names are equal and the folders are equal, a null
			// folder matching only a null folder; a null name never matches, so it is always
			// inserted as new.
			if (name != null && name.equals(recentProgramName[i])
					&& (dir == null ? recentProgramDir[i] == null : dir.equals(recentProgramDir[i]))) {
				// Shifting only down to the match overwrites the old copy: with [A,B,C,D,E] and C
				// found at 2, slots 1 and 0 move to 2 and 1, giving [C,A,B,D,E]; a new F gives
				// [F,A,B,C,D].
				last = i;
				break;
			}
		}
		// Copying from the top down reads each slot before it is overwritten.
		for (int i = last; i > 0; i--) {
			recentProgramDir[i] = recentProgramDir[i - 1];
			recentProgramName[i] = recentProgramName[i - 1];
		}
		recentProgramDir[0] = dir;
		recentProgramName[0] = name;
	}

	/**
	 * Slots not yet filled return null, and an index outside 0 to 4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getRecentProgramDir(int i) { return recentProgramDir[i]; }
	public String getRecentProgramName(int i) { return recentProgramName[i]; }
}
