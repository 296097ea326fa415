/*
 * Creates a dump definition workbook from the file given as the first argument, read by EdmReader,
 * and writes it to the path given as the second argument. Both arguments are turned into canonical
 * paths, and any failure is logged and thrown as an IllegalArgumentException. The workbook is
 * built by DumpUtil from the /DUMP.xlsx classpath resource. Only when that succeeds are two
 * Windows batch files written next to the workbook: dump_<name>.bat, which calls dump.bat with the
 * file name, and insert_<name>.bat, which calls insert.bat with the full canonical path.
 */
package cbai.dump.tool;

import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.edm.EdmReader;
import cbai.dump.tool.core.util.LOGGER;
import cbai.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * DBダンプ ツール用定義情報エクセルファイル初期化クラスです。
 */
public class InitDumpExcelByEdm {

	public static void main(String[] args) {

		// Both the source path and the output workbook path are required.
		if (args == null || args.length < 2) {
			String message = new StringBuilder()
					.append("引数の設定が不正です。")
					.append(" args:=")
					.append(Arrays.toString(args))
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message);
		}

		String edmPath;
		try {
			edmPath = new File(args[0]).getCanonicalPath();
		} catch (IOException e) {
			String message = new StringBuilder()
					.append("第1引数の設定が無効です。")
					.append(" args[0]:=")
					.append(args[0])
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message, e);
		}

		String xlsPath;
		try {
			xlsPath = new File(args[1]).getCanonicalPath();
		} catch (IOException e) {
			String message = new StringBuilder()
					.append("第2引数の設定が無効です。")
					.append(" args[1]:=")
					.append(args[1])
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message, e);
		}

		DefitinitionReader reader = new EdmReader(edmPath);
		// The template is loaded through InitDumpExcelFromDBCache's class, which works because
		// both classes read the same root resource.
		boolean result = DumpUtil.createDumpExcelFile(reader, InitDumpExcelFromDBCache.class.getResourceAsStream("/DUMP.xlsx"), xlsPath);

		// A false result means nothing was read or the write failed, so no batch file is created
		// for a workbook that may not exist.
		if (result) {
			StringBuilder batSb = new StringBuilder();
			batSb.append("@echo off").append("\r\n");
			// The dump script gets only what FileUtil.getFileName returns, while the insert script
			// below gets the whole canonical path.
			batSb.append(String.format("dump.bat %s", FileUtil.getFileName(xlsPath)));
			FileUtil.writeStringToFile(batSb.toString(),
					String.format("%s/%s.bat", FileUtil.getFilePath(xlsPath), new StringBuilder().append("dump_").append(FileUtil.getFileName(xlsPath)).toString()), null);

			batSb.setLength(0);
			batSb.append("@echo off").append("\r\n");
			batSb.append(String.format("insert.bat %s", xlsPath));
			FileUtil.writeStringToFile(batSb.toString(),
					String.format("%s/%s.bat", FileUtil.getFilePath(xlsPath), new StringBuilder().append("insert_").append(FileUtil.getFileName(xlsPath)).toString()), null);
		}

	}
}
