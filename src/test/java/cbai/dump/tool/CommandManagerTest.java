/*
 * Runs CommandManager end to end against a test database through TestSupport helpers. Each test
 * builds a workbook from the CACHE definitions, marks tables on its MAIN sheet, runs the dump or
 * insert command, and checks the DUMP sheet or the tables. The tests cover dumps appended and
 * compared with the previous one, inserts that apply fully or not at all, failed dumps that leave
 * the sheet unwritten, and argument checks.
 */
package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.find;
import static cbai.dump.tool.TestSupport.open;
import static cbai.dump.tool.TestSupport.put;
import static cbai.dump.tool.TestSupport.query;
import static cbai.dump.tool.TestSupport.sql;
import static cbai.dump.tool.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.xlsx.XlsxReader;
import cbai.dump.tool.core.dump.xlsx.XlsxWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandManagerTest {

	/** Definitions of the tables that these tests use, as a DB cache file holds them. */
	static final String CACHE = "LogicalTableName\t社員\nPhysicalTableName\tcm_emp\n"
			+ "DataType\tINTEGER\tVARCHAR\tNUMERIC\tDATE\tTIMESTAMP\nByteSize\t\t20\t8,2\t\t\nPK\t1\t\t\t\t\n"
			+ "LogicalColumnName\tID\t氏名\t金額\t日付\t更新日時\nPhysicalColumnName\tid\tname\tamount\tday\tstamp\n\n"
			+ "LogicalTableName\t品目\nPhysicalTableName\tcm_item\n"
			+ "DataType\tINTEGER\tVARCHAR\tDATE(yyyy/MM/dd)\nByteSize\t\t10\t\nPK\t1\t2\t\n"
			+ "LogicalColumnName\tID\t名称\t日付\nPhysicalColumnName\tid\tname\tday\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A workbook on the test database with cm_emp (MAIN row 9) marked for dump and cm_item (row 10) for insert. */
	static File markedWorkbook(File dir) throws Exception {
		File xlsx = TestSupport.workbook(dir, CACHE);
		Workbook book = open(xlsx);
		book.getSheet("MAIN").getRow(9).getCell(8).setCellValue("○");
		book.getSheet("MAIN").getRow(10).getCell(7).setCellValue("○");
		TestSupport.save(book, xlsx);
		return xlsx;
	}

	static void createEmp() throws Exception {
		// The table is dropped first so the test can repeat on a shared database. Row 2 holds NULL
		// in every nullable column, so the "null" text in the dump can be checked.
		sql("DROP TABLE IF EXISTS cm_emp",
				"CREATE TABLE cm_emp (id integer PRIMARY KEY, name varchar(20), amount numeric(8,2), day date, stamp timestamp)",
				"INSERT INTO cm_emp VALUES (1, '一郎', 10.5, '2024-01-02', '2024-01-02 03:04:05'), (2, '二郎', NULL, NULL, NULL),"
						+ " (3, '三郎', 3, '2024-03-03', '2024-03-03 00:00:00')");
	}

	@Test
	public void dumpAppendsBlocksMarkedAgainstThePreviousDump() throws Exception {
		createEmp();
		File xlsx = markedWorkbook(folder.getRoot());

		// The first dump has nothing earlier to compare with, so it shows the rows as stored.
		// numeric(8,2) prints two decimals and a date gains a midnight time with milliseconds, so
		// 10.5 becomes "10.50" and '2024-01-02' becomes "2024-01-02 00:00:00.000".
		CommandManager.main(new String[] { xlsx.getPath(), "dump" });

		Sheet dump = open(xlsx).getSheet("DUMP");
		assertEquals("OPERATION_NAME=", text(dump, 0, 0));
		int table = find(dump, "PhysicalTableName=cm_emp", 0);
		assertEquals(Arrays.asList("1", "一郎", "10.50", "2024-01-02 00:00:00.000", "2024-01-02 03:04:05.000"), row(dump, table + 5));
		assertEquals(Arrays.asList("2", "二郎", "null", "null", "null"), row(dump, table + 6));
		// cm_item is marked only for insert, so the dump writes no block for it.
		assertEquals(-1, find(dump, "PhysicalTableName=cm_item", 0));

		// One row is changed, one deleted and one added, so the second dump shows each kind of
		// difference from the first.
		sql("UPDATE cm_emp SET name = '一郎次' WHERE id = 1", "DELETE FROM cm_emp WHERE id = 2",
				"INSERT INTO cm_emp VALUES (4, '四郎', 4, '2024-04-04', NULL)");
		CommandManager.main(new String[] { xlsx.getPath(), "dump" });

		dump = open(xlsx).getSheet("DUMP");
		// The second block is found at occurrence index 1 and must start below the first, which
		// shows that dumps are appended rather than overwritten.
		assertTrue(find(dump, "OPERATION_NAME=", 1) > table);
		table = find(dump, "PhysicalTableName=cm_emp", 1);
		assertEquals(Arrays.asList("1", "一郎次", "10.50", "2024-01-02 00:00:00.000", "2024-01-02 03:04:05.000"), row(dump, table + 5));
		assertEquals(Arrays.asList("3", "三郎", "3.00", "2024-03-03 00:00:00.000", "2024-03-03 00:00:00.000"), row(dump, table + 6));
		assertEquals(Arrays.asList("4", "四郎", "4.00", "2024-04-04 00:00:00.000", "null"), row(dump, table + 7));
		// The row deleted since the previous dump is kept at the end, with its first cell prefixed
		// by //, the same prefix that makes the insert test skip a row.
		assertEquals(Arrays.asList("//2", "二郎", "null", "null", "null"), row(dump, table + 8));

		// Styles tell the kinds apart. A changed cell gets a rose fill and italic font, and the
		// first cell of a changed row gets light cornflower blue. Unchanged cells have no fill, an
		// inserted row is rose without italic, and a deleted row is grey.
		CellStyle changed = cell(dump, table + 5, 1).getCellStyle();
		assertEquals(IndexedColors.ROSE.getIndex(), changed.getFillForegroundColor());
		assertTrue(open(xlsx).getFontAt(changed.getFontIndex()).getItalic());
		assertEquals(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex(), cell(dump, table + 5, 0).getCellStyle().getFillForegroundColor());
		assertEquals(CellStyle.NO_FILL, cell(dump, table + 5, 2).getCellStyle().getFillPattern());
		assertEquals(CellStyle.NO_FILL, cell(dump, table + 6, 1).getCellStyle().getFillPattern());
		CellStyle inserted = cell(dump, table + 7, 1).getCellStyle();
		assertEquals(IndexedColors.ROSE.getIndex(), inserted.getFillForegroundColor());
		assertFalse(open(xlsx).getFontAt(inserted.getFontIndex()).getItalic());
		assertEquals(IndexedColors.GREY_25_PERCENT.getIndex(), cell(dump, table + 8, 1).getCellStyle().getFillForegroundColor());

		// the last dump written again without marks reaches the file too
		Map<String, TableData> last;
		try (XlsxReader reader = new XlsxReader(xlsx.getPath())) {
			last = reader.readLastDump(reader.readTableDefinition());
		}
		try (XlsxWriter writer = new XlsxWriter(xlsx.getPath())) {
			writer.writeNoCompare(new ArrayList<>(last.values()));
		}
		dump = open(xlsx).getSheet("DUMP");
		table = find(dump, "PhysicalTableName=cm_emp", 2);
		// Occurrence index 2 is the third block, and its row table + 7 still holds 四郎, the row
		// that the second dump added.
		assertEquals(Arrays.asList("4", "四郎", "4.00", "2024-04-04 00:00:00.000", "null"), row(dump, table + 7));
	}

	@Test
	public void insertReplacesTheTableRowsOrNothing() throws Exception {
		// cm_item starts with a row that must disappear, which shows that insert replaces the
		// table's contents instead of adding to them.
		sql("DROP TABLE IF EXISTS cm_item", "CREATE TABLE cm_item (id integer PRIMARY KEY, name varchar(10), day date)",
				"INSERT INTO cm_item VALUES (99, 'old', NULL)");
		File xlsx = markedWorkbook(folder.getRoot());
		Workbook book = open(xlsx);
		// The row //2 stays out of the database, as the expected ids 1, 3 and 11 show.
		TestSupport.putDump(book.getSheet("INSERT"), 0, "cm_item", new String[] { "id", "name", "day" },
				new String[] { "// INTEGER", "VARCHAR", "DATE(yyyy/MM/dd)" },
				new String[] { "1", "1a", "2024/05/06" }, new String[] { "//2", "skipped", "null" }, new String[] { "3", "null", "null" },
				new String[] { "11", "a", "null" });
		// a number typed into a cell keeps its fraction; the key (id, name) of 1|1a and 11|a joins to the same text
		book.getSheet("INSERT").getRow(10).getCell(1).setCellValue(2.5);
		TestSupport.save(book, xlsx);

		CommandManager.main(new String[] { xlsx.getPath(), "insert" });

		// Rows come back as id|name|day text. The DATE(yyyy/MM/dd) column type parses 2024/05/06
		// with that pattern, and the database prints the date as 2024-05-06.
		List<String> inserted = Arrays.asList("1|1a|2024-05-06", "3|2.5|null", "11|a|null");
		assertEquals(inserted, query("SELECT * FROM cm_item ORDER BY id"));

		book = open(xlsx);
		// Row 12 gets an id that the integer column refuses. The failing insert must also undo its
		// delete, so the table still holds the three rows from the first run.
		put(book.getSheet("INSERT"), 12, "not a number", "b", "null");
		TestSupport.save(book, xlsx);
		try {
			CommandManager.main(new String[] { xlsx.getPath(), "insert" });
			fail("a row that the database refuses must fail the insert");
		} catch (RuntimeException expected) {
			assertEquals(inserted, query("SELECT * FROM cm_item ORDER BY id"));
		}
	}

	@Test
	public void dumpFailsAndWritesNothingWhenATableOrTheWorkbookFails() throws Exception {
		createEmp();
		// cm_item is dropped, so marking it for dump on row 10 makes that table fail.
		sql("DROP TABLE IF EXISTS cm_item");
		File xlsx = markedWorkbook(folder.getRoot());
		Workbook book = open(xlsx);
		book.getSheet("MAIN").getRow(10).getCell(8).setCellValue("○");
		TestSupport.save(book, xlsx);
		dumpFails(xlsx);

		book = open(xlsx);
		// The mark is cleared so that only cm_emp is dumped, and the next failure comes from the
		// oversized cell alone.
		book.getSheet("MAIN").getRow(10).getCell(8).setCellValue("");
		TestSupport.save(book, xlsx);
		// more characters than a cell can hold
		sql("ALTER TABLE cm_emp ALTER name TYPE text", "UPDATE cm_emp SET name = repeat('x', 40000) WHERE id = 2");
		dumpFails(xlsx);
	}

	static void dumpFails(File xlsx) throws Exception {
		try {
			CommandManager.main(new String[] { xlsx.getPath(), "dump" });
			fail("a failed dump must not pass as done");
		} catch (RuntimeException expected) {
			// No OPERATION_NAME= anywhere on DUMP shows that nothing from the failed run reached
			// the sheet, not even the line that starts each block.
			assertEquals(-1, find(open(xlsx).getSheet("DUMP"), "OPERATION_NAME=", 0));
		}
	}

	@Test
	public void rejectsMissingArgumentsAndUnknownTypes() {
		// A null array, a lone workbook path and an unknown command must each raise
		// IllegalArgumentException; any other exception propagates and fails the test.
		for (String[] args : new String[][] { null, { "dump.xlsx" }, { "dump.xlsx", "export" } }) {
			try {
				CommandManager.main(args);
				fail(Arrays.toString(args));
			} catch (IllegalArgumentException expected) {
				// 期待どおり
			}
		}
	}

	static Cell cell(Sheet sheet, int rowIndex, int colIndex) {
		return sheet.getRow(rowIndex).getCell(colIndex);
	}

	static List<String> row(Sheet sheet, int rowIndex) {
		List<String> values = new ArrayList<>();
		// Only the first five cells are read, one for each cm_emp column.
		for (int i = 0; i < 5; i++) {
			values.add(text(sheet, rowIndex, i));
		}
		return values;
	}
}
