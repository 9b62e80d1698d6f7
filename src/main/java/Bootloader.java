/*
 * Runs a Swing window, or when a hex file is named on the command line works without showing the
 * window, to load and save Intel HEX images and drive a PIC 18F serial bootloader that reads,
 * verifies, erases, writes and runs the device. Images pass through loadFile into three byte
 * buffers (codeSpace, eeData, config), whose bounds come from the current PicDevice, and
 * refreshMemory renders them as a hex dump. Each device operation is a transaction: a *Transaction
 * method sets currentTransaction and calls connect, which sends the version request. Every reply
 * is then handled by processPacket, which records or checks the data and calls the matching *Next
 * method for the next packet, until terminateCommand clears the state and schedules the port to
 * close. sendCommand keeps an escaped copy of each packet, so the single-shot retryTimer can
 * replay it through retryCommand until maxTimeouts is reached, while settings live in a
 * BootloaderParameters object read from and written to bootloader.properties.
 */
import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * Serves as its own listener: every menu item and the Send button report to actionPerformed, and
 * the device Choice reports to itemStateChanged. processPacket is where each received packet is
 * handled.
 */
public class Bootloader extends JFrame implements ActionListener, ItemListener
{

    static final long serialVersionUID = 0L;
    static final String PRODUCT_NAME = "Jolt PIC 18F Bootloader";
    /**
     * Window size in pixels, also used to centre the window: on a 1920x1080 screen the top-left
     * corner goes to 960 - 205 = 755 and 540 - 235 = 305.
     */
    private static final int HEIGHT = 470;
    private static final int WIDTH = 410;

    /**
     * Intel HEX record types handled by the loaders and the writer: 0 carries data, 1 ends the
     * file, and 4 sets the upper 16 address bits for the records that follow.
     */
    private final int CODE_DATA     =  0;
    private final int CODE_EOF      =  1;
    private final int CODE_ADDR_HI  =  4;
    /**
     * Upper-address values that loadHexFile routes to the config and EEPROM buffers instead of
     * program memory. saveHexFile writes ADDR_HI_EE_DATA ahead of EEPROM records but takes the
     * config upper address from device.loConfigMem.
     */
    private final int ADDR_HI_CONFIG   =  0x30;
    private final int ADDR_HI_EE_DATA  =  0xf0;
    /**
     * Largest number of data bytes saveHexFile puts in one program or EEPROM record; the last
     * record of a range carries the remainder.
     */
    private final int DATA_COUNT = 16;

    /**
     * Reasons handed to terminateCommand and commandTerminated. Only port-open failure, busy port
     * and timeout produce a message there; in command-line mode every reason except SUCCESS ends
     * the process with EXIT_ERROR.
     */
    public static final int COMMAND_TERM_REASON_SUCCESS              = 0;
    public static final int COMMAND_TERM_REASON_PORT_OPEN_FAILURE    = 1;
    public static final int COMMAND_TERM_REASON_PORT_BUSY            = 2;
    public static final int COMMAND_TERM_REASON_RESOURCE_NOT_AVAILABLE    = 3;
    public static final int COMMAND_TERM_REASON_TIMEOUT              = 4;
    public static final int COMMAND_TERM_REASON_USER                 = 5;
    public static final int COMMAND_TERM_REASON_VERIFY_FAILURE       = 6;
    public static final int COMMAND_TERM_REASON_UNEXPECTED_MESSAGE   = 7;


    /**
     * Byte positions inside a received packet: command code, data length, the address as low, high
     * and upper bytes, then the data. sendCommand writes the same order after its two STX bytes.
     */
    private final int COMMAND = 0x0000;
    private final int DATALEN = 0x0001;
    private final int ADDRL = 0x0002;
    private final int ADDRH = 0x0003;
    private final int ADDRU = 0x0004;
    private final int DATA = 0x0005;
    /**
     * A version reply carries the version in the two positions that otherwise hold the low and
     * high address bytes, so recordFirmwareVersion reads indexes 2 and 3.
     */
    private final int VERSIONL = 0x0002;
    private final int VERSIONH = 0x0003;

    /**
     * Command codes sent as the first packet byte and matched against byte 0 of each reply.
     * CommandNull in currentCommand means no reply is awaited, and in currentTransaction that no
     * operation is running.
     */
    private final int CommandNull = -1;
    private final int CommandReadVersion = 0;
    private final int CommandReadProgramMemory = 1;
    private final int CommandWriteProgramMemory = 2;
    private final int CommandEraseProgramMemory = 3;
    private final int CommandReadEeData = 4;
    private final int CommandWriteEeData = 5;
    private final int CommandReadConfig = 6;
    private final int CommandWriteConfig = 7;
    private final int CommandReset = 8;

    /**
     * Process exit statuses used by shutdown, by the language switch and for the command-line
     * result in terminateCommand.
     */
    private final int EXIT_NORMAL = 0;
    private final int EXIT_ERROR = 1;

    private JMenuBar mb;
    private JMenu fileMenu;
    private JMenu editMenu;
    private JMenu commandMenu;
    private JMenu settingsMenu;
    private JMenu helpMenu;

    private JMenuItem loadItem;
    private JMenuItem saveItem;
    private JMenuItem saveAsItem;

    private JMenuItem exitItem;

    private JMenuItem configItem;
    private JMenuItem eeDataItem;

    private JMenuItem readItem;
    private JMenuItem programItem;
    private JMenuItem writeConfigItem;
    private JMenuItem writeDataItem;
    private JMenuItem verifyItem;
    private JMenuItem runItem;

    private JMenu bootModeMenu;
    private JRadioButtonMenuItem delayedItem;
    private JRadioButtonMenuItem userDefinedItem;

    private JCheckBoxMenuItem programAutoloadItem;
    private JCheckBoxMenuItem programResetItem;
    private JCheckBoxMenuItem programConfigItem;
    private JCheckBoxMenuItem programEeDataItem;

    private JMenu languageMenu;
    private JRadioButtonMenuItem englishItem;
    private JRadioButtonMenuItem frenchItem;

    private JMenu logMenu;
    private JRadioButtonMenuItem debugItem;
    private JRadioButtonMenuItem infoItem;
    private JRadioButtonMenuItem errorItem;
    private JRadioButtonMenuItem noneItem;

    private JMenuItem helpItem;
    private JMenuItem aboutItem;

    private JLabel firmwareVersionHeader;
    private JTextField firmwareVersionField;
    private JLabel deviceIdHeader;
    private Choice deviceIdChoice;
    private JPanel devicePanel;

    private JButton sendButton;
    private JTextField sendLine;
    private JPanel messagePanel;

    private JScrollPane memoryAreaScrollPane;
    private JScrollBar verticalScrollBar;
    private JTextArea memoryArea;
    private JTextArea messageAreaIn;
    private ConfigurationPanel configurationPanel;

    /**
     * Shared settings read by the menus, the port panel and the serial connection; each change
     * made through the menus is written back through saveParameters.
     */
    private BootloaderParameters parameters;
    private SerialConnection connection;
    private Log log;
    /**
     * A file name given on the command line. When it is non-null the window is never shown, and
     * the program is loaded and written at once.
     */
    private String cliFilename;
    private boolean cliVerbose = false;
    /**
     * Stays null in command-line mode, and each progress helper returns early in that case.
     */
    private ProgressDialog progressDialog;
    /**
     * Progress value at which the last dot was printed. reportProgress prints a new dot only once
     * progress has risen by at least 10 since then.
     */
    private int lastProgress = 0;

    /**
     * Single-shot timer that scrolls the memory dump back to the top after a refresh.
     */
    private Timer refreshTimer;

    /**
     * Properties read at start-up; stays null when no properties file was found.
     */
    private Properties props = null;
    /**
     * Cursor saved before each device command starts and put back by commandTerminated.
     */
    private Cursor previousCursor;
    private PicDeviceTable deviceTable = null;

    /**
     * Firmware version as the high byte shifted left by 8 and OR-ed with the low byte, set from
     * the version reply.
     */
    private int firmwareVersion;
    private int deviceId;
    /**
     * Layout of the selected part. Buffer indexes and loop bounds below come from its lo/hi
     * fields, and it is replaced when the device ID is read or the device Choice changes.
     */
    private PicDevice device;
    /**
     * Start-up time in milliseconds, used only to build getAppId.
     */
    private long id;
    /**
     * Bytes of program memory sent in each write packet by programDevice and programDeviceNext.
     */
    private final int WRITE_DATA_SIZE = 16;

    /* transaction parameters */
    private Timer retryTimer;
    /**
     * Copy of the last packet as sent, escapes included, so retryCommand can resend it byte for
     * byte; lastCommandSentLength is its used length.
     */
    private byte[] lastCommandSent;
    private int lastCommandSentLength;
    /**
     * currentTransaction names the operation the user started and decides where resumeTransaction
     * goes once the device is identified; currentCommand names the packet whose reply is awaited.
     */
    private int currentTransaction;
    private int currentCommand;
    /**
     * Address of the packet in flight. The *Next methods advance it, and processPacket compares it
     * with DEVICE_ID_BASE_ADDRESS to tell the device-ID reply apart from memory reads.
     */
    private int currentOffset;
    private int numProgramBlock;
    /**
     * Highest address that a read, verify, erase or write walks to; those loops stop once
     * currentOffset passes it.
     */
    private int lastWriteOffset;

    /**
     * timeout counts resends of the current packet and is reset to 0 by sendCommand; maxTimeouts
     * is the count at which retryCommand gives up.
     */
    private int timeout;
    private int maxTimeouts;
    /**
     * Progress values. lastPercent keeps reportProgress from being called again for an unchanged
     * value.
     */
    private int percent;
    private int lastPercent;
    /**
     * verifyInd makes reads compare instead of store, while eeDataInd and configInd mark
     * stand-alone writes and startupDelay the start-up delay write. terminateCommand clears all
     * four.
     */
    private boolean verifyInd;
    private boolean eeDataInd;
    private boolean configInd;
    private boolean startupDelay;


    /**
     * Image buffers. codeSpace is indexed by absolute program address, while eeData and config are
     * indexed by offset from device.loEeData and device.loConfigMem. Blank bytes hold 0xff, which
     * the blank checks compare as -1.
     */
    byte[] codeSpace;
    byte[] eeData;
    byte[] config;
    /**
     * The two device-ID bytes as received, shown under Device ID by refreshMemory; both are 0
     * until an ID has been read.
     */
    private int[] deviceIdRaw = new int[2];

    /**
     * Entry point. Any argument list that does not start with -h or -help goes to the constructor,
     * whose parseArguments also accepts -v for verbose command-line output.
     */
    public static void main(String[] args)
    {
        if (args.length > 0 && (args[0].equals("-h") || args[0].equals("-help")))
        {
            System.out.println("usage: java -cp Bootloader.jar Bootloader [-r] [-s] [-b<baudrate>] [firmware.hex]");
            System.out.println("Options:");
            System.out.println("    -r  reset PIC after program");
            System.out.println("    -s  stay in boot after program");
            System.out.println("    -b  set baud rate [4800 | 9600 | 19200 | 38400 | 57600 | 115200]\n");
            System.exit(1);
        }

        // The look and feel is set before the first Swing component is created, so every component
        // picks it up.
        setLookAndFeel();
        new Bootloader(args).repaint();
    }

    /**
     * Switches to the platform look and feel. If that fails, it prints the exception and keeps the
     * default.
     */
    private static void setLookAndFeel()
    {
        String systemLookAndFeelClassName = UIManager.getSystemLookAndFeelClassName();
        try
        {
            UIManager.setLookAndFeel(systemLookAndFeelClassName);


        }
        catch (Exception e)
        {
            System.out.println("Exception " + e + ": Could not set system look and feel.");
        }
    }

