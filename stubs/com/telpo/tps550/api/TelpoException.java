// Stand-in for the printer SDK's base exception.
package com.telpo.tps550.api;

public class TelpoException extends Exception {

	public TelpoException() {
	}

	public TelpoException(String description) {
		super(description);
	}

	public String getDescription() {
		return getMessage();
	}
}
