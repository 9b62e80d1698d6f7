import javax.swing.JTextArea;

/**
 * Log is a logging class used to output text to the bootloader log
 * screen.  It supports four levels of severity: none, error, info,
 * and debug represented by the constants NONE, ERROR, INFO, and DEBUG.
 *
 */
public class Log{

    /** Turns off all logging */
    public static final int NONE  = 0;

    /** Outputs only error messages */
    public static final int ERROR = 1;

    /** Outputs error and information messages */
    public static final int INFO  = 2;

    /** Outputs error, information, and debug messages */
    public static final int DEBUG = 3;

    private JTextArea logArea;
    private int severityLevel;

    /**
     * Constructor.
     *
     * @param ta The JTextArea to output the messages to
     */
    public Log(JTextArea ta) {
        logArea = ta;
        // Starts at DEBUG, so every message is shown until the level is lowered.
        severityLevel = DEBUG;
    }

    /**
     * This method sets the Log's severity level.
     *
     * @param i The new severity level (NONE, ERROR, INFO, or DEBUG)
     */
    public void setSeverityLevel(int i) { severityLevel = i; }

    /**
     * This method returns the Log's severity level.
     *
     * @return The severity level (NONE, ERROR, INFO, or DEBUG)
     */
    public int getSeverityLevel() { return severityLevel; }

    /**
     * This method outputs a message to the log's JTextArea.
     *
     * @param msgSeverity The severity of the message
     * @param msg The message
     */
    public void log(int msgSeverity,
                    String msg) {
        // A message shows when its severity is at or below the level, e.g. level INFO (2) shows
        // ERROR (1) and INFO (2) but not DEBUG (3). The text is appended as given, with no newline
        // added.
        if (msgSeverity <= severityLevel)
            logArea.append(msg);
    }
}
