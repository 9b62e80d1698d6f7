import java.util.StringTokenizer;

/**
 * The PicDevice class represents a specific PIC microcontroller and
 * collects key information about it.
 *
 */
public class PicDevice {

    /**
     * The maximum size, in bytes, of the program memory area
     * of any PIC 18F device supported by this application.
     *
     */
    public static final int MAX_PROGRAM_MEMORY_SIZE = 131072;

    /**
     * The maximum size, in bytes, of the data EEPROM area
     * of any PIC 18F device supported by this application.
     *
     */
    public static final int MAX_EEDATA_SIZE = 1024;

    /**
     * The size, in bytes, of the configuration words area of a PIC 18F
     * microcontroller.
     *
     */
    public static final int CONFIG_SIZE = 14;

    /** The lowest address of the configuration bits of the PIC */
    public static final int CONFIGURATION_ADDRESS_LO = 0x300000;
    
    /** The highest address of the configuration bits of the PIC */
    public static final int CONFIGURATION_ADDRESS_HI = 0x30000d;
    
    /** The address of the ID of the PIC */
    public static final int DEVICE_ID_BASE_ADDRESS = 0x3ffffe;

    /** The name of the PIC device */
    public String name;

    /**
     * The lowest address in the program memory area of the PIC.
     * */
    public int loProgramMem;

    /**
     * The highest address in the program memory area of the PIC.
     * */
    public int hiProgramMem;

    /** The lowest address of the configuration words area of the PIC */
    public int loConfigMem;

    /** The highest address of the configuration words area of the PIC */
    public int hiConfigMem;

    /**
     * The lowest address in the electrically erasable data
     * area of the PIC.
     * */
    public int loEeData;

    /**
     * The highest address in the electrically erasable data
     * area of the PIC.
     * */
    public int hiEeData;

    /**
     * The smallest block of program memory that can be written
     * at one time on this PIC device.
     *
     */
    public int writeBlock;

    /**
     * The smallest block of program memory that can be read
     * at one time on this PIC device.
     *
     */
    public int readBlock;

    /**
     * The smallest block of program memory that can be erased
     * at one time on this PIC device.
     *
     */
    public int eraseBlock;

    /** The configuration bit information for this device */
    public ConfigurationBits configBits;

    /** An alternate PIC device compatible with this PIC device */
    public PicDevice alternateDevice;

    /**
     * This constructor differs from the next one in that it is passed
     * the PIC memory information directly.
     *
     * @param target the target name of the device
     * @param _loProgramMem the lowest address in the program
     * memory area of the PIC
     * @param _hiProgramMem the highest address in the program
     * memory area of the PIC
     * @param _loEeData the lowest address in the data eeprom
     * area of the PIC
     * @param _hiEeData the highest address in the data eeprom
     * area of the PIC
     * @param _configBitsString the string which describes the configuration
     * bits of this device
     */
    public PicDevice(String target,
                     int _loProgramMem,
                     int _hiProgramMem,
                     int _loEeData,
                     int _hiEeData,
                     String _configBitsString) {
        this.name = target;

        loProgramMem = _loProgramMem;
        hiProgramMem = _hiProgramMem;
        // Every device gets the same configuration range, 0x300000 to 0x30000d, which is 14 bytes
        // and matches CONFIG_SIZE.
        loConfigMem = CONFIGURATION_ADDRESS_LO;
        hiConfigMem = CONFIGURATION_ADDRESS_HI;
        loEeData = _loEeData;
        hiEeData = _hiEeData;

        configBits = new ConfigurationBits(_configBitsString);

        alternateDevice = null;

        // Block sizes are the same for every device and are not taken from the arguments.
        initBlockLengths();
    }

    /*
     * Initializes the read, write, and erase block sizes for the PIC.
     * 
     */
    private void initBlockLengths() {
        // Sizes in bytes: write 8, erase 64, read 1.
        writeBlock = 8;
        eraseBlock = 64;
        readBlock = 1;
    }

    /**
     * This constructor differs from the previous one in that it is passed
     * the attribute information as a comma-separated string of hex values.
     *
     * @param target The name of the device
     * @param attributes The attributes of the device
     */
    public PicDevice(String target,
                     String attributes) {

        // Fields are comma separated; StringTokenizer skips empty fields, so ",," counts as one
        // separator.
        StringTokenizer st = new StringTokenizer(attributes, ",");

        this.name = target;

        loConfigMem = CONFIGURATION_ADDRESS_LO;
        hiConfigMem = CONFIGURATION_ADDRESS_HI;
        
        alternateDevice = null;
        
        initBlockLengths();

        // Any early return leaves the remaining addresses at 0 and configBits null. The first
        // field is read and ignored.
        if (!st.hasMoreTokens()) return;
        // Skip the first attribute
        st.nextToken();

        if (!st.hasMoreTokens()) return;
        // Fields are hex, e.g. "7FFF" gives 32767; a non-hex field throws NumberFormatException
        // out of the constructor.
        loProgramMem = Integer.parseInt(st.nextToken(), 16);

        if (!st.hasMoreTokens()) return;
        hiProgramMem = Integer.parseInt(st.nextToken(), 16);

        if (!st.hasMoreTokens()) return;
        loEeData = Integer.parseInt(st.nextToken(), 16);

        if (!st.hasMoreTokens()) return;
        hiEeData = Integer.parseInt(st.nextToken(), 16);

        // The remaining fields are joined again with commas, so the configuration string keeps its
        // separators, e.g. tokens "a", "b" give "a,b". An empty field in between is dropped.
        String bitsString = "";

        while (st.hasMoreTokens()) {
            bitsString = bitsString.concat(st.nextToken());
            if (st.hasMoreTokens())
                bitsString = bitsString.concat(",");
        }
        // With no fields left after the EEPROM range, this gets an empty string.
        configBits = new ConfigurationBits(bitsString);
    }

    /**
     * This method retrieves the object that describes
     * the PIC device's configuration bits.
     *
     * @return The ConfigurationBits object that describes the configuration
     * bits of this PIC device
     */
    public ConfigurationBits getConfigBits() {
        return configBits;
    }

    /**
     * This method retrieves the String that describes
     * the PIC device's configuration bits.
     *
     * @return A string describing the configuration bits of this
     * PIC device
     */
    public String getConfigBitsString() {
        return configBits.toString();
    }
}
