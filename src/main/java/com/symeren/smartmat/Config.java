/*
 * Static flags for Bluetooth toasts, running without a device, logging and staging.
 */
package com.symeren.smartmat;

public class Config
{
	static final boolean __BlueToast = false;
	static boolean BlueToast = __BlueToast;

	static final boolean __NoDevice = false;
	static boolean NoDevice = __NoDevice;

	static boolean logging = true;
	static boolean staging = true;
}
