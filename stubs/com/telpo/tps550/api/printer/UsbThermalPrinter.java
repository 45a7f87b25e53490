// Stand-in for the printer SDK's USB thermal printer: no device is to be had here, so this one
// keeps what reached the paper, in order, in `printed`, and reports the status a test sets. It
// prints only between start and stop.
package com.telpo.tps550.api.printer;

import android.content.Context;
import android.graphics.Bitmap;

import com.telpo.tps550.api.TelpoException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UsbThermalPrinter {

	/** Each printed bitmap, and each text line that printString put on the paper. */
	public final List<Object> printed = new ArrayList<>();
	/** The device's status: 0 ready, 1 no paper, 2 overheat. */
	public int status = 0;
	private final List<String> lines = new ArrayList<>();
	private boolean started;

	public UsbThermalPrinter(Context context) {
	}

	public void start(int type) {
		started = true;
	}

	public void stop() {
		started = false;
	}

	public void reset() {
	}

	public String getVersion() {
		return "stand-in 1.0";
	}

	public int checkStatus() throws TelpoException {
		return status;
	}

	/**
	 * Gray, alignment, font size, spacing, bold and highlight settings are ignored here. The SDK's
	 * printer applies them to what it prints next.
	 */
	public void setGray(int gray) {
	}

	public void setAlgin(int align) {
	}

	public void setFontSize(int size) {
	}

	public void setMonoSpace(boolean monoSpace) {
	}

	public void setBold(boolean bold) {
	}

	public void setHighlight(boolean highlight) {
	}

	public void addString(String text) {
		lines.add(text);
	}

	public void printString() throws TelpoException {
		ready();
		printed.addAll(lines);
		lines.clear();
	}

	public void printLogo(Bitmap bitmap, boolean isBuffer) throws TelpoException {
		ready();
		printed.add(Objects.requireNonNull(bitmap, "no bitmap to print"));
	}

	public void walkPaper(int line) throws TelpoException {
		ready();
	}

	private void ready() throws TelpoException {
		if (!started)
			throw new TelpoException();
		if (status == 1)
			throw new NoPaperException();
		if (status == 2)
			throw new OverHeatException();
	}
}
