/*
 * Static facade whose methods pass each message or throwable straight to the matching DumpLog
 * method, adding nothing of their own.
 */
package cbai.dump.tool.core.util;

import cbai.dump.tool.log.DumpLog;

public class LOGGER {

	public static void infoLog(String msg){
		DumpLog.infoLog(msg);
	}
	
	public static void warningLog(String msg){
		DumpLog.warningLog(msg);
	}
	
	public static void severeLog(String msg){
		DumpLog.severeLog(msg);
	}
	
	public static void severeLog(Throwable e){
		DumpLog.severeLog(e);
	}

}