    /**
     * Builds the whole window and its state. The order matters: settings are loaded before
     * arguments so command-line options override the file, the language is set before any label is
     * read, and the device, buffers and timers exist before the first memory refresh.
     */
    public Bootloader(String[] args)
    {
        super(PRODUCT_NAME);
        id = System.currentTimeMillis();
        // Attempt to read properties.
        parameters = new BootloaderParameters();
        // When no properties file exists, loadParameters writes one holding the current defaults.
        loadParameters();

        // parse commands
        parseArguments(args);

        // Set java internationalization settings
        BootloaderResourceBundle.setLanguage(parameters.getLanguage());

        // The device table has to be loaded before recordDeviceId or itemStateChanged can look up
        // an ID.
        loadDeviceTable();
        messageAreaIn = new JTextArea();
        // The log writes into messageAreaIn, so the text area is created first. Its pane joins the
        // window only when the log level is not NONE.
        log = new Log(messageAreaIn);
        log.setSeverityLevel(parameters.getLogLevel());

        // initContext reads the retry delay from parameters and installs the default device that
        // eraseMemory and refreshMemory use further down.
        initContext();

        Container contentPane = getContentPane();
        addWindowListener(new CloseHandler(this));

        mb = new JMenuBar();

        // File menu
        fileMenu = new JMenu(BootloaderResourceBundle.getString("FILE_TEXT"));
        fileMenu.setMnemonic(KeyEvent.VK_F);

        // Menu labels double as action commands: actionPerformed compares the event text against
        // these same resource strings, so a label and its test must change together.
        loadItem = new JMenuItem(BootloaderResourceBundle.getString("OPEN_HEX_FILE_TEXT")+"...", KeyEvent.VK_O);
        loadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, ActionEvent.CTRL_MASK));
        loadItem.addActionListener(this);
        fileMenu.add(loadItem);

        saveItem = new JMenuItem(BootloaderResourceBundle.getString("SAVE_HEX_FILE_TEXT"));
        // Language 0 is English and 1 is French, as the language menu shows. Several items get
        // mnemonics or accelerators only in English, and some get different keys in French.
        if (parameters.getLanguage() == 0)
        {
            saveItem.setMnemonic(KeyEvent.VK_S);
            saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, ActionEvent.CTRL_MASK));
        }
        saveItem.addActionListener(this);
        fileMenu.add(saveItem);

        saveAsItem = new JMenuItem(BootloaderResourceBundle.getString("SAVE_HEX_FILE_AS_TEXT")+"...");
        if (parameters.getLanguage() == 0)
        {
            saveAsItem.setMnemonic(KeyEvent.VK_A);
        }
        saveAsItem.addActionListener(this);
        fileMenu.add(saveAsItem);

        fileMenu.addSeparator();
        exitItem = new JMenuItem(BootloaderResourceBundle.getString("EXIT_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            exitItem.setMnemonic(KeyEvent.VK_X);
        }
        else
        {
            if (parameters.getLanguage() == 1)
            {
                exitItem.setMnemonic(KeyEvent.VK_Q);
            }
        }
        exitItem.addActionListener(this);
        fileMenu.add(exitItem);
        // Adds the recent-file entries between the save items and Exit; the same method rebuilds
        // them after each successful open.
        addRecentFileMenu();
        mb.add(fileMenu);

        //Edit menu
        editMenu = new JMenu(BootloaderResourceBundle.getString("EDIT_TEXT"));
        editMenu.setMnemonic(KeyEvent.VK_E);

        configItem = new JMenuItem(BootloaderResourceBundle.getString("CONFIG_TEXT"), KeyEvent.VK_C);
        configItem.addActionListener(this);
        editMenu.add(configItem);

        eeDataItem = new JMenuItem(BootloaderResourceBundle.getString("EEPROM_DATA_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            eeDataItem.setMnemonic(KeyEvent.VK_E);
        }
        else
        {
            if (parameters.getLanguage() == 1)
            {
                eeDataItem.setMnemonic(KeyEvent.VK_D);
            }
        }
        eeDataItem.addActionListener(this);
        editMenu.add(eeDataItem);
        mb.add(editMenu);

        // Command menu
        commandMenu = new JMenu(BootloaderResourceBundle.getString("COMMAND_TEXT"));
        commandMenu.setMnemonic(KeyEvent.VK_C);

        readItem = new JMenuItem(BootloaderResourceBundle.getString("READ_ALL_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            readItem.setMnemonic(KeyEvent.VK_R);
            readItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, ActionEvent.CTRL_MASK));
        }
        else
            if (parameters.getLanguage() == 1)
            {
                readItem.setMnemonic(KeyEvent.VK_L);
                readItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK));
            }
        readItem.addActionListener(this);

        commandMenu.add(readItem);

        programItem = new JMenuItem(BootloaderResourceBundle.getString("PROGRAM_TEXT"), KeyEvent.VK_P);
        programItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        programItem.addActionListener(this);
        commandMenu.add(programItem);

        writeConfigItem = new JMenuItem(BootloaderResourceBundle.getString("PROGRAM_CONFIG_TEXT"), KeyEvent.VK_C);
        writeConfigItem.addActionListener(this);
        commandMenu.add(writeConfigItem);

        writeDataItem = new JMenuItem(BootloaderResourceBundle.getString("PROGRAM_EEPROM_DATA_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            writeDataItem.setMnemonic(KeyEvent.VK_E);
        }
        writeDataItem.addActionListener(this);
        commandMenu.add(writeDataItem);

        verifyItem = new JMenuItem(BootloaderResourceBundle.getString("VERIFY_TEXT"), KeyEvent.VK_V);
        verifyItem.addActionListener(this);
        commandMenu.add(verifyItem);

        commandMenu.addSeparator();

        runItem = new JMenuItem(BootloaderResourceBundle.getString("RUN_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            runItem.setMnemonic(KeyEvent.VK_R);
        }
        else if (parameters.getLanguage() == 1)
        {
            runItem.setMnemonic(KeyEvent.VK_E);
        }
        runItem.addActionListener(this);
        commandMenu.add(runItem);

        mb.add(commandMenu);

        //Settings menu
        settingsMenu = new JMenu(BootloaderResourceBundle.getString("SETTINGS_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            settingsMenu.setMnemonic(KeyEvent.VK_S);
        }
        else if (parameters.getLanguage() == 1)
        {
            settingsMenu.setMnemonic(KeyEvent.VK_P);
        }

        bootModeMenu = new JMenu(BootloaderResourceBundle.getString("BOOT_MODE_TEXT"));
        ButtonGroup bootModeGroup = new ButtonGroup();
        delayedItem = new JRadioButtonMenuItem(BootloaderResourceBundle.getString("DELAYED_TEXT"));
        delayedItem.addActionListener(this);
        // Boot mode 1 is the delayed mode and 2 the user-defined mode. readVersion and runDevice
        // also branch on mode 2.
        if (parameters.getBootMode() == 1)
        {
            delayedItem.setSelected(true);
        }

        userDefinedItem = new JRadioButtonMenuItem(BootloaderResourceBundle.getString("USER_DEFINED_TEXT"));
        userDefinedItem.addActionListener(this);
        if (parameters.getBootMode() == 2)
        {
            userDefinedItem.setSelected(true);
        }
        bootModeGroup.add(delayedItem);
        bootModeGroup.add(userDefinedItem);

        bootModeMenu.add(delayedItem);
        bootModeMenu.add(userDefinedItem);

        settingsMenu.add(bootModeMenu);

        programAutoloadItem = new JCheckBoxMenuItem(BootloaderResourceBundle.getString("RELOAD_BEFORE_PROGRAM_TEXT"));

        programAutoloadItem.addActionListener(this);
        programAutoloadItem.setState(parameters.getProgramAutoload());
        settingsMenu.add(programAutoloadItem);

        programResetItem = new JCheckBoxMenuItem(BootloaderResourceBundle.getString("RESET_AFTER_PROGRAM_TEXT"));
        programResetItem.addActionListener(this);
        programResetItem.setState(parameters.getProgramReset());
        // In boot mode 2, reset-after-program cannot be switched on; choosing that mode in
        // actionPerformed also clears the setting.
        if (parameters.getBootMode() == 2)
        {
            programResetItem.setEnabled(false);
        }
        settingsMenu.add(programResetItem);

        programConfigItem = new JCheckBoxMenuItem(BootloaderResourceBundle.getString("ENABLE_PROGRAM_CONFIG_TEXT"));
        programConfigItem.addActionListener(this);
        programConfigItem.setState(parameters.getProgramConfig());
        settingsMenu.add(programConfigItem);

        programEeDataItem = new JCheckBoxMenuItem(BootloaderResourceBundle.getString("ENABLE_PROGRAM_EEPROM_DATA_TEXT"));
        programEeDataItem.addActionListener(this);
        programEeDataItem.setState(parameters.getProgramEeData());
        settingsMenu.add(programEeDataItem);

        languageMenu = new JMenu(BootloaderResourceBundle.getString("LANGUAGE_TEXT"));
        ButtonGroup languageGroup = new ButtonGroup();
        englishItem = new JRadioButtonMenuItem(BootloaderResourceBundle.getString("ENGLISH_TEXT"));
        englishItem.addActionListener(this);
        if (parameters.getLanguage() == 0)
        {
            englishItem.setSelected(true);
        }
        frenchItem = new JRadioButtonMenuItem(BootloaderResourceBundle.getString("FRENCH_TEXT"));
        frenchItem.addActionListener(this);
        if (parameters.getLanguage() == 1)
        {
            frenchItem.setSelected(true);
        }
        languageGroup.add(englishItem);
        languageGroup.add(frenchItem);

        languageMenu.add(englishItem);
        languageMenu.add(frenchItem);

        settingsMenu.add(languageMenu);

        // The log menu labels are literal English text, and actionPerformed matches them
        // literally.
        logMenu = new JMenu("Log");
        ButtonGroup logGroup = new ButtonGroup();
        debugItem = new JRadioButtonMenuItem("Debug");
        debugItem.addActionListener(this);
        if (parameters.getLogLevel() == Log.DEBUG)
        {
            debugItem.setSelected(true);
        }
        infoItem = new JRadioButtonMenuItem("Info");
        infoItem.addActionListener(this);
        if (parameters.getLogLevel() == Log.INFO)
        {
            infoItem.setSelected(true);
        }
        errorItem = new JRadioButtonMenuItem("Error");
        errorItem.addActionListener(this);
        if (parameters.getLogLevel() == Log.ERROR)
        {
            errorItem.setSelected(true);
        }
        noneItem = new JRadioButtonMenuItem("None");
        noneItem.addActionListener(this);
        if (parameters.getLogLevel() == Log.NONE)
        {
            noneItem.setSelected(true);
        }
        logGroup.add(debugItem);
        logGroup.add(infoItem);
        logGroup.add(errorItem);
        logGroup.add(noneItem);

        logMenu.add(debugItem);
        logMenu.add(infoItem);
        logMenu.add(errorItem);
        logMenu.add(noneItem);
        // The log menu and the log pane are both built only when the saved level is not NONE.
        // After None is chosen, both are absent from the next start until the level in the
        // properties file is changed.
        if (parameters.getLogLevel() != Log.NONE)
        {
            settingsMenu.addSeparator();
            settingsMenu.add(logMenu);
        }
        mb.add(settingsMenu);

        // Help menu

        helpMenu = new JMenu(BootloaderResourceBundle.getString("HELP_TEXT"));
        helpMenu.setMnemonic(KeyEvent.VK_H);

        helpItem = new JMenuItem(BootloaderResourceBundle.getString("CONTENTS_TEXT"));
        if (parameters.getLanguage() == 0)
        {
            helpItem.setMnemonic(KeyEvent.VK_C);
        }
        else
        {
            if (parameters.getLanguage() == 1)
            {
                helpItem.setMnemonic(KeyEvent.VK_T);
            }
        }
        helpItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1,0));

        helpItem.addActionListener(this);
        helpMenu.add(helpItem);

        helpMenu.addSeparator();
        aboutItem = new JMenuItem(BootloaderResourceBundle.getString("ABOUT_TEXT") + " " + PRODUCT_NAME + "...", KeyEvent.VK_A);
        aboutItem.addActionListener(this);
        helpMenu.add(aboutItem);
        mb.add(helpMenu);

        setJMenuBar(mb);

        devicePanel = new JPanel();

        firmwareVersionHeader = new JLabel(BootloaderResourceBundle.getString("FIRMWARE_VERSION_TEXT")+":");
        devicePanel.add(firmwareVersionHeader);

        firmwareVersionField = new JTextField(BootloaderResourceBundle.getString("UNKNOWN_TEXT"), 5);
        firmwareVersionField.setEditable(false);
        devicePanel.add(firmwareVersionField);


        deviceIdHeader = new JLabel(BootloaderResourceBundle.getString("DEVICE_ID_TEXT")+":");
        devicePanel.add(deviceIdHeader);
        deviceIdChoice = new Choice();
        deviceIdChoice.add(BootloaderResourceBundle.getString("UNKNOWN_TEXT")+"    ");
        deviceIdChoice.addItemListener(this);
        devicePanel.add(deviceIdChoice);

        contentPane.add(devicePanel, BorderLayout.NORTH);

        messagePanel = new JPanel();
        // With logging off, the single row holds only the memory dump; otherwise two rows stack
        // the dump above the log.
        if (parameters.getLogLevel() == Log.NONE)
        {
            messagePanel.setLayout(new GridLayout(1, 1));
        }
        else
        {
            messagePanel.setLayout(new GridLayout(2, 1));
        }

        memoryArea = new JTextArea();
        if (parameters.getLogLevel() == Log.NONE)
        {
            memoryArea.setSize(400, 370);
        }
        memoryAreaScrollPane = new JScrollPane(memoryArea);
        verticalScrollBar = memoryAreaScrollPane.getVerticalScrollBar();
        // The arrow, page and Ctrl+Home/End keys scroll the memory dump by unit, block or whole
        // area from anywhere in the focused window.
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL, ScrollableAction.UNIT,
                -1), KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL, ScrollableAction.BLOCK,
                -1), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL, ScrollableAction.AREA,
                -1), KeyStroke.getKeyStroke(KeyEvent.VK_HOME, ActionEvent.CTRL_MASK, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL, ScrollableAction.UNIT,
                1), KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0, false), JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL,
                ScrollableAction.BLOCK, 1), KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0, false),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryAreaScrollPane.registerKeyboardAction(new ScrollableAction(memoryAreaScrollPane, SwingConstants.VERTICAL,
                ScrollableAction.AREA, 1), KeyStroke.getKeyStroke(KeyEvent.VK_END, ActionEvent.CTRL_MASK, false),
                JComponent.WHEN_IN_FOCUSED_WINDOW);
        memoryArea.setEditable(false);
        memoryArea.setFont(new Font("Courier", Font.PLAIN, 12));
        messagePanel.add(memoryAreaScrollPane);

        JScrollPane scrollPane = new JScrollPane(messageAreaIn);
        messageAreaIn.setEditable(false);
        messageAreaIn.setFont(new Font("Courier", Font.PLAIN, 12));

        // Check logging
        if (log.getSeverityLevel() != Log.NONE)
        {
            messagePanel.add(scrollPane);
        }
        contentPane.add(messagePanel, BorderLayout.CENTER);

        // The port panel reads parameters in its constructor, so it is built after the settings
        // are loaded.
        configurationPanel = new ConfigurationPanel(this);

        sendLine = new JTextField("", 30);
        sendButton = new JButton("Send");
        sendButton.addActionListener(this);
        JPanel lowerPanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        lowerPanel.setLayout(gridBagLayout);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.insets = new Insets(2, 2, 2, 2);
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gridBagLayout.setConstraints(configurationPanel, gbc);
        lowerPanel.add(configurationPanel);
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gridBagLayout.setConstraints(sendLine, gbc);
        lowerPanel.add(sendLine);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.weightx = 0.0;
        gridBagLayout.setConstraints(sendButton, gbc);
        lowerPanel.add(sendButton);
        contentPane.add(lowerPanel, BorderLayout.SOUTH);

        // Aligns the port and baud choices with the loaded settings.
        setConfigurationPanel();
        // Putting the window in the centre of the screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The connection receives this window, the settings and the log. It is created after the
        // port panel, whose item listener uses it.
        connection = new SerialConnection(this, parameters, log);
        // Scrolls the dump to the top. It runs from the timer, so it happens after the current
        // event, including the setText in refreshMemory, has finished.
        ActionListener taskPerformer = new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                verticalScrollBar.setValue(verticalScrollBar.getMinimum());
            }
        };
        // A 1 ms non-repeating delay is enough, because the timer fires on the event thread only
        // after the handler that started it returns.
        refreshTimer = new Timer(1, taskPerformer);
        refreshTimer.setRepeats(false);

        // With a stored program name, the last file is reloaded. This relies on refreshTimer,
        // which reloadHexFile starts, so the timer is created first. Otherwise the buffers are
        // blanked and the empty dump is shown.
        if (!parameters.getProgramName().equals(""))
        {
            setTitle(PRODUCT_NAME + " - " + parameters.getProgramName());
            reloadHexFile();
        }
        else
        {
            setTitle(PRODUCT_NAME);
            eraseMemory();
            refreshMemory();
        }

        setLocation(screenSize.width / 2 - WIDTH / 2, screenSize.height / 2 - HEIGHT / 2);
        setSize(WIDTH, HEIGHT);

        URL iconURL = this.getClass().getResource("Jolt.gif");
        if (iconURL != null)
        {
            setIconImage(Toolkit.getDefaultToolkit().getImage(iconURL));
        }
        // In command-line mode the window is built but never shown.
        if (!isCli())
            setVisible(true);
        // if cli mode, do not create progress dialog
        if (cliFilename == null) progressDialog = new ProgressDialog(this, "");
        // The device Choice shows the current device until an ID read replaces its entries, and
        // deviceIdRaw starts at 0, so the dump shows zeros.
        deviceIdChoice.removeAll();
        deviceIdChoice.add(device.name); //Default device until figure out actual device
        deviceIdRaw[0]=0;
        deviceIdRaw[1]=0;

        // in GUI mode, nothing more to do here
        if (cliFilename == null) return;

        // otherwise, command arguments specified a filename
        // load and program it immediately
        if (!loadFile(new File(cliFilename)))
        {
            // A file that cannot be read ends command-line mode with EXIT_ERROR before any serial
            // traffic.
            System.exit(EXIT_ERROR);
        }
        // The program transaction ends in terminateCommand, which exits the process with a status
        // that reflects the result.
        programDeviceTransaction();

    }

    /* Parse arguments and set parameters accordingly.
     */
    private void parseArguments(String[] args)
    {
        // Options may come in any order. A later -r or -s overrides an earlier one, and any other
        // argument is taken as the hex file, with the last such argument winning.
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].equals("-r"))
            {
                parameters.setProgramReset("true");
            }
            else if (args[i].equals("-s"))
            {
                parameters.setProgramReset("false");
            }
            else if (args[i].equals("-v"))
            {
                cliVerbose = true;
            }
            else if (args[i].startsWith("-b"))
            {
                // The rate is passed on as text, so -b57600 stores "57600"; any validation is up
                // to setBaudRate.
                String baudRate = args[i].substring(2);
                parameters.setBaudRate(baudRate);
            }
            else
            {
                cliFilename = args[i];
            }
        }
    }


    /* Load hex file and reset memory as necessary
     */
    private boolean loadFile(File file)
    {
        // Makes two passes over the file. The first finds the highest program address so the
        // device range can grow to cover it, and the second fills the buffers. Returns false after
        // printing the error if the file cannot be opened or read.
        try
        {
            FileInputStream fis = new FileInputStream(file);
            int lastAddress = getLastAddress(fis);
            fis.close();
            // The range is resized before the erase so the widened part is blanked too. The erase
            // comes before the load so bytes from an earlier image do not survive in gaps.
            resizeMemory(lastAddress);
            eraseMemory();
            // A FileInputStream cannot rewind, so the file is opened again for the second pass.
            fis = new FileInputStream(file);
            loadHexFile(fis);
            fis.close();
            return true;
        }
        catch (FileNotFoundException e)
        {
            System.err.println(e);
        }
        catch (IOException e)
        {
            System.err.println(e);
        }
        return false;
    }

    public String getAppId()
    {
        return "Jolt " + id;
    }

    /**
     * Handles a pick in the device Choice. The table entry for the last read deviceId is taken,
     * and the picked name decides whether that entry or its alternate becomes the current device.
     * Names ending in 39 or 90 clear pic18fxx2Ind, and any other name sets it.
     */
    public void itemStateChanged(ItemEvent e)
    {
        if (e.getItemSelectable() == deviceIdChoice)
        {
            // Before any device ID has been read this lookup may find nothing. In that case the
            // device stays as it was, while the refresh and save below still run.
            PicDevice temp = deviceTable.get(deviceId);
            if ( temp != null)
            {
                if ( (deviceIdChoice.getSelectedItem().endsWith("39")) || (deviceIdChoice.getSelectedItem().endsWith("90")))
                {
                    parameters.setPic18fxx2Ind(false);
                    if ( (temp.name.endsWith("39")) || (temp.name.endsWith("90")))
                    {
                        device = temp;
                    }
                    else
                    {
                        device = temp.alternateDevice;
                    }
                }
                else
                {
                    parameters.setPic18fxx2Ind(true);
                    if ( (temp.name.endsWith("39")) || (temp.name.endsWith("90")))
                    {
                        device = temp.alternateDevice;
                    }
                    else
                    {
                        device = temp;
                    }
                }
            }
            // The dump is redrawn because the new device can have different memory bounds, and
            // pic18fxx2Ind is saved so the next ID read makes the same choice.
            refreshMemory();
            refreshTimer.start();
            saveParameters();
        }
    }

    /**
     * Resets the protocol state, allocates the buffers at their largest size so any device fits,
     * installs a placeholder device and creates the retry timer.
     */
    private void initContext()
    {
        lastCommandSent = new byte[256];
        lastCommandSentLength = 0;
        currentTransaction = CommandNull;
        currentCommand = CommandNull;
        currentOffset = 0;
        percent = 0;
        lastPercent = 0;
        verifyInd = false;
        startupDelay = false;
        codeSpace = new byte[PicDevice.MAX_PROGRAM_MEMORY_SIZE];
        eeData = new byte[PicDevice.MAX_EEDATA_SIZE];
        config = new byte[PicDevice.CONFIG_SIZE];
        // Placeholder used until a device ID is read. recordDeviceId builds the same layout, with
        // the ID in its name, for IDs missing from the table.
        device = new PicDevice(BootloaderResourceBundle.getString("UNKNOWN_TEXT"), 
                       512, 0x7fff, 0, 0xff, 
                       "FOSC20,BORV,BOREN," +
                       "PWRTEN,WDTPS20,WDTEN," +
                       "DEBUG,LVP,STVREN," +
                       "CP1,CP0,CPD,CPB," +
                       "WRT1,WRT0,WRTD,WRTB,WRTC," +
                       "EBTR1,EBTR0,EBTRB");
        ActionListener taskPerformer = new ActionListener()
        {

            public void actionPerformed(ActionEvent evt)
            {
                retryCommand();
            }
        };
        // The retry timer fires once per start. sendCommand starts it after each packet and
        // retryCommand after each resend, and processPacket stops it when a reply arrives.
        retryTimer = new Timer(parameters.getTimeoutDelay(), taskPerformer);
        retryTimer.setRepeats(false);
    }

    /**
     * Rebuilds the part of the File menu after the three load and save items. Everything from
     * index 3 through Exit is removed, then a separator, up to five numbered recent files, another
     * separator and Exit are added back.
     */
    public void addRecentFileMenu()
    {
        boolean found = false;
        // Index 3 is removed repeatedly, and the loop stops after the removal that took Exit, so
        // Exit must still be in the menu when this runs.
        while (!found)
        {
            if (fileMenu.getItem(3) == exitItem)
            {
                found = true;
            }
            fileMenu.remove(3);
        }

        fileMenu.addSeparator();
        for (int menuItemCount = 0; menuItemCount < 5 && parameters.getRecentProgramName(menuItemCount) != null; menuItemCount++)
        {
            int j = menuItemCount + 1;
            // Each label starts with a digit from 1 to 5, which actionPerformed uses to find the
            // entry, and VK_0 + j gives the matching digit key as mnemonic.
            JMenuItem openRecentFile = new JMenuItem(j + " " + parameters.getRecentProgramName(menuItemCount), KeyEvent.VK_0 + j);
            openRecentFile.addActionListener(this);
            fileMenu.add(openRecentFile);
        }
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
    }

    public void setConfigurationPanel()
    {
        configurationPanel.setConfigurationPanel();
    }

    /**
     * Listens to and processes events from the GUI.
     * @param e  the event.
     */
    public void actionPerformed(ActionEvent e)
    {

        // Every test below runs for each event, since none is an else branch. Each test compares
        // the whole command text with a label built the same way as in the constructor.
        String actionString = e.getActionCommand();

        // Open: the chosen file is loaded, and only on success are the stored directory, name,
        // recent list, title and File menu updated.
        if (actionString.equals(BootloaderResourceBundle.getString("OPEN_HEX_FILE_TEXT")+"..."))
        {
            // either open Swing or Awt dialog
            // but retrieve following variables
            String filename;    // filename chosen by user, or null if cancelled
            String dirname;     // directory of the chosen file
            File file;
            // getFileDialogUseSwing picks the Swing chooser or the AWT dialog. Both branches yield
            // filename, dirname and file, and a cancel returns with nothing changed.
            if (parameters.getFileDialogUseSwing())
            {
                JFileChooser fileChooser = new JFileChooser();
                BasicFileFilter filter = new BasicFileFilter();
                filter.addExtension("hex");
                filter.setDescription(BootloaderResourceBundle.getString("HEX_FILES_TEXT"));
                fileChooser.setFileFilter(filter);
                if (!parameters.getProgramDir().equals(""))
                    fileChooser.setCurrentDirectory(new File(parameters.getProgramDir()));
                int option = fileChooser.showOpenDialog(this);
                if (option != JFileChooser.APPROVE_OPTION) return;
                filename = fileChooser.getSelectedFile().getName();
                dirname = fileChooser.getCurrentDirectory().getPath();
                file = fileChooser.getSelectedFile();
            }
            else
            {
                FileDialog fileDialog = new FileDialog(this, BootloaderResourceBundle.getString("OPEN_HEX_FILE_TEXT"), FileDialog.LOAD);
                if (!parameters.getProgramDir().equals(""))
                    fileDialog.setDirectory(parameters.getProgramDir());
                fileDialog.setFilenameFilter(new HexFilenameFilter());
                fileDialog.setVisible(true);
                filename = fileDialog.getFile();
                if (filename == null) return;
                dirname = fileDialog.getDirectory();
                file = new File(dirname + filename);
            }
            if (!loadFile(file))
                return;
            refreshMemory();
            refreshTimer.start();
            parameters.setProgramDir(dirname);
            parameters.setProgramName(filename);
            parameters.setRecentProgram(dirname, filename);
            saveParameters();
            setTitle(PRODUCT_NAME + " - " + filename);
            addRecentFileMenu();
        }

        // Save writes to the stored directory and name, or asks for a name when none is stored. A
        // write error is only printed.
        if (actionString.equals(BootloaderResourceBundle.getString("SAVE_HEX_FILE_TEXT")))
        {
            if (parameters.getProgramName().equals(""))
            {
                saveAs(); // prompt user for filename
            }
            else
            {
                File file = new File(parameters.getProgramDir() + File.separator
                                     + parameters.getProgramName());
                try
                {
                    FileOutputStream fos = new FileOutputStream(file);
                    saveHexFile(fos);
                    fos.close();
                }
                catch (IOException errFile)
                {
                    System.err.println(errFile);
                }

            }


        }

        // Recent-file items are recognised by their first character, the digit that
        // addRecentFileMenu puts in front.
        switch (actionString.charAt(0))
        {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
                // The digit maps to a zero-based slot: label 1 reads slot 0 and label 5 reads slot
                // 4.
                String recentProgramDir = parameters.getRecentProgramDir(actionString.charAt(0) - '0' - 1);
                String recentProgramName = parameters.getRecentProgramName(actionString.charAt(0) - '0' - 1);
                File file = new File(recentProgramDir + File.separator + recentProgramName);
                FileInputStream fis;
                try
                {
                    // Same two-pass load as loadFile, written inline so a missing file can be
                    // reported with its directory in an alert.
                    fis = new FileInputStream(file);
                    int lastAddress = getLastAddress(fis);
                    fis.close();
                    resizeMemory(lastAddress);
                    eraseMemory();
                    fis = new FileInputStream(file);
                    loadHexFile(fis);
                    fis.close();
                }
                catch (FileNotFoundException errFile)
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("ERROR_OPENING_FILE_TEXT") +"!",
                                    BootloaderResourceBundle.getString("FILE_TEXT") + " " +
                                    recentProgramName + " " + BootloaderResourceBundle.getString("IN_DIRECTORY_TEXT"),
                                    recentProgramDir, BootloaderResourceBundle.getString("NOT_FOUND_TEXT") + ".");
                    return;
                }
                catch (IOException errFile)
                {
                    System.err.println(errFile);
                    return;
                }

                refreshMemory();
                refreshTimer.start();
                parameters.setProgramDir(recentProgramDir);
                parameters.setProgramName(recentProgramName);
                parameters.setRecentProgram(recentProgramDir, recentProgramName);
                saveParameters();
                setTitle(PRODUCT_NAME + " - " + recentProgramName);
                addRecentFileMenu();
                break;
        }

        if (actionString.equals(BootloaderResourceBundle.getString("SAVE_HEX_FILE_AS_TEXT")+"..."))
        {
            saveAs(); // prompt user for filename
        }

        if (actionString.equals(BootloaderResourceBundle.getString("EXIT_TEXT")))
        {
            shutdown();
        }

        // The config and EEPROM dialogs receive the connection, and the dump is redrawn after each
        // one returns.
        if (actionString.equals(BootloaderResourceBundle.getString("CONFIG_TEXT")))
        {
            new ConfigDialog(this, connection);
            refreshMemory();
            refreshTimer.start();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("EEPROM_DATA_TEXT")))
        {
            new EeDataDialog(this, connection);
            refreshMemory();
            refreshTimer.start();
        }

        // Device commands follow one pattern: save the cursor, show the wait cursor, show the
        // progress dialog and start the transaction. commandTerminated restores the cursor when
        // the transaction ends.
        if (actionString.equals(BootloaderResourceBundle.getString("READ_ALL_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Copies the port and baud choices into parameters before the port is opened.
            configurationPanel.setParameters();
            setProgressStatus(BootloaderResourceBundle.getString("READING_DEVICE_TEXT"));
            readDeviceTransaction();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("PROGRAM_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // With autoload on, the file is read again from disk, so changes made to it since it
            // was opened are programmed.
            if (parameters.getProgramAutoload())
            {
                reloadHexFile();
            }
            setProgressStatus(BootloaderResourceBundle.getString("PROGRAMMING_DEVICE_TEXT"));
            programDeviceTransaction();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("PROGRAM_EEPROM_DATA_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setProgressStatus(BootloaderResourceBundle.getString("WRITING_DEVICE_EEPROM_DATA_TEXT"));
            writeEeDataTransaction();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("PROGRAM_CONFIG_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setProgressStatus(BootloaderResourceBundle.getString("WRITING_DEVICE_CONFIG_TEXT"));
            writeConfigTransaction();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("VERIFY_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setProgressStatus(BootloaderResourceBundle.getString("VERIFY_DEVICE_TEXT"));
            verifyDeviceTransaction();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("RUN_TEXT")))
        {
            previousCursor = getCursor();
            setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            setProgressStatus(BootloaderResourceBundle.getString("RUN_DEVICE_TEXT"));
            runDeviceTransaction();
        }

        // The level takes effect in the log at once and is saved, but whether the log pane and
        // menu exist is still decided at start-up.
        if (actionString.equals("Debug"))
        {
            debugItem.setSelected(true);
            parameters.setLogLevel(Integer.toString(Log.DEBUG));
            log.setSeverityLevel(parameters.getLogLevel());
            saveParameters();
        }

        if (actionString.equals("Info"))
        {
            infoItem.setSelected(true);
            parameters.setLogLevel(Integer.toString(Log.INFO));
            log.setSeverityLevel(parameters.getLogLevel());
            saveParameters();
        }

        if (actionString.equals("Error"))
        {
            errorItem.setSelected(true);
            parameters.setLogLevel(Integer.toString(Log.ERROR));
            log.setSeverityLevel(parameters.getLogLevel());
            saveParameters();
        }

        if (actionString.equals("None"))
        {
            noneItem.setSelected(true);
            parameters.setLogLevel(Integer.toString(Log.NONE));
            log.setSeverityLevel(parameters.getLogLevel());
            saveParameters();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("DELAYED_TEXT")))
        {
            // Delayed mode allows reset-after-program again but keeps its current state.
            parameters.setBootMode(1);
            programResetItem.setEnabled(true);
            saveParameters();
        }

        // User-defined boot mode forces reset-after-program off and greys the item, matching the
        // start-up rule.
        if (actionString.equals(BootloaderResourceBundle.getString("USER_DEFINED_TEXT")))
        {
            parameters.setBootMode(2);
            parameters.setProgramReset("false");
            programResetItem.setState(parameters.getProgramReset());
            programResetItem.setEnabled(false);
            saveParameters();

        }

        if (actionString.equals(BootloaderResourceBundle.getString("RELOAD_BEFORE_PROGRAM_TEXT")))
        {
            // Each check-box item stores its new state as "true" or "false" and saves at once.
            boolean flag = programAutoloadItem.getState();
            parameters.setProgramAutoload(Boolean.toString(flag));
            saveParameters();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("RESET_AFTER_PROGRAM_TEXT")))
        {
            boolean flag = programResetItem.getState();
            parameters.setProgramReset(Boolean.toString(flag));
            saveParameters();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("ENABLE_PROGRAM_CONFIG_TEXT")))
        {
            boolean flag = programConfigItem.getState();
            parameters.setProgramConfig(Boolean.toString(flag));
            saveParameters();
        }

        if (actionString.equals(BootloaderResourceBundle.getString("ENABLE_PROGRAM_EEPROM_DATA_TEXT")))
        {
            boolean flag = programEeDataItem.getState();
            parameters.setProgramEeData(Boolean.toString(flag));
            saveParameters();
        }

        // Labels are built once in the constructor, so a language change is saved and the program
        // exits for the user to restart it.
        if (actionString.equals(BootloaderResourceBundle.getString("ENGLISH_TEXT")))
        {
            parameters.setLanguage(0);
            saveParameters();
            JOptionPane.showMessageDialog(null,
                                          BootloaderResourceBundle.getString("LANGUAGE_SELECTION_TEXT"),
                                          BootloaderResourceBundle.getString("CHANGE_LANGUAGE_TEXT"),
                                          JOptionPane.INFORMATION_MESSAGE);
            System.exit(EXIT_NORMAL);
        }

        if (actionString.equals(BootloaderResourceBundle.getString("FRENCH_TEXT")))
        {
            parameters.setLanguage(1);
            saveParameters();
            JOptionPane.showMessageDialog(null,
                                          BootloaderResourceBundle.getString("LANGUAGE_SELECTION_TEXT"),
                                          BootloaderResourceBundle.getString("CHANGE_LANGUAGE_TEXT"),
                                          JOptionPane.INFORMATION_MESSAGE);
            System.exit(EXIT_NORMAL);
        }

        if (actionString.equals(BootloaderResourceBundle.getString("CONTENTS_TEXT")))
        {
            new HelpDialog(this);
        }
        if (actionString.equals(BootloaderResourceBundle.getString("ABOUT_TEXT") + " " + PRODUCT_NAME + "..."))
        {
            new AboutDialog(this);
        }

        // Send transmits the text field over the port. If the port is closed, it is opened just
        // for this send and closed afterwards; an open failure shows an alert and restores the
        // cursor.
        if (actionString.equals("Send"))
        {
            boolean closeAfterSend = false;
            if (!connection.isOpen())
            {
                Cursor prev = getCursor();
                closeAfterSend = true;

                // set the wait cursor
                setNewCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                // "simulate" any mod parameters, so they'll be there
                // if the open fails
                configurationPanel.setParameters();

                try
                {
                    connection.openConnection();
                }
                catch (PortInUseException errPort)
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT") + "!",
                            BootloaderResourceBundle.getString("PORT_TEXT") + " " + parameters.getPortName() + " "
                            + BootloaderResourceBundle.getString("IN_USE_TEXT") + ".", "",
                                    BootloaderResourceBundle.getString("RELEASE_PORT_TEXT") + ".");
                    setNewCursor(prev);
                    return;
                }
                catch (SerialConnectionException errPort)
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT") + "!",
                                    "Error opening port,",
                                    errPort.getMessage() + ".",
                                    "Select new settings, try again.");
                    setNewCursor(prev);
                    return;
                }

                // set the default cursor
                setNewCursor(prev);
            }
            connection.sendBytes(sendLine.getText());
            if (closeAfterSend)
            {
                connection.closeConnection();
            }
        }
    }

    /*
     * Start variations of progress dialog manipulations. If no progress dialog available, do nothing.
     */
    private void setProgressStatus(String status)
    {
        // Sets the title and shows the progress dialog. It is called again when a write moves on
        // to EEPROM or config.
        if (progressDialog == null) return;
        progressDialog.setTitle(status);
        progressDialog.setVisible(true);
    }

    private void hideProgressDialog()
    {
        if (progressDialog == null) return;
        progressDialog.setVisible(false);
    }

    /**
     * In command-line mode, prints one dot per rise of at least 10: starting from 0, the values 5,
     * 13, 20 and 24 print dots at 13 and 24 only. In the window, the bar is set to every value
     * passed.
     */
    public void reportProgress(int percent)
    {
        if (percent >= lastProgress + 10)
        {
            lastProgress = percent;
            if (progressDialog == null) System.out.print(".");
        }
        if (progressDialog == null) return;
        progressDialog.setProgressBar(percent);
    }

    private void cliReportChar(char ch)
    {
        System.out.print(ch);
    }

    private void cliReportStatus(String status)
    {
        System.out.println(status);
    }
    /*
     * End variations of progress dialog manipulations.
     */

    // true if we are operating in command line mode
    private boolean isCli()
    {
        return cliFilename != null;
    }


    /**
     * Asks for a file name with the same dialog choice as Open and writes the image. Only if the
     * write succeeds are the directory and name stored and the title updated; the recent-file list
     * is not touched.
     */
    public void saveAs()
    {
        String filename;
        String dirname;
        File file;
        if (parameters.getFileDialogUseSwing())
        {
            JFileChooser fileChooser = new JFileChooser();
            BasicFileFilter filter = new BasicFileFilter();
            filter.addExtension("hex");
            filter.setDescription(BootloaderResourceBundle.getString("HEX_FILES_TEXT"));
            fileChooser.setFileFilter(filter);
            if (!parameters.getProgramDir().equals(""))
                fileChooser.setCurrentDirectory(new File(parameters.getProgramDir()));
            int option = fileChooser.showSaveDialog(this);
            if (option != JFileChooser.APPROVE_OPTION) return;
            filename = fileChooser.getSelectedFile().getName();
            dirname = fileChooser.getCurrentDirectory().getPath();
            file = fileChooser.getSelectedFile();
        }
        else
        {
            FileDialog fileDialog = new FileDialog(this, BootloaderResourceBundle.getString("SAVE_HEX_FILE_TEXT"), FileDialog.SAVE);
            if (!parameters.getProgramDir().equals(""))
                fileDialog.setDirectory(parameters.getProgramDir());
            fileDialog.setFilenameFilter(new HexFilenameFilter());
            fileDialog.setVisible(true);
            filename = fileDialog.getFile();
            if (filename == null) return;
            dirname = fileDialog.getDirectory();
            file = new File(dirname + filename);
        }
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            saveHexFile(fos);
            fos.close();
        }
        catch (IOException errFile)
        {
            System.err.println(errFile);
            return;
        }
        parameters.setProgramDir(dirname);
        parameters.setProgramName(filename);
        saveParameters();
        setTitle(PRODUCT_NAME + " - " + parameters.getProgramName());
    }

    /**
     * Final step of each transaction, called from terminateCommand and closeConnection. Failures
     * that need action from the user are shown as an alert in the window, or printed to stderr in
     * command-line mode; other reasons pass silently.
     */
    public void commandTerminated(int reason)
    {
        switch (reason)
        {
            case COMMAND_TERM_REASON_SUCCESS:
                break;
            case COMMAND_TERM_REASON_PORT_OPEN_FAILURE:
                if (cliFilename != null)
                    System.err.println(BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT")+"! " +
                            BootloaderResourceBundle.getString("ERROR_OPENING_PORT_LOWER_TEXT"));
                else
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT")+"!",
                            BootloaderResourceBundle.getString("ERROR_OPENING_PORT_LOWER_TEXT")+",", "",
                            BootloaderResourceBundle.getString("SELECT_NEW_SETTINGS_TEXT")+".");
                }
                break;

            case COMMAND_TERM_REASON_PORT_BUSY:
                if (cliFilename != null)
                    System.err.println(BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT")+"! " +
                            BootloaderResourceBundle.getString("PORT_TEXT")+" " + parameters.getPortName() + " " +
                            BootloaderResourceBundle.getString("IN_USE_TEXT")+".");
                else
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("ERROR_OPENING_PORT_TEXT")+"!",
                            BootloaderResourceBundle.getString("PORT_TEXT")+" " + parameters.getPortName() + " " +
                            BootloaderResourceBundle.getString("IN_USE_TEXT")+".", "",
                            BootloaderResourceBundle.getString("RELEASE_PORT_TEXT")+".");
                }
                break;

            case COMMAND_TERM_REASON_TIMEOUT:
                if (cliFilename != null)
                {
                    System.err.println(BootloaderResourceBundle.getString("COMMUNICATIONS_ERROR_TEXT")+"! " +
                            BootloaderResourceBundle.getString("TIMEOUT_TEXT"));
                }
                else
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("COMMUNICATIONS_ERROR_TEXT")+"!",
                            BootloaderResourceBundle.getString("COMMUNICATIONS_ERROR_TEXT")+":",
                            BootloaderResourceBundle.getString("TIMEOUT_TEXT")+".",
                            BootloaderResourceBundle.getString("TRY_AGAIN_TEXT")+".");
                }
                break;
            case COMMAND_TERM_REASON_USER:
                break;
            case COMMAND_TERM_REASON_VERIFY_FAILURE:
                break;
            case COMMAND_TERM_REASON_UNEXPECTED_MESSAGE:
                break;
            default:
        }
        // Whatever the reason, the progress dialog is hidden and the cursor saved at the start of
        // the command comes back.
        hideProgressDialog();
        setNewCursor(previousCursor);
    }


    /**
     * Reads the stored file again without the getLastAddress pass, so device.hiProgramMem is not
     * widened and loadProgramMem drops bytes above it. If the file cannot be opened, the error is
     * printed and the buffers stay as they were, because the erase comes after the open.
     */
    public void reloadHexFile()
    {
        File file = new File(parameters.getProgramDir() + File.separator
                             + parameters.getProgramName());
        try
        {
            FileInputStream fis = new FileInputStream(file);
            eraseMemory();
            loadHexFile(fis);
            refreshMemory();
            refreshTimer.start();
            fis.close();
        }
        catch (FileNotFoundException errFile)
        {
            System.err.println("File " + parameters.getProgramDir() + File.separator
                               + parameters.getProgramName() + ": " + errFile);
            return;
        }
        catch (IOException errFile)
        {
            System.err.println(errFile);
        }
    }

    /**
     * Sets the cursor on the frame and on both text areas, which otherwise show their own text
     * cursor.
     */
    private void setNewCursor(Cursor newCursor)
    {
        setCursor(newCursor);
        messageAreaIn.setCursor(newCursor);
        memoryArea.setCursor(newCursor);
    }

    /**
     * Used by Exit and by closing the window: closes the port, then ends the process with
     * EXIT_NORMAL.
     */
    private void shutdown()
    {
        connection.closeConnection();
        System.exit(EXIT_NORMAL);
    }

    private void loadDeviceTable()
    {
        deviceTable = new PicDeviceTable();
        deviceTable.load();
    }

    /**
     * May return null for an ID the table does not know; recordDeviceId then builds a placeholder
     * device.
     */
    public PicDevice getPicDevice(int deviceId)
    {
        return deviceTable.get(deviceId);
    }

    /**
     * Writes the settings to fnameString as a properties file. A recent slot gets keys only when
     * it is set, so an unset slot leaves none. Open, store and close failures are printed and
     * otherwise ignored.
     */
    private void writeFile(String fnameString)
    {
        FileOutputStream propsFileOutputStream = null;
        Properties props = new Properties();

        props.put("language", parameters.getLanguageString());
        props.put("portName", parameters.getPortName());
        props.put("baudRate", parameters.getBaudRateString());
        props.put("timeoutDelay", parameters.getTimeoutDelayString());
        props.put("maxTimeouts", parameters.getMaxTimeoutsString());
        props.put("maxPacketSize", parameters.getMaxPacketSizeString());
        props.put("logLevel", parameters.getLogLevelString());

        props.put("bootMode", parameters.getBootModeString());
        props.put("programAutoload", parameters.getProgramAutoloadString());
        props.put("programReset", parameters.getProgramResetString());
        props.put("programConfig", parameters.getProgramConfigString());
        props.put("programEeData", parameters.getProgramEeDataString());
        props.put("programDir", parameters.getProgramDir());
        props.put("programName", parameters.getProgramName());
        props.put("fileDialogUseSwing", parameters.getFileDialogUseSwingString());

        props.put("pic18fxx2Ind", parameters.getPic18fxx2IndString());

        if (parameters.getRecentProgramDir(0) != null)
        {
            props.put("recentProgramDir0", parameters.getRecentProgramDir(0));
        }
        if (parameters.getRecentProgramName(0) != null)
        {
            props.put("recentProgramName0", parameters.getRecentProgramName(0));
        }
        if (parameters.getRecentProgramDir(1) != null)
        {
            props.put("recentProgramDir1", parameters.getRecentProgramDir(1));
        }
        if (parameters.getRecentProgramName(1) != null)
        {
            props.put("recentProgramName1", parameters.getRecentProgramName(1));
        }
        if (parameters.getRecentProgramDir(2) != null)
        {
            props.put("recentProgramDir2", parameters.getRecentProgramDir(2));
        }
        if (parameters.getRecentProgramName(2) != null)
        {
            props.put("recentProgramName2", parameters.getRecentProgramName(2));
        }
        if (parameters.getRecentProgramDir(3) != null)
        {
            props.put("recentProgramDir3", parameters.getRecentProgramDir(3));
        }
        if (parameters.getRecentProgramName(3) != null)
        {
            props.put("recentProgramName3", parameters.getRecentProgramName(3));
        }
        if (parameters.getRecentProgramDir(4) != null)
        {
            props.put("recentProgramDir4", parameters.getRecentProgramDir(4));
        }
        if (parameters.getRecentProgramName(4) != null)
        {
            props.put("recentProgramName4", parameters.getRecentProgramName(4));
        }
        try
        {
            propsFileOutputStream = new FileOutputStream(fnameString);
        }
        catch (IOException e)
        {
            System.out.println("Could not open file for writing");
            return;
        }
        try
        {
            props.store(propsFileOutputStream, "Bootloader properties");
        }
        catch (IOException e)
        {
            System.out.println("Could not store properties: " + e);
        }
        try
        {
            propsFileOutputStream.close();
        }
        catch (IOException e)
        {
            System.out.println("Could not close file for writing");
        }
    }

    private void loadParameters()
    {
        File propsFile;
        FileInputStream fis;
        propsFile = new File("bootloader.properties");

        // The relative name is tried first, and the same name under user.dir only if it is
        // missing.
        if (!propsFile.exists())
        {
            propsFile = new File(System.getProperty("user.dir") + File.separator
                               + "bootloader.properties");
        }
        // A readable file is applied through loadParams. With no file, the current defaults are
        // written out so that one exists next time.
        if (propsFile.exists())
        {
            try
            {
                fis = new FileInputStream(propsFile);
                props = new Properties();
                props.load(fis);
                fis.close();
                loadParams();
            }
            catch (IOException errFile)
            {
                System.err.println(errFile);
            }
        }
        else
            saveParameters();
    }

    /* set from file parameters */
    private void loadParams()
    {
        // Each value goes to a string setter, and a key missing from the file passes null; how
        // that is handled is up to BootloaderParameters.
        parameters.setLanguage(props.getProperty("language"));
        parameters.setPortName(props.getProperty("portName"));
        parameters.setBaudRate(props.getProperty("baudRate"));
        parameters.setTimeoutDelay(props.getProperty("timeoutDelay"));
        parameters.setMaxTimeouts(props.getProperty("maxTimeouts"));
        parameters.setMaxPacketSize(props.getProperty("maxPacketSize"));
        parameters.setLogLevel(props.getProperty("logLevel"));
        parameters.setBootMode(props.getProperty("bootMode"));
        parameters.setProgramAutoload(props.getProperty("programAutoload"));
        parameters.setProgramReset(props.getProperty("programReset"));
        parameters.setProgramConfig(props.getProperty("programConfig"));
        parameters.setProgramEeData(props.getProperty("programEeData"));
        parameters.setProgramDir(props.getProperty("programDir"));
        parameters.setProgramName(props.getProperty("programName"));
        parameters.setFileDialogUseSwing(props.getProperty("fileDialogUseSwing"));
        parameters.setPic18fxx2Ind(props.getProperty("pic18fxx2Ind"));

        // initialize to fixed values
        // can't change them anyway...
        parameters.setFlowControlIn("None");
        // Serial framing is fixed at no flow control, no parity, 8 data bits and 1 stop bit,
        // whatever the file says.
        parameters.setFlowControlOut("None");
        parameters.setParity("None");
        parameters.setDatabits("8");
        parameters.setStopbits("1");

        // Slots are passed from 4 down to 0, so slot 0 is the last one handed to setRecentProgram.
        // A slot without a name is skipped.
        if (props.getProperty("recentProgramName4") != null)
        {
            parameters.setRecentProgram(props.getProperty("recentProgramDir4"),
                                        props.getProperty("recentProgramName4"));
        }
        if (props.getProperty("recentProgramName3") != null)
        {
            parameters.setRecentProgram(props.getProperty("recentProgramDir3"),
                                        props.getProperty("recentProgramName3"));
        }
        if (props.getProperty("recentProgramName2") != null)
        {
            parameters.setRecentProgram(props.getProperty("recentProgramDir2"),
                                        props.getProperty("recentProgramName2"));
        }
        if (props.getProperty("recentProgramName1") != null)
        {
            parameters.setRecentProgram(props.getProperty("recentProgramDir1"),
                                        props.getProperty("recentProgramName1"));
        }
        if (props.getProperty("recentProgramName0") != null)
        {
            parameters.setRecentProgram(props.getProperty("recentProgramDir0"),
                                        props.getProperty("recentProgramName0"));
        }
    }

    /**
     * Writes bootloader.properties in the working directory; called after each settings change.
     */
    public void saveParameters()
    {
        writeFile("bootloader.properties");
    }

    /**
     * Reads from the properties loaded at start-up, not from parameters, so later changes are not
     * reflected.
     */
    public String getProgramDir()
    {
        return (props.getProperty("programDir"));
    }

    /**
     *  Configuration panel for the port and baud rate
     */
    class ConfigurationPanel extends JPanel
            implements ItemListener
    {

        /**
         * The panel keeps a reference to the window for alerts and for saving settings.
         */
        private Bootloader parent;
        private JLabel portNameLabel;
        private Choice portChoice;
        private JLabel baudLabel;
        private Choice baudChoice;

        /**
         * Lays out the port and baud controls in one row, lists the serial ports, then selects the
         * saved port and rate among them.
         */
        public ConfigurationPanel(Bootloader parent)
        {
            this.parent = parent;
            setLayout(new GridLayout(1, 2)); // 1 row, 2 columns
            portNameLabel = new JLabel(BootloaderResourceBundle.getString("PORT_NAME_TEXT")+":", SwingConstants.CENTER);
            add(portNameLabel);
            portChoice = new Choice();
            portChoice.addItemListener(this);
            add(portChoice);
            listPortChoices();
            //make current choice match configuration
            portChoice.select(parameters.getPortName());
            baudLabel = new JLabel("Baud Rate:", SwingConstants.CENTER);
            add(baudLabel);
            baudChoice = new Choice();
            // Rates offered are 9600 through 115200; setParameters stores whichever is selected.
            baudChoice.add("9600");
            baudChoice.add("19200");
            baudChoice.add("38400");
            baudChoice.add("57600");
            baudChoice.add("115200");
            //make current choice match configuration
            baudChoice.select(Integer.toString(parameters.getBaudRate()));
            baudChoice.addItemListener(this);
            add(baudChoice);
        }

        public void setConfigurationPanel()
        {
            portChoice.select(parameters.getPortName());
            baudChoice.select(parameters.getBaudRateString());
        }

        /**
         * Copies the two choices into parameters and fixes the framing values. It is called before
         * each read and before a Send that has to open the port.
         */
        public void setParameters()
        {
            parameters.setPortName(portChoice.getSelectedItem());
            parameters.setBaudRate(baudChoice.getSelectedItem());
            
            parameters.setFlowControlIn("None");
            parameters.setFlowControlOut("None");
            parameters.setDatabits("8");
            parameters.setStopbits("1");
            parameters.setParity("None");

        }

        /**
         * Adds only the ports that javax.comm reports as serial, in enumeration order.
         */
        void listPortChoices()
        {
            CommPortIdentifier cpi;
            Enumeration ports;
            ports = CommPortIdentifier.getPortIdentifiers();
            while (ports.hasMoreElements())
            {
                cpi = (CommPortIdentifier)ports.nextElement();
                if (cpi.getPortType() == CommPortIdentifier.PORT_SERIAL)
                {
                    portChoice.addItem(cpi.getName());
                }
            }
            // make current selection match configuration
            portChoice.select(parameters.getPortName());

        }

        /**
         * While the port is open, a port change is refused and the choices are reset from
         * parameters. A baud change is saved and applied to the open port, and if the connection
         * rejects it an alert appears and the choices are reset. With the port closed, any change
         * is saved directly.
         */
        public void itemStateChanged(ItemEvent e)
        {

            if (connection.isOpen())
            {
                if (e.getItemSelectable() == portChoice)
                {
                    new AlertDialog(parent, "Port Open!",
                                    "Port can not", "be changed",
                                    "while a port is open.");
                    setConfigurationPanel();
                }
                else
                {
                    setParameters();
                    parent.saveParameters();
                    try
                    {
                        connection.setConnectionParameters();
                    }
                    catch (SerialConnectionException errConfig)
                    {
                        new AlertDialog(parent, "Unsupported Configuration!",
                                        "Configuration Parameter unsupported,",
                                        "select new value.",
                                        "Returning to previous configuration.");
                        setConfigurationPanel();
                    }
                }
            }
            else
            {
                setParameters();
                parent.saveParameters();
            }
        }

    }

    /**
     *  Close Connection on exit.
     */
    class CloseHandler extends WindowAdapter
    {
        Bootloader bootloader;

        public CloseHandler(Bootloader bootloader)
        {
            this.bootloader = bootloader;
        }

        /**
         * Closing the window goes through shutdown, so the port is closed before the process
         * exits.
         */
        public void windowClosing(WindowEvent e)
        {
            bootloader.shutdown();
        }
    }

    /* Get the last program memory address of the downloaded hex file.
    */
    private int getLastAddress(FileInputStream fis)
    {
        // Returns the last program-memory address covered by data records under an upper address
        // below 0x20, or 0 if there are none. It stops at the end record or at the end of the
        // stream.
        int lastAddress = 0;
        int cursor;
        byte[] record = new byte[32];
        int baseAddressU = 0;
        int n;

        while (readNextLine(fis, record))
        {
            cursor = 0;
            // After readNextLine, record holds ':', then the byte count, the two address bytes,
            // the record type and the data.
            if (record[cursor++] == ':')
            {
                n = record[cursor++];
                int offset = ((record[cursor]&255)<<8)|(record[cursor+1]&255);
                cursor += 2;

                switch (record[cursor++])
                {
                    case CODE_EOF:
                        return lastAddress;

                    case CODE_DATA:
                        if (baseAddressU < 0x0020)
                        {
                            // A record at 0x1000 with 16 bytes ends at 0x100F, which becomes
                            // lastAddress if it lies beyond the current value.
                            if (offset + baseAddressU*65536 + n > (lastAddress + 1))
                            {
                                lastAddress = offset + baseAddressU*65536 + n - 1;
                            }
                        }
                        break;

                    // A type 4 record sets the upper address for the records that follow, so a
                    // value of 0x0001 places the next data at 0x10000 and up.
                    case CODE_ADDR_HI:
                        baseAddressU = ((record[cursor]&255)<<8)|(record[cursor+1]&255);
                        break;
                }
            }
        }
        return lastAddress;
    }


    /**
     * Load program data from hex file
     * Fill memory space, including configuration and eeData
     */
    private void loadHexFile(FileInputStream fis)
    {
        // Copies data records into the buffers by upper address: below 0x20 into program memory,
        // ADDR_HI_CONFIG into config and ADDR_HI_EE_DATA into EEPROM, ignoring other data records.
        // The load helpers reject bytes outside the current device one at a time.
        int cursor;
        byte[] record = new byte[32];
        int baseAddressU = 0;
        int i;
        int n;

        while (readNextLine(fis, record))
        {

            cursor = 0;
            if (record[cursor++] == ':')
            {
                n = record[cursor++];
                int offset = ((record[cursor]&255)<<8)|(record[cursor+1]&255);
                cursor += 2;

                switch (record[cursor++])
                {
                    case CODE_EOF:
                        return;

                    case CODE_DATA:
                        if (baseAddressU < 0x0020)
                        {
                            // Only the start address of a record is tested here, so a record is
                            // kept or dropped as a whole.
                            if (offset + baseAddressU*65536 < 512)
                            {
                                log.log(Log.DEBUG, "Skip instructions at address " + (offset + baseAddressU*65536) + "\n");
                                break;
                            }
                            for (i = 0; i < n; ++i, ++cursor)
                            {
                                loadProgramMem(offset + baseAddressU*65536 + i, record[cursor]);
                            }
                            break;
                        }

                        if (baseAddressU ==  0x0020)
                        {
                            break; // skip device info
                        }
                        if (baseAddressU == ADDR_HI_CONFIG)
                        {
                            // The config address is rebuilt in full, so offset 0x0001 under
                            // ADDR_HI_CONFIG becomes 0x300001, because loadConfig checks against
                            // the absolute config range.
                            offset  = baseAddressU*65536 + (offset & 0xffff);
                            for (i = 0; i < n; ++i, ++cursor)
                            {
                                loadConfig(offset + i, record[cursor]);
                            }
                            break;
                        }
                        if (baseAddressU == ADDR_HI_EE_DATA)
                        {
                            // EEPROM data uses the 16-bit record offset alone as its address,
                            // which loadData checks against the device's EEPROM range.
                            for (i = 0; i < n; ++i, ++cursor)
                            {
                                loadData(offset + i, record[cursor]);
                            }
                            break;
                        }
                        break;
                    case CODE_ADDR_HI:
                        baseAddressU = ((record[cursor]&255)<<8)|(record[cursor+1]&255);
                        break;
                }
            }
        }
    }

    /**
     * Reads one record and decodes it into the record array. record[0] is the first character read;
     * on ':' lines each following pair of hex digits becomes one byte. Decoding stops at the first
     * character that is not a hex digit, and that character is consumed. A non-':' character
     * returns at once, so the caller skips it. record holds ':' plus 31 bytes, so a record can
     * carry at most 26 data bytes; the 16-byte records written by saveHexFile need 22.
     */
    public boolean readNextLine(FileInputStream fis, byte[] record)
    {
        int cursor = 0;
        int ch;
        int next;
        StringBuffer sb;
        try
        {
            ch = fis.read();
        }
        catch (IOException e)
        {
            System.err.println(e);
            return false;
        }
        if (ch == -1)
        {
            return false;
        }
        record[cursor++] = (byte)ch;
        // A line break or other stray character comes back as a one-byte record, which the callers
        // skip because it does not start with ':'. This is how the newline after each record is
        // passed over.
        if (ch != ':')
        {
            return true;
        }
        // Two-character buffer reused for each pair of digits handed to Utils.asciiToHex.
        sb = new StringBuffer("00");
        for (;;)
        {
            try
            {
                ch = fis.read();
            }
            catch (IOException e)
            {
                System.err.println(e);
                return false;
            }
            if (ch == -1)
            {
                // end of file
                if (cursor == 0)
                {
                    return false;
                }
                return true;
            }
            // Digits are taken in pairs, and each pair becomes one byte of record.
            if (Utils.isHexDigit(ch))
            {
                try
                {
                    next = fis.read();
                }
                catch (IOException e)
                {
                    System.err.println(e);
                    return false;
                }
                if (!Utils.isHexDigit(next))
                {
                    sb.setCharAt(0, (char)ch);
                    sb.delete(1,1);
                    record[cursor++] = (byte)Utils.asciiToHex(sb);
                    return true;
                }
                sb.setCharAt(0, (char)ch);
                sb.setCharAt(1, (char)next);
                record[cursor++] = (byte)Utils.asciiToHex(sb);
                continue;
            }
            // The first non-digit ends the record, normally the carriage return or newline after
            // the checksum.
            return true;
        }
    }

    /**
     *  Produce hex file from current data
     *  Program memory range is obtained from device being programmed
     */
    private void saveHexFile(FileOutputStream fos) throws IOException
    {
        // Writes Intel HEX. Program records go first; those below 0x10000 are read back under upper
        // address 0, and each later 64K page starts with a type 4 record of its own. Config and
        // EEPROM follow, each behind its own type 4 record, and the end record closes the file.
        // A write error is passed on to the caller.
        int checkSum;

        // The local device holds the same object as the field, and program records start at
        // device.loProgramMem.
        PicDevice device = getDevice();

        // Trailing blank (0xff) bytes are not written. If the whole range is blank, the loop below
        // writes no program records.
        int lastOffset = getProgramLastAddress();
        try
        {
            for (int offset = device.loProgramMem; offset <= lastOffset; offset += DATA_COUNT)
            {
                // True for the first record of each 64K page above the first, for example offset
                // 0x10000; that record is then written with only its low 16 address bits.
                if (offset > 0xffff && (offset & 0xffff) < DATA_COUNT)
                {
                    // a new 64K page: a type 4 record carries its upper address
                    checkSum = 2 + CODE_ADDR_HI + ((offset >> 24)&0xff) + ((offset >> 16)&0xff);
                    fos.write((":" + Utils.hexToAscii(2) + "0000" + Utils.hexToAscii(CODE_ADDR_HI)
                               + Utils.hexToAscii((offset >> 24)&0xff) + Utils.hexToAscii((offset >> 16)&0xff)
                               + Utils.hexToAscii((~checkSum + 1)&0xff) + "\r\n").getBytes());
                }
                checkSum = 0;
                fos.write(":".getBytes());
                int dataCount;
                // With loProgramMem 512 and lastOffset 530, the records cover 512 to 527 with 16
                // bytes and 528 to 530 with 3.
                if (lastOffset - offset + 1 > DATA_COUNT)
                {
                    dataCount = DATA_COUNT;
                }
                else
                {
                    dataCount = lastOffset - offset + 1;
                }
                fos.write(Utils.hexToAscii(dataCount).getBytes());
                checkSum += dataCount;
                fos.write(Utils.hexToAscii((offset >> 8)&0xff).getBytes());
                checkSum += (offset >> 8)&0xff;
                fos.write(Utils.hexToAscii(offset&0xff).getBytes());
                checkSum += offset&0xff;
                fos.write(Utils.hexToAscii(CODE_DATA).getBytes());
                checkSum += CODE_DATA;
                for (int i = 0; i < dataCount; i++)
                {
                    byte data = getProgramMem(offset + i);
                    fos.write(Utils.hexToAscii(data).getBytes());
                    // Data bytes are added as signed values. Only the low 8 bits of the sum are
                    // used, and they match those of an unsigned sum.
                    checkSum += data;
                }
                // The checksum is the two's complement of the byte sum, so all bytes of a record
                // plus the checksum total 0 modulo 256.
                fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
                fos.write("\r\n".getBytes());
            }
            // The config section is a type 4 record with the upper bits of loConfigMem, followed
            // by a single data record holding every config byte.
            if (isConfigPresent())
            {
                checkSum = 0;
                fos.write(":".getBytes());
                fos.write(Utils.hexToAscii(2).getBytes());
                checkSum += 2;
                fos.write(Utils.hexToAscii(0).getBytes());
                fos.write(Utils.hexToAscii(0).getBytes());
                fos.write(Utils.hexToAscii(CODE_ADDR_HI).getBytes());
                checkSum += CODE_ADDR_HI;
                fos.write(Utils.hexToAscii((device.loConfigMem >> 24)&0xff).getBytes());
                checkSum += (device.loConfigMem >> 24)&0xff;
                fos.write(Utils.hexToAscii((device.loConfigMem >> 16)&0xff).getBytes());
                checkSum += (device.loConfigMem >> 16)&0xff;
                fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
                fos.write("\r\n".getBytes());
                fos.write(":".getBytes());

                checkSum = 0;
                // The data record is addressed by the low 16 bits of loConfigMem and spans
                // hiConfigMem - loConfigMem + 1 bytes.
                int dataCount = device.hiConfigMem - device.loConfigMem + 1;
                fos.write(Utils.hexToAscii(dataCount).getBytes());
                checkSum += dataCount;
                int offset = device.loConfigMem & 0xffff;
                fos.write(Utils.hexToAscii((offset >> 8)&0xff).getBytes());
                checkSum += (offset >> 8)&0xff;
                fos.write(Utils.hexToAscii(offset&0xff).getBytes());
                checkSum += offset&0xff;
                fos.write(Utils.hexToAscii(0).getBytes()); // data record
                checkSum += 0;
                for (int j = device.loConfigMem; j <= device.hiConfigMem; j++)
                {
                    byte data = getConfig(j);
                    fos.write(Utils.hexToAscii(data).getBytes());
                    checkSum += data;
                }
                fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
                fos.write("\r\n".getBytes());
            }

            // The EEPROM section starts with a type 4 record carrying ADDR_HI_EE_DATA, the value
            // loadHexFile routes to eeData.
            if (isEeDataPresent())
            {

                checkSum = 0;
                fos.write(":".getBytes());
                fos.write(Utils.hexToAscii(2).getBytes());
                checkSum += 2;
                fos.write(Utils.hexToAscii(0).getBytes());
                fos.write(Utils.hexToAscii(0).getBytes());
                fos.write(Utils.hexToAscii(CODE_ADDR_HI).getBytes());
                checkSum += CODE_ADDR_HI;
                fos.write(Utils.hexToAscii(0).getBytes());
                checkSum += 0;
                fos.write(Utils.hexToAscii(ADDR_HI_EE_DATA).getBytes());
                checkSum += ADDR_HI_EE_DATA;
                fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
                fos.write("\r\n".getBytes());

                // dataCount shrinks at most once, for a final partial record; after that step the
                // loop offset is past hiEeData, so the loop ends.
                int dataCount = DATA_COUNT;
                for (int offset = device.loEeData; offset <= device.hiEeData; offset += dataCount)
                {
                    fos.write(":".getBytes());
                    checkSum = 0;
                    if (device.hiEeData - offset + 1 < DATA_COUNT)
                    {
                        dataCount = device.hiEeData - offset + 1;
                    }
                    fos.write(Utils.hexToAscii(dataCount).getBytes());
                    checkSum += dataCount;
                    fos.write(Utils.hexToAscii((offset >> 8)&0xff).getBytes());
                    checkSum += (offset >> 8)&0xff;
                    fos.write(Utils.hexToAscii(offset&0xff).getBytes());
                    checkSum += offset&0xff;
                    fos.write(Utils.hexToAscii(CODE_DATA).getBytes());
                    checkSum += CODE_DATA;
                    for (int j = 0; j < dataCount; j++)
                    {
                        byte data = getEeData(offset + j);
                        fos.write(Utils.hexToAscii(data).getBytes());
                        checkSum += data;
                    }
                    fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
                    fos.write("\r\n".getBytes());
                }
            }
            // The end record is :00000001FF, whose checksum comes from the single type byte 1.
            fos.write(":".getBytes());
            checkSum = 0;
            fos.write(Utils.hexToAscii(0).getBytes());
            fos.write(Utils.hexToAscii(0).getBytes());
            fos.write(Utils.hexToAscii(0).getBytes());
            fos.write(Utils.hexToAscii(CODE_EOF).getBytes());
            checkSum++;
            fos.write(Utils.hexToAscii((~checkSum + 1)&0xff).getBytes());
            fos.write("\r\n".getBytes());
        }
        catch (IOException e)
        {
            throw e;
        }
    }


    /* Filename filter for only hex files.
    */
    class HexFilenameFilter implements FilenameFilter
    {
        /**
         * The comparison is case-sensitive, so only names ending in lowercase .hex pass.
         */
        public boolean accept(File dir, String name)
        {
            return (name.endsWith(".hex"));
        }
    }
    // End parsing HEX file


    // start packet processing support

    public void processPacket(byte[] message)
    {
        // Handles one received packet. The retry timer is stopped first so the packet in flight is
        // not resent. A packet arriving with no command pending is dropped, and the code in byte 0
        // selects which record step and which next step run.
        log.log(Log.INFO, "Processing packet. Command: " + Utils.hexToAscii(message[COMMAND]) + "\n");
        retryTimer.stop();
        if (currentCommand == CommandNull)
        {
            log.log(Log.ERROR, "Unexpected packet: dropped\n");
            return;
        }

        // Each branch stores or checks the reply and then sends the next packet, so the
        // transaction advances only when replies arrive.
        switch (message[COMMAND])
        {
            case CommandReadVersion:
                recordFirmwareVersion(message);
                readDeviceId();
                break;
            case CommandReadProgramMemory:
                // The device-ID read uses the program-memory read command, so currentOffset, set
                // by readDeviceId, is what tells it apart. After it, the transaction the user
                // started is resumed.
                if (currentOffset == PicDevice.DEVICE_ID_BASE_ADDRESS)
                {
                    recordDeviceId(message);
                    resumeTransaction();
                    break;
                }
                // During a verify the reply is compared with codeSpace instead of stored, and the
                // first mismatch ends the transaction.
                if (!verifyInd)
                {
                    recordProgramMemory(message);
                }
                else
                {
                    if (!verifyBlock(message))
                    {
                        terminateCommand(COMMAND_TERM_REASON_VERIFY_FAILURE);
                        break;
                    }
                }
                readDeviceNext();
                break;
            case CommandWriteProgramMemory:
                programDeviceNext();
                break;
            case CommandEraseProgramMemory:
                eraseDeviceNext();
                break;
            case CommandReadEeData:
                recordEeData(message);
                readEeDataNext();
                break;
            // A write-EEPROM reply is either for the start-up delay write of a run, which resumes
            // the run, or for a block of a normal EEPROM write.
            case CommandWriteEeData:
                if (startupDelay)
                {
                    resumeTransaction();
                }
                else
                {
                    writeEeDataNext();
                }
                break;
            case CommandReadConfig:
                recordConfig(message);
                readConfigNext();
                break;
            case CommandWriteConfig:
                writeConfigNext();
                break;
            default:
                log.log(Log.ERROR, "Command " + Utils.hexToAscii(message[COMMAND]) + " not supported\n");
        }
    }

    /**
     * Appends one byte to the replay buffer, preceded by DLE when its value equals STX, ETX or
     * DLE. retryCommand replays the buffer with sendRawByte, so the escape has to be stored here.
     */
    public void fillLastCommandSent(int b)
    {
        if ((b == SerialConnection.STX) || (b == SerialConnection.ETX) || (b == SerialConnection.DLE))
        {
            lastCommandSent[lastCommandSentLength++] = SerialConnection.DLE; /* escape character */
        }
        lastCommandSent[lastCommandSentLength++] = (byte)b;
    }


    /**
     * Build command packet for sending to the microcontroller
     */
    public void sendCommand(int command, int dataCount, int offset, byte[] data, int maxAckTimeouts, int ackTimeoutDelay)
    {
        // Builds and sends one packet: two STX, then command, count, address low, high and upper,
        // optional data and checksum, then ETX. The same bytes are kept in lastCommandSent for
        // retries. A nonzero ackTimeoutDelay sets and starts the retry timer, while 0 sends
        // without retry.
        int checksum = 0;
        int buffer;
        maxTimeouts = maxAckTimeouts;
        timeout = 0;

        if (ackTimeoutDelay != 0)
        {
            retryTimer.setDelay(ackTimeoutDelay);
        }

        // With the port closed, nothing is sent and no retry timer is started.
        if (!connection.isOpen()) return;

        log.log(Log.INFO, "Sending command " + command + "\n");

        // init buffer pointer
        lastCommandSentLength = 0;

        // STX
        connection.sendRawByte(SerialConnection.STX);
        // STX and ETX framing bytes go out raw and unescaped; the other bytes go through sendData
        // and fillLastCommandSent.
        lastCommandSent[lastCommandSentLength++] = SerialConnection.STX;

        // STX
        connection.sendRawByte(SerialConnection.STX);
        lastCommandSent[lastCommandSentLength++] = SerialConnection.STX;

        // command
        connection.sendData(command);
        checksum += command;
        fillLastCommandSent(command);

        int count = dataCount;
        // For program writes the count field holds write blocks, not bytes: 16 bytes with a
        // writeBlock of 8 are sent as count 2. Other commands send the byte count.
        if (command == CommandWriteProgramMemory)
        {
            // handle number of program blocks for write
            count = dataCount/device.writeBlock;
            if (dataCount%device.writeBlock != 0)
            {
                log.log(Log.INFO, "WriteProgramMemory: data length"
                                + " in mot multiple of " + device.writeBlock);
            }
        }

        // dataCount
        connection.sendData(count);
        checksum += count;
        fillLastCommandSent(count);

        // address, low byte
        buffer = offset&0xff;
        connection.sendData(buffer);
        checksum += buffer;
        fillLastCommandSent(buffer);

        // address, middle byte
        buffer = (offset&0xff00) >> 8;
        connection.sendData(buffer);
        checksum += buffer;
        fillLastCommandSent(buffer);

        // address, upper byte
        buffer = (offset&0xff0000) >> 16;
        connection.sendData(buffer);
        checksum += buffer;
        fillLastCommandSent(buffer);

        // data block
        if (data != null)
        {
            // Exactly dataCount bytes of data are sent, so the array must hold at least that many.
            for (int i = 0; i < dataCount; i++)
            {
                connection.sendData(data[i]);
                checksum += data[i];
                fillLastCommandSent(data[i]);
            }
        }

        // checksum
        buffer = (~checksum + 1)&0xff;
        // The checksum covers command, count, the three address bytes and the data. For a 2-byte
        // read at 0x000200 the sum is 1 + 2 + 0x00 + 0x02 + 0x00 = 5, which gives 0xFB.
        connection.sendData(buffer);
        fillLastCommandSent(buffer);

        // EOT
        connection.sendRawByte(SerialConnection.ETX);
        lastCommandSent[lastCommandSentLength++] = SerialConnection.ETX;

        if (log.getSeverityLevel() != Log.NONE)
        {
            for (int i = 0; i < lastCommandSentLength; i++)
            {
                log.log(Log.DEBUG, Utils.hexToAscii(lastCommandSent[i]));
            }
            log.log(Log.DEBUG, "\n");

        }
        // Reset passes 0 here, so no retry timer runs for it.
        if (ackTimeoutDelay != 0)
        {
            retryTimer.start();
        }
    }

    /**
     * Called when the retry timer expires and for out-of-range EEPROM or config replies. Until the
     * incremented count reaches maxTimeouts, the stored packet is resent and the timer restarted;
     * at the limit the transaction ends with TIMEOUT and an alert names the operation. With
     * maxTimeouts -1, as for the version request, the count would have to wrap around to stop.
     */
    public void retryCommand()
    {
        // keep copy of current offset
        int failOffset = currentOffset;

        // In command-line mode each call prints a T.
        if (isCli()) cliReportChar('T');

        // if have not retried maximum number
        if (++timeout != maxTimeouts)
        {
            log.log(Log.INFO, "Retry command " + lastCommandSent[2] + ": timeout = " + timeout + "\n");
            for (int i = 0; i < lastCommandSentLength; i++)
            {
                log.log(Log.DEBUG, Utils.hexToAscii(lastCommandSent[i]));
            }
            log.log(Log.DEBUG, "\n");
            // The bytes are replayed raw, because the buffer already holds the escapes.
            for (int i = 0; i < lastCommandSentLength; i++)
            {
                connection.sendRawByte(lastCommandSent[i]);
            }
            retryTimer.start();
        }
        else
        {
            // The operation name and command are captured before terminateCommand clears
            // currentCommand.
            hideProgressDialog();

            // get a copy of the current command, before it gets clobbered
            int failcommand = currentCommand;

            // get string describing operation before it gets cleared
            String operString = getOperationString();
            terminateCommand(COMMAND_TERM_REASON_TIMEOUT);
            new AlertDialog(this, operString, BootloaderResourceBundle.getString("TIMEOUT_WAITING_TEXT"),
                            BootloaderResourceBundle.getString("OPERATION_ABORTED_TEXT"), "");
            // The port is scheduled to close here only when the failed command was the version
            // request or the device-ID read at 0x3ffffe. failOffset holds the offset captured on
            // entry.
            if (failcommand == CommandReadVersion ||
                    (failcommand == CommandReadProgramMemory &&
                     failOffset == PicDevice.DEVICE_ID_BASE_ADDRESS))
            {
                // schedule the port to be closed
                connection.scheduleCloseConnection();
            }
        }
    }


    /**
     * Opens the port and starts the transaction by requesting the firmware version. On failure the
     * transaction ends with the busy or open-failure reason and nothing is sent.
     */
    private void connect()
    {
        try
        {
            connection.openConnection();
        }
        catch (PortInUseException errPort)
        {
            terminateCommand(COMMAND_TERM_REASON_PORT_BUSY);
            hideProgressDialog();
            System.err.println("Error Opening Port! " + errPort.getMessage());
            return;
        }
        catch (SerialConnectionException errPort)
        {
            terminateCommand(COMMAND_TERM_REASON_PORT_OPEN_FAILURE);
            hideProgressDialog();
            System.err.println("Error Opening Port! " + errPort.getMessage());
            return;
        }
        // Verbose command-line runs report each stage on stdout.
        if (isCli() && cliVerbose) cliReportStatus("Opened serial port");

        readVersion();
    }

    /**
     * Runs once the device ID is known and continues with the first step of the operation that was
     * started. Verify shares the read transaction and is told apart by verifyInd.
     */
    private void resumeTransaction()
    {
        switch (currentTransaction)
        {
            case CommandReadProgramMemory:
                if (!verifyInd)
                {
                    readDevice();
                }
                else
                {
                    verifyDevice();
                }
                break;
            case CommandWriteProgramMemory:
                eraseDevice();
                break;
            case CommandWriteEeData:
                // eeDataInd was set by writeEeDataTransaction, so a stand-alone EEPROM write ends
                // without going on to config or reset.
                writeEeData(eeDataInd);
                break;
            case CommandWriteConfig:
                writeConfig();
                break;
            // Run in boot mode 2 takes two steps. runDevice first writes the startup delay, and
            // its reply returns here with startupDelay set. Only then is the reset sent and the
            // run ended.
            case CommandReset:
                if (startupDelay)
                {
                    resetDevice();
                    terminateCommand(COMMAND_TERM_REASON_SUCCESS);
                }
                else
                {
                    runDevice();
                }
                break;
            default:
        }
    }

    /**
     * Stores and shows the version as high.low and marks the command done so readDeviceId can send
     * the next one.
     */
    public void recordFirmwareVersion(byte[] message)
    {
        StringBuffer sb = new StringBuffer();

        if (isCli() && cliVerbose) cliReportStatus("\nEstablished communication with device");


        log.log(Log.DEBUG, "Record firmware version " + message[VERSIONH] + "." + message[VERSIONL] + "\n");

        // Bytes 1 and 2 give 0x0102 here and the text 1.2 below.
        firmwareVersion = ((message[VERSIONH])<<8)|(message[VERSIONL]);
        sb.append(message[VERSIONH]);
        sb.append('.');
        sb.append(message[VERSIONL]);
        firmwareVersionField.setText(sb.toString());

        // command complete
        currentCommand = CommandNull;
    }

    public void readVersion()
    {
        int speed;
        byte[] data = new byte[1];

        if (isCli() && cliVerbose) cliReportStatus("Communicating with microcontroller");

        currentCommand = CommandReadVersion;
        currentOffset = device.hiEeData;// set offset to EEDATA, to get device id later
        // The speed byte is 0xff in user-defined mode; otherwise it is the baud rate in thousands,
        // rounded to nearest, so 115200 gives 115, 57600 gives 58 and 9600 gives 10.
        if (parameters.getBootMode() == 2)
        {
            speed = 0xff;
        }
        else
        {
            speed = (parameters.getBaudRate() + 500)/1000;
        }
        data[0] = (byte)speed;
        // Sent with maxTimeouts -1 and a 100 ms delay, so the request is resent every 100 ms until
        // the device answers.
        sendCommand(CommandReadVersion, 1, currentOffset, data, -1/*retryMax*/, 100/*delay*/);
    }

    /**
     * Derives the device ID from the two bytes read at DEVICE_ID_BASE_ADDRESS, picks the matching
     * device and fills the device Choice.
     */
    public void recordDeviceId(byte[] message)
    {

        if (message[COMMAND] != currentCommand)
        {
            log.log(Log.ERROR, "Unexpected command " + message[COMMAND] + " received: "
                            + "was expecting command " + currentCommand);
            terminateCommand(COMMAND_TERM_REASON_UNEXPECTED_MESSAGE);
            return;
        }

        // The low 5 bits of the first byte are dropped: bytes 0x40 and 0x12 give 0x40 >> 5 = 2
        // plus 0x12 << 3 = 144, so ID 146.
        deviceId = (( (message[DATA]) & 0xFF)>>5);
        deviceId = deviceId + ((((message[DATA+1]) & 0xFF)<<3));
        deviceIdRaw[0] = (message[DATA]) & 0xFF;
        deviceIdRaw[1] = (message[DATA+1]) & 0xFF;

       
        // An ID the table lacks gets a placeholder layout with the ID in its name.
        device = getPicDevice(deviceId);
        if (device==null)
        {            
            device = new PicDevice(BootloaderResourceBundle.getString("UNKNOWN_TEXT") + " ID#" + deviceId, 
                                           512, 0x7fff, 0, 0xff, 
                                           "FOSC20,BORV,BOREN,PWRTEN," +
                                           "WDTPS20,WDTEN,DEBUG," +
                                           "LVP,STVREN,CP1,CP0,CPD,CPB," +
                                           "WRT1,WRT0,WRTD,WRTB,WRTC," +
                                           "EBTR1,EBTR0,EBTRB");
        }
        deviceIdChoice.removeAll();
        // For a device with an alternate, tempDevice is the device itself when its name ends in 39
        // or 90; otherwise it is the alternate, whose alternateDevice is pointed back at device.
        // The Choice lists tempDevice's alternate first, and pic18fxx2Ind decides which of the two
        // becomes current. When it is set, the first entry stays selected, as an AWT Choice
        // selects the first item added.
        if (device.alternateDevice != null)
        {
            PicDevice tempDevice;
            if ( (device.name.endsWith("39")) || (device.name.endsWith("90")))
            {
                tempDevice = device;
            }
            else
            {
                tempDevice = device.alternateDevice;
                tempDevice.alternateDevice = device;
            }
            deviceIdChoice.add(tempDevice.alternateDevice.name);
            deviceIdChoice.add(tempDevice.name);
            if (parameters.getPic18fxx2Ind())
            {
                device = tempDevice.alternateDevice;
            }
            else
            {
                deviceIdChoice.select(tempDevice.name);
                device = tempDevice;
            }
        }
        else
        {
            deviceIdChoice.add(device.name);
        }

        // For a read, the range ends at the identified device's top address.
        if (currentTransaction == CommandReadProgramMemory)
        {
            // initialize for read device
            lastWriteOffset = device.hiProgramMem;
        }

        // command complete
        currentCommand = CommandNull;
    }

    /*
     * Read the device ID.
     */
    public void readDeviceId()
    {
        // Asks for the 2 device-ID bytes with the program-memory read command; processPacket
        // recognises the reply by currentOffset.
        int dataCount = 2;

        currentCommand = CommandReadProgramMemory; //prepare to read program memory
        currentOffset = PicDevice.DEVICE_ID_BASE_ADDRESS; // locations of device id, low byte
        sendCommand(CommandReadProgramMemory, dataCount, currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Stores the reply data into codeSpace at the address the reply carries, not at currentOffset.
     */
    public void recordProgramMemory(byte[] message)
    {
        // ADDRU 0x00, ADDRH 0x02 and ADDRL 0x10 give address 0x000210.
        int offset = (((message[ADDRU]) & 0xFF)<<16) + (((message[ADDRH]) & 0xFF)<<8) + ((message[ADDRL]) & 0xFF);
        int dataCount = (message[DATALEN]) & 0xFF;

        log.log(Log.DEBUG, "Read address " + offset + "\n");

        for (int i = 0; i < dataCount; i++)
        {
            codeSpace[offset + i] = message[DATA + i];
        }
    }

    /*
     * ReadDeviceTransaction is the process of connecting to the bootloader in the micro-controller,
     * determining the device, and reading from the device to initialize the PC memory map
     */
    public void readDeviceTransaction()
    {
        // Starts a full read: program memory, then EEPROM if the device has any, then config.
        // Verify enters here too, with verifyInd already set.
        currentTransaction = CommandReadProgramMemory;
        connect();
        // lastWriteOffset is set after connect returns, from whichever device is current then;
        // recordDeviceId sets it again for the identified device during a read.
        lastWriteOffset = device.hiProgramMem;
    }

    /**
     * Sends the first read at the bottom of program memory; each reply leads to readDeviceNext.
     */
    public void readDevice()
    {
        currentCommand = CommandReadProgramMemory;
        currentOffset = device.loProgramMem;   //Start with lowest memory location

        percent = 0;

        reportProgress(percent);

        sendCommand(CommandReadProgramMemory, parameters.getMaxPacketSize(), currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Advances by the packet size and reads again until currentOffset passes lastWriteOffset, then
     * moves on to EEPROM or config.
     */
    public void readDeviceNext()
    {
        currentOffset += parameters.getMaxPacketSize();
        // With loProgramMem 512, lastWriteOffset 4607 and currentOffset 2560, this gives 2048 *
        // 100 / 4095 = 50.
        percent = ((currentOffset - device.loProgramMem)*100)/(lastWriteOffset - device.loProgramMem);

        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        if (currentOffset > lastWriteOffset)
        {
            // A device whose EEPROM bounds are equal is treated as having no EEPROM, so config is
            // read next.
            if (device.hiEeData != device.loEeData)
            {
                readEeData();
            }
            else
            {
                readConfig();
            }
            return;
        }

        sendCommand(CommandReadProgramMemory, parameters.getMaxPacketSize(),  currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }


    /**
     * First step of a program transaction: erases from the bottom of program memory, one erase
     * block per packet.
     */
    private void eraseDevice()
    {
        currentCommand = CommandEraseProgramMemory;
        currentOffset = device.loProgramMem;

        percent = 0;

        reportProgress(percent);

        int dataCount = 1;
        sendCommand(CommandEraseProgramMemory, dataCount, currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Steps by device.eraseBlock until past lastWriteOffset, then starts writing. Erasing takes
     * the first 12 percent of the bar: at 2560 within 512 to 4607 it shows 12 * 2048 / 4095 = 6.
     */
    public void eraseDeviceNext()
    {
        currentOffset += device.eraseBlock;
        if (currentOffset > lastWriteOffset)
        {
            programDevice();
            return;
        }
        percent = (12*(currentOffset - device.loProgramMem))/(lastWriteOffset - device.loProgramMem);
        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }
        int dataCount = 1;
        sendCommand(CommandEraseProgramMemory, dataCount, currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }


    /**
     * Starts programming. After the ID read, resumeTransaction erases, then programDeviceNext
     * writes and moves on to EEPROM, config or reset as the settings say.
     */
    public void programDeviceTransaction()
    {
        currentTransaction = CommandWriteProgramMemory;
        connect();
 
     
        // find last non-empty program location
        lastWriteOffset = device.hiProgramMem;
        // The scan stops at the highest byte that is not 0xff, and writing ends there in whole
        // 16-byte packets.
        while (lastWriteOffset >= device.loProgramMem && codeSpace[lastWriteOffset] == -1)
        {
            lastWriteOffset--;
        }
        log.log(Log.DEBUG, "Last address = " + lastWriteOffset + "\n");

    }


    /**
     * Sends the first 16-byte block at the bottom of program memory once the erase is done.
     */
    private void programDevice()
    {
        byte[] data = new byte[WRITE_DATA_SIZE];
        currentOffset = device.loProgramMem;
        currentCommand = CommandWriteProgramMemory;

        // send first block after erase
        for (int i = 0; i < WRITE_DATA_SIZE; i++)
        {
            data[i] = codeSpace[currentOffset + i];
        }
        int dataCount = WRITE_DATA_SIZE;
        sendCommand(CommandWriteProgramMemory, dataCount, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }


    /**
     * Sends the next 16 bytes after each write reply. Past lastWriteOffset, the next step is
     * EEPROM if enabled and present, else config if enabled, else an optional reset and success.
     */
    public void programDeviceNext()
    {
        byte[] data = new byte[WRITE_DATA_SIZE];
        currentOffset += WRITE_DATA_SIZE;

        // see if there is more program memory to write
        if (currentOffset > lastWriteOffset)
        {
            if (parameters.getProgramEeData() && device.hiEeData != device.loEeData)
            {
                setProgressStatus(BootloaderResourceBundle.getString("WRITING_DEVICE_EEPROM_DATA_TEXT"));
                writeEeData(false);
            }
            else if (parameters.getProgramConfig())
            {
                setProgressStatus(BootloaderResourceBundle.getString("WRITING_DEVICE_CONFIG_TEXT"));
                writeConfig();
            }
            else
            {
                if (parameters.getProgramReset())
                {
                    resetDevice();
                }
                terminateCommand(COMMAND_TERM_REASON_SUCCESS);
            }
            return;
        }
        // Writing fills the bar from 12 to 100: at 2560 within 512 to 4607 it shows 12 + 2048 * 88
        // / 4095 = 56.
        percent = 12 + ((currentOffset - device.loProgramMem)*88)/(lastWriteOffset - device.loProgramMem);
        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        // send next block
        for (int i = 0; i < WRITE_DATA_SIZE; i++)
        {
            data[i] = codeSpace[currentOffset + i];
        }
        int dataCount = WRITE_DATA_SIZE;
        sendCommand(CommandWriteProgramMemory, dataCount, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Compares a read reply with codeSpace starting at currentOffset. The first differing byte is
     * reported with its address, read value and expected value, and false is returned. Replies to
     * other commands return true without a check.
     */
    public boolean verifyBlock(byte[] message)
    {
        int dataCount = (message[DATALEN]) & 0xFF;

        switch (currentCommand)
        {
            case CommandReadProgramMemory:
                for (int i = 0; i < dataCount; i++)
                {
                    if (message[DATA+i] != codeSpace[currentOffset+i])
                    {
                        hideProgressDialog();
                        if (cliFilename != null)
                        {

                            System.err.println(BootloaderResourceBundle.getString("VERIFICATION_FAILED_TEXT")+ ": " + (currentOffset + i));
                        }
                        else
                        {
                            new AlertDialog(this, BootloaderResourceBundle.getString("VERIFYING_DEVICE_TEXT"),
                                        BootloaderResourceBundle.getString("VERIFICATION_FAILED_TEXT"), "" + (currentOffset + i),
                                        BootloaderResourceBundle.getString("READ_TEXT")+": " + Utils.hexToAscii(message[DATA+i]) + ", " +
                                        BootloaderResourceBundle.getString("EXPECTED_TEXT")+": "
                                            + Utils.hexToAscii(codeSpace[currentOffset+i])+".");
                        }
                        return false;
                    }
                }
                break;
            default:
        }
        return true;
    }

    /**
     * Verify is a read with verifyInd set, so the same packet flow runs but program replies are
     * compared instead of stored.
     */
    public void verifyDeviceTransaction()
    {
        verifyInd = true;
        readDeviceTransaction();
    }

    /**
     * Limits the verify to the last non-blank byte of codeSpace; with a blank image it goes
     * straight to EEPROM.
     */
    public void verifyDevice()
    {
        lastWriteOffset = device.hiProgramMem;
        while (lastWriteOffset >= device.loProgramMem && codeSpace[lastWriteOffset] == -1)
        {
            lastWriteOffset--;
        }
        log.log(Log.DEBUG, "Last address to verify is " + lastWriteOffset + "\n");
        if (lastWriteOffset < device.loProgramMem)
        {
            readEeData();
            return;
        }
        readDevice();
    }

    /**
     * Stores an EEPROM read reply at the address it carries and logs the bytes. A reply outside
     * the EEPROM range is treated as stray and triggers a resend, which counts toward maxTimeouts.
     */
    public void recordEeData(byte[] message)
    {
        StringBuffer sb = new StringBuffer();
        int offset = (((message[ADDRU]) & 0xFF)<<16) + (((message[ADDRH]) & 0xFF)<<8) + ((message[ADDRL]) & 0xFF);
        int dataCount = (message[DATALEN]) & 0xFF;

        if ((offset < device.loEeData) || (offset > device.hiEeData))
        {
            log.log(Log.ERROR, "Error: EEPROM data address " + offset + " out of range\n");
            retryCommand(); // maybe stray packet
            return;
        }

        for (int i = 0; i < dataCount; i++)
        {
            eeData[offset - device.loEeData + i] = message[DATA + i];
        }

        sb.append("EEPROM Data " + Utils.hexToAscii(message[ADDRU]) + Utils.hexToAscii(message[ADDRH]) +
                          Utils.hexToAscii(message[ADDRL]) + ": ");
        for (int i = 0; i < dataCount; i++)
        {
            sb.append(Utils.hexToAscii(message[DATA + i]));
        }
        sb.append("\n");
        log.log(Log.INFO, sb.toString());
    }

    /**
     * Starts reading EEPROM from its lowest address, one packet-size block per request.
     */
    public void readEeData()
    {
        currentCommand = CommandReadEeData;
        currentOffset = device.loEeData;// initialize address

        setProgressStatus(BootloaderResourceBundle.getString("READING_DEVICE_EEPROM_DATA_TEXT"));

        percent = 0;
        reportProgress(percent);

        sendCommand(CommandReadEeData, parameters.getMaxPacketSize(), currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Mirrors readDeviceNext for EEPROM and moves on to config after the last block.
     */
    public void readEeDataNext()
    {
        currentOffset += parameters.getMaxPacketSize();
        percent = ((currentOffset - device.loEeData)*100)/(device.hiEeData - device.loEeData);

        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        if (currentOffset > device.hiEeData)
        {
            readConfig();
            return;
        }

        sendCommand(CommandReadEeData, parameters.getMaxPacketSize(),  currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Stand-alone EEPROM write; eeDataInd keeps it from going on to config or reset.
     */
    public void writeEeDataTransaction()
    {
        currentTransaction = CommandWriteEeData;
        currentOffset = device.loEeData;
        eeDataInd = true;
        connect();
    }


    /**
     * Sends the first writeBlock bytes of eeData. eeDataInd is false when this is called from
     * programDeviceNext, so the write then continues to config or reset.
     */
    public void writeEeData(boolean eeDataInd)
    {
        byte[] data = new byte[device.writeBlock];

        this.eeDataInd = eeDataInd;
               
        currentCommand = CommandWriteEeData;
        currentOffset = device.loEeData;

        percent = 0;
        reportProgress(percent);
        for (int i = 0; i < device.writeBlock; i++)
        {
            data[i] = eeData[currentOffset- device.loEeData + i];
        }
        sendCommand(CommandWriteEeData, device.writeBlock, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    public void writeEeDataNext()
    {
        byte[] data = new byte[device.writeBlock];
        currentOffset += device.writeBlock;

        // may be more data to write
        percent = ((currentOffset - device.loEeData)*100)/(device.hiEeData - device.loEeData);
        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        // no more data
        if (currentOffset > device.hiEeData)
        {
            // After the last block, a chained write goes on to config if that is enabled, or else
            // resets if that is enabled; a stand-alone write just ends.
            if (parameters.getProgramConfig() && !eeDataInd)
            {
                setProgressStatus(BootloaderResourceBundle.getString("WRITING_DEVICE_CONFIG_TEXT"));
                writeConfig();
            }
            else
            {
                if (!eeDataInd && parameters.getProgramReset())
                {
                    resetDevice();
                }
                terminateCommand(COMMAND_TERM_REASON_SUCCESS);
            }
            return;
        }
        // send next data block
        for (int i = 0; i < device.writeBlock; i++)
        {
            data[i] = eeData[currentOffset - device.loEeData + i];
        }
        sendCommand(CommandWriteEeData, device.writeBlock, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Run: after the ID read, resumeTransaction calls runDevice.
     */
    public void runDeviceTransaction()
    {
        currentTransaction = CommandReset;
        connect();
    }

    /**
     * In boot mode 2 the start-up delay is written first and the reset follows its reply;
     * otherwise the reset is sent and the run ends at once.
     */
    private void runDevice()
    {
        if (parameters.getBootMode() == 2)
        {
            writeStartupDelay(0);
            return;
        }

        resetDevice();
        terminateCommand(COMMAND_TERM_REASON_SUCCESS);
    }

    /**
     * Sends the reset with no retries and no retry timer, since no reply is expected.
     * currentCommand stays at CommandReset until terminateCommand clears it.
     */
    private void resetDevice()
    {
        currentCommand = CommandReset;
        // no response expected;
        sendCommand(CommandReset, 1/*dataCount*/, 0 /*offset*/, null, -1, 0);
    }

    /**
     * Writes one byte, the delay cast to a byte, at the top of the EEPROM range. startupDelay
     * makes processPacket send its reply to resumeTransaction instead of writeEeDataNext.
     */
    public void writeStartupDelay(int msecDelay)
    {
        byte[] data = new byte[1];
        startupDelay = true;
        currentCommand = CommandWriteEeData;
        currentOffset = device.hiEeData; //write to edata area

        data[0] = (byte)msecDelay;
        sendCommand(CommandWriteEeData, 1, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Stores one config byte from a read reply at the address it carries and logs it; an address
     * outside the config range triggers a resend.
     */
    public void recordConfig(byte[] message)
    {
        StringBuffer sb = new StringBuffer();
        int offset = (message[ADDRU]<<16) + (message[ADDRH]<<8) + message[ADDRL];

        if ((offset < device.loConfigMem) || (offset > device.hiConfigMem))
        {
            log.log(Log.ERROR, "Error: Config address " + offset + " out of range\n");
            retryCommand();
            return;
        }

        // update data
        config[offset - device.loConfigMem] = message[DATA];

        sb.append("Config " + Utils.hexToAscii(message[ADDRU]) + Utils.hexToAscii(message[ADDRH]) +
                          Utils.hexToAscii(message[ADDRL]));
        sb.append(": " + Utils.hexToAscii(message[DATA]) + "\n");
        log.log(Log.INFO, sb.toString());
    }


    /**
     *  Read config bits from microcontroller
     */
    public void readConfig()
    {
        // Config is read one byte per request, from loConfigMem upward.
        currentCommand = CommandReadConfig;
        currentOffset = device.loConfigMem;

        setProgressStatus(BootloaderResourceBundle.getString("READING_DEVICE_CONFIG_TEXT"));
        percent = 0;
        reportProgress(percent);
        sendCommand(CommandReadConfig, 1, currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * After the last byte the read ends: a plain read redraws the dump, a verify reports success,
     * and both end the transaction.
     */
    public void readConfigNext()
    {
        currentOffset++;
        percent = ((currentOffset - device.loConfigMem)*100)/(device.hiConfigMem - device.loConfigMem);
        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        if (currentOffset > device.hiConfigMem)
        {
            hideProgressDialog();

            if (!verifyInd)
            {
                refreshMemory();
            }
            else
            {
                if (cliFilename != null)
                {
                    System.out.println(BootloaderResourceBundle.getString("VERIFICATION_SUCCESSFUL_TEXT"));
                }
                else
                {
                    new AlertDialog(this, BootloaderResourceBundle.getString("VERIFYING_DEVICE_TEXT"),
                                    BootloaderResourceBundle.getString("VERIFICATION_SUCCESSFUL_TEXT"), "", "");
                }
                verifyInd = false;
            }
            terminateCommand(COMMAND_TERM_REASON_SUCCESS);
            return;
        }

        sendCommand(CommandReadConfig, 1, currentOffset, null, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    public void writeConfigTransaction()
    {
        currentTransaction = CommandWriteConfig;
        configInd = true;
        connect();
    }

    /**
     * Sends config bytes one per packet from loConfigMem, and writeConfigNext sends the rest.
     */
    private void writeConfig()
    {
        byte[] data = new byte[1];
       
        currentCommand = CommandWriteConfig;
        currentOffset = device.loConfigMem;
        
        percent = 0;
        reportProgress(percent);

        // send first config byte
        data[0] = config[currentOffset - device.loConfigMem];
        sendCommand(CommandWriteConfig, 1, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * After the last byte, a reset follows only for a write chained from programming, and only if
     * enabled.
     */
    public void writeConfigNext()
    {
        byte[] data = new byte[1];
        currentOffset++;

        // may be more config bits to write
        percent = ((currentOffset - device.loConfigMem)*100)/(device.hiConfigMem - device.loConfigMem);
        if (percent != lastPercent)
        {
            reportProgress(percent);
            lastPercent = percent;
        }

        // all done?
        if (currentOffset > device.hiConfigMem)
        {
            if (!configInd && parameters.getProgramReset())
            {
                resetDevice();
            }
            terminateCommand(COMMAND_TERM_REASON_SUCCESS);
            return;
        }

        // send another byte of  config
        data[0] = config[currentOffset - device.loConfigMem];
        sendCommand(CommandWriteConfig, 1, currentOffset, data, parameters.getMaxTimeouts(), parameters.getTimeoutDelay());
    }

    /**
     * Returns the stored packet as hex text, escapes included.
     */
    public String getLastCommand()
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < lastCommandSentLength; i++)
        {
            sb.append(Utils.hexToAscii(lastCommandSent[i]));
        }
        return sb.toString();
    }

    /**
     * Fills the device's program, config and EEPROM ranges with 0xff; bytes outside those ranges
     * keep their old values.
     */
    public void eraseMemory()
    {
        for (int i = device.loProgramMem; i <= device.hiProgramMem; i++)
        {
            codeSpace[i] = (byte)0xff;
        }
        for (int i = device.loConfigMem; i <= device.hiConfigMem; i++)
        {
            config[i - device.loConfigMem] = (byte)0xff;
        }

        for (int i = device.loEeData; i <= device.hiEeData; i++)
        {
            eeData[i - device.loEeData] = (byte)0xff;
        }
    }

    /**
     * Only ever raises device.hiProgramMem, changing the device object in place.
     */
    public void resizeMemory(int lastAddress)
    {
        if (device.hiProgramMem < lastAddress)
        {
            device.hiProgramMem = lastAddress;
        }
    }

    /**
     * Rebuilds the whole dump. It shows 16 program bytes per row with a 4-digit address, or 6
     * digits when memory goes past 0xffff, then one config byte per row, the two device-ID bytes
     * and 8 EEPROM bytes per row, with a space after every second byte.
     */
    public void refreshMemory()
    {
        StringBuffer sb = new StringBuffer();
        memoryArea.setText("");
        for (int i = device.loProgramMem; i <= device.hiProgramMem; i++)
        {
            if (i%16 == 0)
            {
                if (device.hiProgramMem > 0xffff)
                {
                    sb.append(Utils.hexToAscii(i >> 16) + Utils.hexToAscii(i >> 8) + Utils.hexToAscii(i&0xff)+ ": ");
                }
                else
                {
                    sb.append(Utils.hexToAscii(i >> 8) + Utils.hexToAscii(i&0xff)+ ": ");
                }
            }
            sb.append(Utils.hexToAscii(codeSpace[i]));
            if ((i + 1)%2 == 0)
            {
                sb.append(" ");
            }
            if ((i + 1)%16 == 0)
            {
                sb.append("\n");
            }
        }

        sb.append("\nConfig:\n");
        for (int i = device.loConfigMem; i <= device.hiConfigMem; i++)
        {
            sb.append(Utils.hexToAscii((i >> 16) &0xff) + Utils.hexToAscii((i >> 8) &0xff)+ Utils.hexToAscii(i&0xff) + ": ");
            sb.append(Utils.hexToAscii(config[i - device.loConfigMem]));
            sb.append("\n");
        }

        sb.append("\nDevice ID:\n");
        for (int index=0; index<=1;index++)
        {
            sb.append(Utils.hexToAscii(( (PicDevice.DEVICE_ID_BASE_ADDRESS+index) >> 16) &0xff) + Utils.hexToAscii(( (PicDevice.DEVICE_ID_BASE_ADDRESS+index) >> 8) & 0xff) + Utils.hexToAscii((PicDevice.DEVICE_ID_BASE_ADDRESS+index)&0xff) + ": ");

            sb.append(Utils.hexToAscii(deviceIdRaw[index]));
            sb.append("\n");
        }

        sb.append("\nEEPROM Data:\n");
        for (int i = device.loEeData; i <= device.hiEeData; i++)
        {
            if (i%8 == 0)
            {
                sb.append(Utils.hexToAscii(i >> 8) + Utils.hexToAscii(i&0xff) + ": ");
            }
            sb.append(Utils.hexToAscii(eeData[i - device.loEeData]));
            if ((i + 1)%2 == 0)
            {
                sb.append(" ");
            }
            if ((i + 1)%8 == 0)
            {
                sb.append("\n");
            }
        }

        memoryArea.setText(sb.toString());
    }

    /**
     * Returns 0 and logs an error for addresses above hiProgramMem.
     */
    public byte getProgramMem(int i)
    {
        if (i > device.hiProgramMem)
        {
            log.log(Log.ERROR, "Invalid program address access: " + i + "\n");
            return 0;
        }
        return codeSpace[i];
    }

    /**
     * Skips bytes outside the current program range apart from logging them, which is how data
     * beyond a smaller device is dropped.
     */
    public void loadProgramMem(int i, byte data)
    {
        if (i < device.loProgramMem || i > device.hiProgramMem)
        {
            log.log(Log.ERROR, "Invalid address access: " + i + "\n");
            return;
        }
        codeSpace[i] = data;
    }

    /**
     * The config and EEPROM accessors take absolute addresses and subtract the low bound.
     * Out-of-range reads return 0 and out-of-range writes are skipped, each with an error log.
     */
    public byte getConfig(int i)
    {
        if (i < device.loConfigMem || i > device.hiConfigMem)
        {
            log.log(Log.ERROR, "Invalid config address access: " + i + "\n");
            return 0;
        }
        return config[i - device.loConfigMem];
    }

    public void loadConfig(int i, byte data)
    {
        if (i < device.loConfigMem || i > device.hiConfigMem)
        {
            log.log(Log.ERROR, "Invalid config address access: " + i + "\n");
            return;
        }
        config[i - device.loConfigMem] = data;
    }

    public byte getEeData(int i)
    {
        if (i < device.loEeData || i > device.hiEeData)
        {
            log.log(Log.ERROR, "Invalid EEPROM Data address access: " + i + "\n");
            return 0;
        }
        return eeData[i - device.loEeData];
    }

    public void loadData(int i, byte data)
    {
        if (i < device.loEeData || i > device.hiEeData)
        {
            log.log(Log.ERROR, "Invalid EEPROM data address access: " + i + "\n");
            return;
        }
        eeData[i - device.loEeData] = data;
    }

    public PicDevice getDevice()
    {
        return device;
    }

    /**
     * Names the pending command for the timeout alert; erase and reset fall under Unknown command.
     */
    public String getOperationString()
    {
        switch (currentCommand)
        {
            case CommandReadVersion:
                return "Read Firmware Version";
            case CommandReadProgramMemory:
                if (currentOffset == PicDevice.DEVICE_ID_BASE_ADDRESS)
                {
                    return "Read Device ID";
                }
                return "Read Program Memory";
            case CommandWriteProgramMemory:
                return "Write Program Memory";
            case CommandReadEeData:
                return "Read EEPROM Data";
            case CommandWriteEeData:
                return "Write EEPROM Data";
            case CommandReadConfig:
                return "Read Config";
            case CommandWriteConfig:
                return "Write Config";
            default:
                return "Unknown command";
        }
    }

    /**
     * Ends any transaction: stops retries, clears both command states and all four flags, resets
     * progress, schedules the port to close and reports the reason. In command-line mode it then
     * exits with EXIT_NORMAL for success and EXIT_ERROR otherwise.
     */
    public void terminateCommand(int terminationReason)
    {
        retryTimer.stop();
        currentTransaction = CommandNull;
        currentCommand = CommandNull;
        verifyInd = false;
        eeDataInd = false;
        configInd = false;
        startupDelay = false;
        hideProgressDialog();
        reportProgress(0);
        lastPercent = 0;
        connection.scheduleCloseConnection();
        commandTerminated(terminationReason);
        if (isCli())
        {
            // in command line mode, exit with a status reflecting the result
            if (terminationReason == COMMAND_TERM_REASON_SUCCESS)
                System.exit(EXIT_NORMAL);
            else
            {
                System.exit(EXIT_ERROR);
            }
        }
    }

    /**
     * Returns loProgramMem - 1 when program memory is entirely blank.
     */
    public int getProgramLastAddress()
    {
        int n = device.hiProgramMem; // start with top address
        // work backwards from top to find first non-blank location
        while (n >= device.loProgramMem && codeSpace[n] == -1)
        {
            n--;
        }
        return n;
    }

    /**
     * True when any byte in the range differs from 0xff; saveHexFile writes the section only then.
     */
    public boolean isEeDataPresent()
    {
        // if any eeData not blank
        for (int offset = device.loEeData; offset <= device.hiEeData; offset++)
        {
            if (eeData[offset - device.loEeData] != (byte)0xff)
            {
                return true;
            }
        }
        return false;
    }

    public boolean isConfigPresent()
    {
        // if any config value not blank
        for (int offset = device.loConfigMem; offset <= device.hiConfigMem; offset++)
        {
            if (config[offset - device.loConfigMem] != (byte)0xff)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the version and device ID so values from an earlier connection are not reused.
     */
    public void openConnection()
    {
        firmwareVersion = 0;
        deviceId = 0;
    }

    /**
     * If a transaction is still running when this is called, its state is cleared and
     * commandTerminated hides the dialog and restores the cursor without an alert.
     */
    public void closeConnection()
    {
        if (currentTransaction != CommandNull)
        {
            currentTransaction = CommandNull;
            currentCommand = CommandNull;
            hideProgressDialog();
            commandTerminated(COMMAND_TERM_REASON_RESOURCE_NOT_AVAILABLE);
        }
    }
}
