/*
 * Builds display text for a user's details and for a per-control filter table. controls holds
 * display names in index order, and filters uses that order to label each row. userProperties
 * picks fixed positions out of a field array and turns them into nine lines.
 */
package dorlatro;

/**
* Formatting of user properties and control filters.
*/
public class Formats {
	/**
	 * filters labels its 17 rows with indexes 0 to 16 of this array.
	 */
	public static final String[] controls = {
			Strings.MANAGER				// 0
			, Strings.KEYBOARD_CHAT		// 1
			, Strings.VOICE				// 2
			, Strings.VIEW_PORT				// 3
			, Strings.REMOTE_CONTROL				// 4
			, Strings.COBROWSE			// 5
			, Strings.CONNECTION_POINT			// 6
			, Strings.FILE_TRANSFER		// 7
			, Strings.SUPERVISOR			// 8
			, Strings.RECOVER_IT			// 9
			, Strings.VIDEO				// 10
            , Strings.AUDIO                // 11
            , Strings.SYS_INFO            // 12
			, Strings.FILE_IO
			, Strings.POLLING
			, Strings.WHITEBOARD
			, Strings.FILE_SYSTEM
			, Strings.NEW_RESOURCE
	};

	/**
	* Format user properties.
	* @param s the value fields.
	* @return an array of properties.
	*/
	public static String[] userProperties(String[] s) {
		// s needs at least 48 entries, because indexes up to 47 are read. The Java line reads n/a
		// only when entries 42, 43 and 44 are all empty.
		String[] result = new String[9];
		result[0] = new String(s[7] + " " + s[8] +"\n");
		result[1] = new String(Strings.EMAIL + ": " + s[3] + "  \t" + Strings.PHONE + ": " + s[9] + "  \t"
				+ Strings.FAX + ": " + s[10] +"\n\n");
		result[2] = new String(s[11] + "\n" + s[13] +"\n");
		result[3] = new String(Strings.CONTACT + ": " + s[19] + "  \t"
				+ Strings.PHONE + ": " + s[20] +"\n\n");
		result[4] = new String(s[31] +"\n");
		result[5] = new String(s[0] +"\n");
		result[6] = (s[42].length() == 0 && s[43].length() == 0 && s[44].length() == 0)?new String("Java: n/a\n")
											: new String("Java: " + s[42] + " V" + s[43] + "  Class V" + s[44] +"\n");
		result[7] = new String("OS: " + s[45] + " " + s[46] + "  (" + s[47] + ")\n");
		result[8] = new String(s[40] + " x " + s[41] +"\n");
		return result;
	}

	/**
	* Format user control filter.
	* @param param a marshalled byte array.
	* @return 1-dimensional string array.
	*/
	public static String[] filters(byte[] param) {
		// Padding is cut from these 64 spaces. A control name longer than FILTER_FIRST makes the
		// slice length negative, and the String constructor then throws.
		byte[] spaces = new byte[64];
		for (int sLoop = 0; sLoop < spaces.length; sLoop++)
			spaces[sLoop] = (byte)' ';
		//
		int rLoop;
		// two heading lines followed by one line per control
		String[] result = new String[19];
		result[0] = Strings.FILTER_HEADING;
		result[1] = Strings.FILTER_UNDERLINE;
		int size1 = Strings.FILTER_FIRST.length();
		int size2 = Strings.FILTER_NEXT.length();
		// param holds 34 flags: byte i marks the first column for control i and byte 17+i the
		// second, and 1 gives an x. For example, param[0]=1 with param[17]=0 puts an x only in the
		// first column of the MANAGER row.
		for (rLoop = 0; rLoop < 17; rLoop++) {
			result[2 + rLoop] = new String(
									Formats.controls[rLoop]
									+ new String(spaces, 0, size1 - Formats.controls[rLoop].length())
									+ ((param[rLoop] == 1)?"x":" ")
									+ new String(spaces, 0, size2)
									+ ((param[17 + rLoop] == 1)?"x":" ")
									+ "\n");
		}
		return result;
	}
}
