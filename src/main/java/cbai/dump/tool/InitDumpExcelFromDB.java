/*
 * Builds a dump workbook from the definitions in a live PostgreSQL database. It checks the
 * arguments and resolves the workbook path, then packs the connection settings into one map. That
 * map feeds both DbAccessSupport and DumpUtil.createDumpExcelFile, which also takes a
 * PostgresqlDefinitionReader and the bundled DUMP.xlsx template.
 */
package cbai.dump.tool;

import cbai.dump.tool.core.db.DbAccess;
import cbai.dump.tool.core.db.DbAccessSupport;
import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.online.PostgresqlDefinitionReader;
import cbai.dump.tool.core.util.LOGGER;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * DBダンプ ツール用定義情報エクセルファイル初期化クラスです（接続中のPostgreSQLから）。
 */
public class InitDumpExcelFromDB {

	/**
	 * @param args 第１引数：JDBC URL, 第２引数：ユーザ, 第３引数：パスワード, 第４引数：エクセルファイルパス, 第５引数：スキーマ（カンマ区切り、任意）
	 */
	public static void main(String[] args) {

		// Four arguments are required and the schema list is optional, so a null or shorter array
		// fails here before any index is read.
		if (args == null || args.length < 4) {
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
			// The canonical form resolves a relative path against the working directory; an
			// IOException is rethrown as IllegalArgumentException naming the fourth argument.
			xlsPath = new File(args[3]).getCanonicalPath();
		} catch (IOException e) {
			String message = new StringBuilder()
					.append("第4引数の設定が無効です。")
					.append(" args[3]:=")
					.append(args[3])
					.toString();
			LOGGER.severeLog(message);
			throw new IllegalArgumentException(message, e);
		}

		Map<String, Object> dbSetting = new HashMap<String, Object>();
		dbSetting.put("url", args[0]);
		dbSetting.put("user", args[1]);
		dbSetting.put("password", args[2]);
		// The reader gets the split schema list and the map keeps the raw text: "a,b" gives
		// ["a","b"] here and "a,b" below, and with no fifth argument they are an empty array and
		// "".
		String[] schemas = args.length > 4 ? args[4].split(",") : new String[0];
		dbSetting.put("schemas", args.length > 4 ? args[4] : "");

		DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(dbSetting);
		DefitinitionReader reader = new PostgresqlDefinitionReader(dbAccess, schemas);
		DumpUtil.createDumpExcelFile(reader, InitDumpExcelFromDB.class.getResourceAsStream("/DUMP.xlsx"), xlsPath, dbSetting);
	}
}
