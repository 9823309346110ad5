/*
 * Normalizes text. One method strips line breaks, tabs, non-breaking spaces and the literal
 * "&nbsp;" entity; the other filters team and league names to an allowed character set and
 * collapses spaces.
 */
package almerix.utility;

public class StringUtility {

	/**
	 * Null stays null; the patterns are regexes, and char 160 is the non-breaking space, removed
	 * before trimming.
	 */
	public static String removeSpecialCharacters(String text) {
		if (text == null) {
			return null;
		}
		text = text.replaceAll("\\n", "");
		text = text.replaceAll("\\t", "");
		text = text.replaceAll("\\r", "");
		text = text.replaceAll("&nbsp;", "");
		char c = (char) 160;
		text = text.replaceAll(c + "", "");
		text = text.trim();
		return text;
	}
	
	// checking valid characters for team names and league names
	public static boolean[] validNameChar = new boolean[256];

	static {
		// Indexed by char code 0–255; letters, digits, space and the listed punctuation are
		// allowed, and chars above 255 are handled by the caller without this table.
		for (char i = 0; i < 256; ++i) {
			if ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z')
					|| (i >= '0' && i <= '9') || i == ' ' || i == '('
					|| i == ')' || i == '[' || i == ']' || i == '-' || i == '&'
					|| i == '_' || i == '{' || i == '}' || i == ',' || i == '.'
					|| i == ':' || i == '/') {
				validNameChar[i] = true;
			} else {
				validNameChar[i] = false;
			}
		}
	}

	/**
	 * Drops disallowed chars, keeps any above 255, and writes a space only when a non-space
	 * follows, so leading, trailing and repeated spaces vanish; e.g. "  A  b " gives "A b". text
	 * must not be null.
	 */
	public static String processTeamLeagueName(String text) {
		StringBuilder builder = new StringBuilder();
		boolean hasSpace = true;
		char pc = 0;
		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			if (c > 255 || validNameChar[c]) {
				// removing more than 1 spaces in function 
				if (c == ' ' && hasSpace) {
					continue;
				}
				if (c == ' ') {
					hasSpace = true;
					pc = c;
				} else if (c != ' ') {
					hasSpace = false;
				}
				if (pc == ' ' && !hasSpace) {
					builder.append(' ');
					pc = 0;
				}
				// removing spaces at the end of function 
				if (c != ' ') {
					builder.append(c);
				}
			} else if (c > 255) {
				builder.append(c);
			}

		}
		return builder.toString();
	}

}
