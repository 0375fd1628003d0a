/*
 * Immutable pair of a command string and a remote-controlled flag.
 */
package com.melrolin;

public class ServiceCommandEvent {
	public final String command;
	public final boolean remotecontrolled;

	public ServiceCommandEvent(String c, boolean r) {
		command = c;
		remotecontrolled = r;
	}

}
