// Stand-in for the printer SDK's out-of-paper exception.
package com.telpo.tps550.api.printer;

import com.telpo.tps550.api.TelpoException;

public class NoPaperException extends TelpoException {
}
