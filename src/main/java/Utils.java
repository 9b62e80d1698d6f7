public class Utils {
	// converts 8-bit integer to ASCII string
	public static String hexToAscii(int val) {
		StringBuffer buffer = new StringBuffer();
		int hiNibble = (val & 0xf0) >> 4;
		int loNibble = val & 0x0f;
		
		if (hiNibble <= 9) {
			buffer.append( (char)(hiNibble + 0x30) );
		} else {
			buffer.append( (char)(hiNibble - 0x0a + 'A') );
		}
		
		if (loNibble <= 9) {
			buffer.append( (char)(loNibble + 0x30) );
		} else {
			buffer.append( (char)(loNibble - 0x0a + 'A') );
		}
		
		return buffer.toString();
	}
	
	// converts ASCII string to 8-bit integer
	// (result assumed to only be 8 bits, all other bits will be truncated)
	public static int asciiToHex(StringBuffer buffer) {
		char char1;
		char char2;
		
		// if the buffer is empty, return 0
		if (buffer.length() == 0){return 0;}
		
		char1 = buffer.charAt(0);
		
		if (char1 >= '0' && char1 <= '9') {
			char1 -= 0x30;
		} else if (char1 >= 'a' && char1 <= 'f') {
			char1 -= ('a' - 0x0a);
		} else if (char1 >= 'A' && char1 <= 'F') {
			char1 -= ('A' - 0x0a);
		} else {
			char1 = 0;
		}
		
		// check if there's another character; a single digit is the value itself
		if (buffer.length() >= 2) {
			char2 = buffer.charAt(1);
			if (char2 >= '0' && char2 <= '9') {
				char2 -= 0x30;
			} else if (char2 >= 'a' && char2 <= 'f') {
				char2 -= ('a' - 0x0a);
			} else if (char2 >= 'A' && char2 <= 'F') {
				char2 -= ('A' - 0x0a);
			} else {
				char2 = 0;
			}
		} else {
			return char1;
		}
		
		return char2 | (char1 << 4);
	}
	
	// determine whether the given character is a hex digit
	static boolean isHexDigit (int character) {
		if ((character >= '0' && character <= '9') ||
			(character >= 'a' && character <= 'f') ||
			(character >= 'A' && character <= 'F')) {
			
			return true;
		}
		return false;
	}

}
