// Stand-in for the printer SDK's base exception.
package com.telpo.tps550.api;

public class TelpoException extends Exception {

	public String getDescription() {
		return getMessage();
	}
}
