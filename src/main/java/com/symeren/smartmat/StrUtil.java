/*
 * Null-tolerant string helpers cover four jobs: equality and membership tests over varargs lists,
 * prefix and suffix checks with an optional ASCII-only case fold, and scanners that walk a
 * CharSequence forward or backward from a position to find a char or skip blanks. The Any and
 * IndexOf variants loop over their lists and hand each pair to Equals, StartsWith or EndsWith, so
 * those methods' null rules apply to every entry.
 */
package com.symeren.smartmat;

class StrUtil {

	static public int StringIndexOf(String testString, String... comparisonStrings) {
		return StringIndexOf(false, testString, comparisonStrings);
	}

	/**
	 * Returns the first matching index, or -1 when nothing matches or the list is empty; a null
	 * testString matches a null entry, so StringIndexOf(null, "a", null) gives 1.
	 */
	static public int StringIndexOf(boolean ignoreCase, String testString, String... comparisonStrings) {
		if (ignoreCase) {
			for (int i = 0; i < comparisonStrings.length; i++) {
				if (EqualsIgnoreCase(testString, comparisonStrings[i])) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < comparisonStrings.length; i++) {
				if (Equals(testString, comparisonStrings[i])) {
					return i;
				}
			}
		}
		return -1;
	}

	static public boolean EqualsToAny(String testString, String... comparisonStrings) {
		for (int i = 0; i < comparisonStrings.length; i++) {
			if (Equals(testString, comparisonStrings[i])) {
				return true;
			}
		}
		return false;
	}

	static public boolean EqualsToAnyIgnoreCase(String testString, String... comparisonStrings) {
		for (int i = 0; i < comparisonStrings.length; i++) {
			if (Equals(testString, comparisonStrings[i], true)) {
				return true;
			}
		}
		return false;
	}

	static public boolean Equals(String a, String b) {
		return (a == null ? b == null : a.equals(b));
	}

	/**
	 * A null a equals only a null b, and a non-null a never equals a null b because String.equals
	 * and equalsIgnoreCase return false for null.
	 */
	static public boolean Equals(String a, String b, boolean ignoreCase) {
		if (a == null) {
			return b == null;
		} else if (ignoreCase) {
			return a.equalsIgnoreCase(b);
		} else {
			return a.equals(b);
		}
	}

	static public boolean EqualsIgnoreCase(String a, String b) {
		return Equals(a, b, true);
	}

	static public boolean StartsWith(String str, String subStr) {
		// A null str gives false, but a null subStr with a non-null str makes String.startsWith
		// throw NullPointerException, whereas StartsWithIgnoreCase returns false.
		return (str != null ? str.startsWith(subStr) : false);
	}

