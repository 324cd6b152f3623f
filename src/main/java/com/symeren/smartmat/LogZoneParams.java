/*
 * Holds a boolean flag and a tag string, with no behavior.
 */
package com.symeren.smartmat;

class LogZoneParams {
	boolean log_enterance;
	String log_tag;
}
