// Stand-in for the printer SDK's shell helper: runs a command through sh, or su for root, and
// hands back what it wrote to standard output.
package com.telpo.tps550.api.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class ShellUtils {

	public static class CommandResult {
		/** The command's standard output, or null when it could not be run. */
		public String successMsg;
	}

	public static CommandResult execCommand(String command, boolean isRoot) {
		CommandResult result = new CommandResult();
		try {
			Process process = new ProcessBuilder(isRoot ? "su" : "sh")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			try (OutputStream in = process.getOutputStream()) {
				in.write((command + "\nexit\n").getBytes(StandardCharsets.UTF_8));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream stdout = process.getInputStream()) {
				stdout.transferTo(out);
			}
			process.waitFor();
			result.successMsg = out.toString(StandardCharsets.UTF_8);
		} catch (Exception e) {
			// the command could not be run: successMsg stays null
		}
		return result;
	}
}
