package cbai.dump.tool.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.Logger;

public class DumpLog {

	private static final Logger JABA_LOGGER = Logger.getLogger("DUMP_LOGGER");

	public static void infoLog(String msg) {
		JABA_LOGGER.info(msg);
	}

	public static void warningLog(String msg) {
		JABA_LOGGER.warning(msg);
	}

	public static void severeLog(String msg) {
		JABA_LOGGER.severe(msg);
	}

	public static void severeLog(Throwable throwable) {
		JABA_LOGGER.severe(getStackTrace(throwable));
	}

	private static String getStackTrace(Throwable throwable) {
		final StringWriter stringWriter = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

}
