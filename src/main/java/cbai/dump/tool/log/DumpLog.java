/*
 * Sends every message to a single java.util.logging logger named DUMP_LOGGER at info, warning or
 * severe level. A throwable is logged at severe level as its full printed stack trace.
 */
package cbai.dump.tool.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class DumpLog {

	private static final Logger JAVA_LOGGER = Logger.getLogger("DUMP_LOGGER");

	public static void infoLog(String msg) {
		JAVA_LOGGER.info(msg);
	}

	public static void warningLog(String msg) {
		JAVA_LOGGER.warning(msg);
	}

	public static void severeLog(String msg) {
		JAVA_LOGGER.severe(msg);
	}

	public static void severeLog(Throwable throwable) {
		JAVA_LOGGER.severe(getStackTrace(throwable));
	}

	private static String getStackTrace(Throwable throwable) {
		// Prints the trace, including causes, into a string so it can go through the logger's
		// single-message methods.
		final StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

}
