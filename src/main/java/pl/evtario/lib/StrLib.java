/*
 * Static string helpers: zero padding, conversions between String, int and JSON arrays, whitespace
 * trimming, and turning bracket tags such as [b] and [url=...] into HTML.
 */
package pl.evtario.lib;

import org.json.JSONArray;
import org.json.JSONException;

public class StrLib {


	public static String addLeadingZero(int number, int zeros) {
		return addLeadingZero(String.valueOf(number), zeros);
	}

	/**
	 * Prepends zeros until the text is zeros characters long: ("7", 3) gives "007"; text already
	 * that long or longer is returned as is.
	 */
	public static String addLeadingZero(String number, int zeros) {
		String result = String.valueOf(number);
		int i = 0;
		if (result.length() < zeros) {
			int missing = zeros - result.length();
			for (i = 0; i < missing; i++) {
				result = "0" + result;
			}
		}
		return result;
	}



	public static String[] getStringArrayFromJson(JSONArray array)
			throws JSONException {
		String list[] = new String[array.length()];
		for (int i = 0; i < array.length(); ++i) {
			list[i] = array.getString(i);

		}
		return list;
	}

	public static JSONArray getJsonArrayFromString(String[] array)
			throws JSONException {
		return getJsonArrayFromString(array, 0, array.length);
	}

	/**
	 * Reads array[offset] to array[offset + length - 1]. A range past the end throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static JSONArray getJsonArrayFromString(String[] array, int offset,
                                                   int length) throws JSONException {
		JSONArray jsonArray = new JSONArray();
		for (int i = offset; i < offset + length; ++i) {
			jsonArray.put(array[i]);
		}
		return jsonArray;
	}

	public static int[] getIntArrayFromString(String[] array) {
		int[] list = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			try {
				// Entries that are not valid integers, including null, become -1: {"12", "x"}
				// gives {12, -1}.
				list[i] = Integer.parseInt(array[i]);
			} catch (Throwable throwable) {
				list[i] = -1;
			}
		}
		return list;
	}

	public static String[] getStringArrayFromInt(int[] array) {
		String[] list = new String[array.length];
		for (int i = 0; i < array.length; i++) {
			list[i] = String.valueOf(array[i]);
		}
		return list;
	}

	/**
	 * @param from
	 *            - offset in array
	 * @param len
	 *            - number of elements
	 */
	public static String[] getSubArray(String[] array, int from, int len) {
		// Copies array[from] to array[from + len - 1]; a range past the end throws
		// ArrayIndexOutOfBoundsException.
		String[] result = new String[len];
		for (int i = 0; i < len; i++) {
			result[i] = array[i + from];
		}
		return result;
	}

	public static final String twoDigits(int i) {
		String result = "" + i;
		// Values below 10 get one leading zero: 5 gives "05".
		if (i < 10) {
			result = "0" + result;
		}
		return result;
	}

	public static final String threeDigits(int i) {
		String result = "";
		// 7 gives "007", 42 gives "042", and 123 and above are unchanged.
		if (i < 10) {
			result = "00" + i;
		} else {
			if (i < 100) {
				result = "0" + i;
			} else {
				result = "" + i;
			}
		}
		return result;
	}

	public static CharSequence noTrailingWhitelines(CharSequence text) {
		if ((text == null) || (text.length() == 0))
			return "";
		// Removes only trailing '\n'; a trailing '\r' or space stops the loop.
		while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
			text = text.subSequence(0, text.length() - 1);
		}
		return text;
	}

	public static String trim(String text) {
		// Throws NullPointerException on null text.
		String temp = new String(text);
		while (temp.startsWith(" ") || temp.startsWith("\n") || temp.startsWith("\r") || temp.endsWith(" ")
				|| temp.endsWith("\n") || temp.endsWith("\r")) {
			// String.trim drops every leading and trailing char at or below space, CR and LF
			// included; the loop repeats until no edge space, CR or LF remains.
			temp = temp.trim();
			if (temp.startsWith("\r\n")) {
				temp = temp.substring(2);
			}
			if (temp.endsWith("\r\n")) {
				temp = temp.substring(0, temp.length() - 2);
			}
			if (temp.startsWith("\n")) {
				temp = temp.substring(1);
			}
			if (temp.endsWith("\n")) {
				temp = temp.substring(0, temp.length() - 1);
			}
			if (temp.startsWith("\r")) {
				temp = temp.substring(1);
			}
			if (temp.endsWith("\r")) {
				temp = temp.substring(0, temp.length() - 1);
			}
		}
		return temp;
	}


	public static String clearSpecialChars(final String text) {
		return text.replace("\u2028", ""); // line separator
	}

	public static String replaceMarkupTags(String text) {
		if (text == null) {
			return null;
		}

		text = text.replace("[b]", "<b>");
		text = text.replace("[/b]", "</b>");
		text = text.replace("[i]", "<i>");
		text = text.replace("[/i]", "</i>");

		// Turns backslash-escaped quotes back into plain ones.
		text = text.replace("\\\"", "\"");
		text = text.replace("\\'", "'");

		// [url=host.example]Test1[/url]

		String pattern = "\\[url=(.*?)\\](.*?)\\[/url\\]";
		text = text.replaceAll(pattern, "<a href=\"http://$1\" >$2</a>");

		return text;
	}
}
