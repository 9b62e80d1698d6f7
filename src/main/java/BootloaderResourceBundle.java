import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

// This class allows all resource strings to be language-independent
class BootloaderResourceBundle 
{
	/**
	 * The bundle is loaded on the first getString call and cached afterwards.
	 */
	private static ResourceBundle resourceBundle = null;	// Resource file handler
	private static int language = 0;						// Current language
	
	// Sets resource strings to a specific language
	public static void setLanguage(int lang)
	{
		// This takes effect only before the first getString call. A value of 1 selects French; any
		// other value selects English.
		language = lang;
	}
	
	// Retrieves language currently used by resource strings
	public static int getLanguage()
	{
		return language;
	}
	
	// Get a resource string by its ID.
	// String will be returned as per current language settings.
	public static String getString(String resourceStr) 
	{	
		if (resourceBundle == null)
		{	
			// Is French the selected language?
			if (language == 1)
				resourceBundle = PropertyResourceBundle.getBundle("Resource_fr");
			else	// Default to English if no specific language was defined
				resourceBundle = PropertyResourceBundle.getBundle("Resource_en");
		}
			
		// An unknown key throws MissingResourceException.
		return resourceBundle.getString(resourceStr);
	}
}
