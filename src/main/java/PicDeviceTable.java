import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The devices the program knows, keyed by device ID: the device-ID word at 0x3FFFFE shifted
 * right by 5. The table is read from the PicDeviceTable.properties resource, one device a line,
 * with the attributes PicDevice(String, String) takes. Two devices that share an ID become each
 * other's alternateDevice.
 */
public class PicDeviceTable {

	private Map<Integer, PicDevice> devices = new HashMap<Integer, PicDevice>();

	public void load() {
		Properties table = new Properties();
		try {
			InputStream is = getClass().getResourceAsStream("/PicDeviceTable.properties");
			table.load(is);
			is.close();
		} catch (IOException e) {
			System.err.println("Could not read the device table: " + e);
			return;
		}
		for (Enumeration names = table.propertyNames(); names.hasMoreElements();) {
			String name = (String) names.nextElement();
			String attributes = table.getProperty(name);
			PicDevice device = new PicDevice(name, attributes);
			int deviceId = Integer.parseInt(attributes.substring(0, attributes.indexOf(',')), 16);
			PicDevice other = devices.get(deviceId);
			if (other != null) {
				other.alternateDevice = device;
				device.alternateDevice = other;
			} else {
				devices.put(deviceId, device);
			}
		}
	}

	/** The device with this ID, or null when the table has none. */
	public PicDevice get(int deviceId) {
		return devices.get(deviceId);
	}
}