	/// WARNING: NOT Unicode-safe (only ASCII letters are folded)
	static public boolean StartsWithIgnoreCase(String str, String subStr) {
		if (str != null && subStr != null) {
			int testLen = str.length();
			int subLen = subStr.length();
			if (testLen < subLen) {
				return false;
			}

			// Differing chars pass only if both fold to the same lowercase ASCII letter: 'A' (65)
			// and 'a' (97) both become 97 after OR-ing bit 32 and pass, while '[' (91) and '{'
			// (123) both become 123 but fail the 97..122 range test.
			for (int i = 0; i < subLen; i++) {
				char ch0 = str.charAt(i);
				char ch1 = subStr.charAt(i);
				if (ch0 != ch1) {
					ch0 |= 32;
					if (ch0 != (char)(ch1 | 32) || ch0 < 97 || ch0 > 122) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}
	
	static public boolean StartsWith(String str, String subStr, boolean ignoreCase ) {
		return ignoreCase ?
				StartsWithIgnoreCase(str, subStr)
				: StartsWith(str, subStr);
	}

	static public boolean StartsWithAny(boolean ignoreCase, String str, String... subStr) {
		if (str == null) {
			return false;
		}

		for (int i = 0; i < subStr.length; i++) {
			if (StartsWith(str, subStr[i], ignoreCase)) {
				return true;
			}
		}
		return false;
	}

	static public boolean EndsWith(String str, String sub_str) {
		return (str != null ? str.endsWith(sub_str) : false);
	}

	/// WARNING: NOT Unicode-safe (only ASCII letters are folded)
	static public boolean EndsWithIgnoreCase(String str, String subStr) {
		if (str != null && subStr != null) {
			int testLen = str.length();
			int subLen = subStr.length();
			if (testLen < subLen) {
				return false;
			}

			// Lengths become last indices so the loop walks both strings backward in step:
			// "NOTE.TXT" with ".txt" compares index 7 with 3, then 6 with 2, down to 4 with 0.
			testLen--;
			subLen--;
			for (int i = 0; i <= subLen; i++) {
				char ch0 = str.charAt(testLen - i);
				char ch1 = subStr.charAt(subLen - i);
				if (ch0 != ch1) {
					ch0 |= 32;
					if (ch0 != (char)(ch1 | 32) || ch0 < 97 || ch0 > 122) {
						return false;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	static public boolean EndsWith(String str, String subStr, boolean ignoreCase) {
		return ignoreCase ?
				EndsWithIgnoreCase(str, subStr)
				: EndsWith(str, subStr);
	}
	
	static public boolean EndsWithAny(boolean ignoreCase, String str, String... subStr) {
		if (str == null) {
			return false;
		}

		for (int i = 0; i < subStr.length; i++) {
			if (EndsWith(str, subStr[i], ignoreCase)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the first index at or after pos holding ch, or -1; pos must not be negative, and a
	 * pos at or past the end returns -1 without reading.
	 */
	static public int ForeIndexOfEx(CharSequence str, int pos, char ch) {
		int len = str.length();
		while (pos < len) {
			if (str.charAt(pos) == ch) {
				return pos;
			}
			pos++;
		}
		return -1;
	}

	static public int BackIndexOfEx(CharSequence str, int pos, char ch) {
		// pos must be below the length; a negative pos returns -1 at once.
		while (pos >= 0) {
			if (str.charAt(pos) == ch) {
				return pos;
			}
			pos--;
		}
		return -1;
	}

	/**
	 * Returns the first non-blank index at or after pos, the length when only blanks remain, or
	 * pos itself when it is already past the end; cross_lines adds CR and LF to the blanks, so "
	 * \nx" from 0 gives 3 with it and 2 without.
	 */
	public static int ForeSkipSpacesEx(CharSequence str, int pos, boolean cross_lines) {
		int len = str.length();
		if (cross_lines) {
			while (pos < len) {
				switch (str.charAt(pos)) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					break;
				default:
					return pos;
				}
				pos++;
			}
		} else {
			while (pos < len) {
				switch (str.charAt(pos)) {
				case ' ':
				case '\t':
					break;
				default:
					return pos;
				}
				pos++;
			}
		}
		return pos;
	}

	/**
	 * Returns the first non-blank index walking toward 0, or -1 when everything from pos back to
	 * the start is blank.
	 */
	public static int BackSkipSpacesEx(CharSequence str, int pos, boolean cross_lines) {
		if (cross_lines) {
			while (pos >= 0) {
				switch (str.charAt(pos)) {
				case ' ':
				case '\t':
				case '\r':
				case '\n':
					break;
				default:
					return pos;
				}
				pos--;
			}
		} else {
			while (pos >= 0) {
				switch (str.charAt(pos)) {
				case ' ':
				case '\t':
					break;
				default:
					return pos;
				}
				pos--;
			}
		}
		return pos;
	}

	/// NOT Unicode-safe (every char above 128 counts as a letter)
	public static boolean IsAlNum(char ch) {
		if (ch > 128) {
			return true;
		}

		// OR-ing bit 32 maps 'A'..'Z' onto 'a'..'z' and leaves lowercase unchanged, so one range
		// test covers both cases.
		char lower = (char)(ch | 32);
		if (lower >= 'a' && lower <= 'z') {
			return true;
		}
		if (ch >= '0' && ch <= '9') {
			return true;
		}
		if (ch == '_') {
			return true;
		}
		return false;
	}

	/// NOT Unicode-safe (every char above 128 counts as a letter)
	public static boolean IsAlpha(char ch) {
		if (ch > 128) {
			return true;
		}

		char lower = (char)(ch | 32);
		if (lower >= 'a' && lower <= 'z') {
			return true;
		}
		if (ch == '_') {
			return true;
		}
		return false;
	}
	
	/// NOT Unicode-safe
	public static boolean IsNumber(char ch) {
		return ch >= '0' && ch <= '9' ;
	}

	public static boolean IsSpace(char ch) {
		switch (ch)
		{
		case (char)0xFEFF: // byte order mark
		case ' ':
		case '\t':
		case '\r':
		case '\n':
			return true;
		}
		return false;
	}
}
