/*
 * Validates the command-line arguments and runs either a dump or an insert against the Excel file
 * they name. The first argument is resolved to a canonical path and the second must be exactly
 * "dump" or "insert". Each rejected argument is logged as severe and then thrown as an
 * IllegalArgumentException. The chosen manager gets the path and an empty String array. Any
 * exception from it is logged with its full stack trace and rethrown wrapped in a
 * RuntimeException, so the start and end info logs bracket only a successful run.
 */
package cbai.dump.tool;

import cbai.dump.tool.core.DumpManager;
import cbai.dump.tool.core.InsertManager;
import cbai.dump.tool.core.util.LOGGER;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * DBダンプ ツール用コマンドマネージャークラスです。
 */
public class CommandManager {
	/** ダンプ処理 */
	public static final String COMMAND_TYPE_DUMP = "dump";
	/** インサート処理 */
	public static final String COMMAND_TYPE_INSERT = "insert";

	/**
	 * コマンド実行。
	 * @param args 第１引数：エクセルファイルパス, 第２引数：実行タイプ（dump または insert）
	 */
	public static void main(String[] args) {

		// Both the path and the type are required, so a null or one-element array is rejected
		// before either is read.
		if (args == null || args.length < 2) {
			String message = new StringBuilder()
					.append("引数の設定が不正です。")
					.append(" args:=")
					.append(Arrays.toString(args))
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message);
		}

		String xlsPath;
		try {
			// getCanonicalPath fails only on an IOException, which is reported as an invalid first
			// argument with the cause kept.
			xlsPath = new File(args[0]).getCanonicalPath();
		} catch (IOException e) {
			String message = new StringBuilder()
					.append("第1引数の設定が無効です。")
					.append(" args[0]:=")
					.append(args[0])
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message, e);
		}

		String type = args[1];
		// The comparison is exact and case-sensitive, so "Dump" or "INSERT" is rejected here.
		if (! COMMAND_TYPE_DUMP.equals(type) && ! COMMAND_TYPE_INSERT.equals(type)) {
			String message = new StringBuilder()
					.append("第2引数の設定が無効です。")
					.append(" args[1]:=")
					.append(args[1])
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message);
		}

		LOGGER.infoLog(new StringBuilder()
				.append("コマンド実行を開始します。")
				.append(" エクセルファイルパス:=")
				.append(xlsPath)
				.append(", 実行タイプ:=")
				.append(type)
				.toString());

		try {
			if (COMMAND_TYPE_DUMP.equals(type)) {
				DumpManager dumpManager
						= new DumpManager(xlsPath, new String[0]);
				dumpManager.writeDbDump();
			} else {
				InsertManager insertManager
						= new InsertManager(xlsPath, new String[0]);
				insertManager.insertTable();
			}

		} catch (Exception ex) {
			String message = "想定外のエラーが発生しました。";
			// The stack trace is printed into a string so the severe log carries it as well as the
			// message.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			message += "\n" + sw.toString();
			LOGGER.severeLog(message);
			throw new RuntimeException(message, ex);
		}

		LOGGER.infoLog("コマンド実行を終了します。");
	}
}
