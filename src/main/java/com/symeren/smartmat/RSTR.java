/*
 * Holds user-facing message strings as shared static constants.
 */
package com.symeren.smartmat;

final class RSTR {
	final static String
		ConnectionFailed = "Connection failed",
		AutoConnectingRecentDevice = "Auto connecting recent device...";
}
