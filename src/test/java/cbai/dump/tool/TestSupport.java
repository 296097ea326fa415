package cbai.dump.tool;

import cbai.dump.tool.core.dump.cache.CacheReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/** Shared pieces of the tests: the test database (given by test.sh as system properties) and workbooks. */
public final class TestSupport {

	private TestSupport() {}

	/**
	 * A missing system property is stored as a null value.
	 */
	private static Map<String, Object> dbSetting() {
		Map<String, Object> setting = new HashMap<>();
		setting.put("url", System.getProperty("db.url"));
		setting.put("user", System.getProperty("db.user"));
		setting.put("password", System.getProperty("db.password"));
		return setting;
	}

	public static void sql(String... statements) throws SQLException {
		try (Connection connection = connect(); Statement statement = connection.createStatement()) {
			for (String sql : statements) {
				statement.execute(sql);
			}
		}
	}

	/** Each row of the query as its values joined with "|". */
	public static List<String> query(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection connection = connect(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			while (resultSet.next()) {
				StringBuilder sb = new StringBuilder();
				for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
					// SQL NULL comes back from getString as null and is appended as "null".
					sb.append(i > 1 ? "|" : "").append(resultSet.getString(i));
				}
				rows.add(sb.toString());
			}
		}
		return rows;
	}

	private static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("db.url"), System.getProperty("db.user"),
				System.getProperty("db.password"));
	}

	/** A new dump workbook whose MAIN points at the test database, its tables from a definitions cache. */
	public static File workbook(File dir, String cache) throws IOException {
		File cacheFile = new File(dir, "definitions.cache");
		Files.write(cacheFile.toPath(), cache.getBytes(StandardCharsets.UTF_8));
		File xlsx = new File(dir, "dump.xlsx");
		// The workbook is built from the DUMP.xlsx template on the classpath.
		DumpUtil.createDumpExcelFile(new CacheReader(cacheFile.getPath()), DumpUtil.class.getResourceAsStream("/DUMP.xlsx"),
				xlsx.getPath(), dbSetting());
		return xlsx;
	}

	public static Workbook open(File xlsx) throws IOException {
		try (FileInputStream in = new FileInputStream(xlsx)) {
			return new XSSFWorkbook(in);
		}
	}

	public static void save(Workbook book, File xlsx) throws IOException {
		try (FileOutputStream out = new FileOutputStream(xlsx)) {
			book.write(out);
		}
		// The book is closed after writing, so it cannot be used again.
		book.close();
	}

	public static void put(Sheet sheet, int rowIndex, String... values) {
		// An existing row is reused, so cells beyond the given values stay as they were.
		Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
		for (int i = 0; i < values.length; i++) {
			row.createCell(i).setCellValue(values[i]);
		}
	}

	/** A dump block as XlsxWriter lays it out: the start row, the table names, the four header rows and the data. */
	public static int putDump(Sheet sheet, int rowIndex, String table, String[] columns, String[] types, String[]... data) {
		// Row +1 stays empty. Rows +4 to +6 hold the column names twice and then the types. Row +7
		// is the comment row.
		put(sheet, rowIndex, "OPERATION_NAME=");
		put(sheet, rowIndex + 2, "LogicalTableName=" + table);
		put(sheet, rowIndex + 3, "PhysicalTableName=" + table);
		put(sheet, rowIndex + 4, columns);
		put(sheet, rowIndex + 5, columns);
		put(sheet, rowIndex + 6, types);
		put(sheet, rowIndex + 7, "// ");
		for (int i = 0; i < data.length; i++) {
			put(sheet, rowIndex + 8 + i, data[i]);
		}
		// Leaves two blank rows before the next block. For example, start row 0 with two data rows
		// puts the data at rows 8 and 9 and returns 12.
		return rowIndex + 8 + data.length + 2;
	}

	/** The cell's text, "" where there is no cell. */
	public static String text(Sheet sheet, int rowIndex, int colIndex) {
		Row row = sheet.getRow(rowIndex);
		Cell cell = row == null ? null : row.getCell(colIndex);
		return cell == null ? "" : cell.toString();
	}

	/** The index of the n-th (0-based) row whose first cell starts with the prefix, -1 if none. */
	public static int find(Sheet sheet, String prefix, int n) {
		// getLastRowNum is inclusive, so the last row is checked too.
		for (int i = 0; i <= sheet.getLastRowNum(); i++) {
			// Because of short-circuit evaluation, n is only counted down on rows that match the
			// prefix.
			if (text(sheet, i, 0).startsWith(prefix) && n-- == 0) {
				return i;
			}
		}
		return -1;
	}
}
