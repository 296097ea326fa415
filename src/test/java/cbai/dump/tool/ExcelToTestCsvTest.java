/*
 * Checks ExcelToTestCsv on a workbook built in memory, where a DEFINITION sheet describes the
 * table item and the other sheets hold dump blocks. For testTwo and testOne, the first block
 * becomes an input CSV in the output folder and a second block becomes the expected CSV. The sheet
 * named other produces no file. Test method stubs for the two test sheets go to case.txt in the
 * working directory.
 */
package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.put;
import static cbai.dump.tool.TestSupport.putDump;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExcelToTestCsvTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void writesInputAndExpectedCsvForEachTestSheet() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		Sheet definition = book.createSheet("DEFINITION");
		put(definition, 0, "LogicalTableName", "品目");
		put(definition, 1, "PhysicalTableName", "item");
		put(definition, 2, "DataType", "INTEGER", "VARCHAR", "DATE");
		put(definition, 3, "ByteSize", "", "10", "");
		put(definition, 4, "PK", "1", "", "");
		put(definition, 5, "LogicalColumnName", "ID", "名称", "日付");
		put(definition, 6, "PhysicalColumnName", "id", "name", "day");
		String[] columns = { "id", "name", "day" };
		String[] types = { "// INTEGER", "VARCHAR", "DATE(yyyy/MM/dd)" };
		// putDump returns the next free row, so the second block on testTwo starts right below the
		// first.
		int next = putDump(book.createSheet("testTwo"), 0, "item", columns, types,
				new String[] { "1", "りんご", "2024-01-02" }, new String[] { "2", "null", "null" });
		putDump(book.getSheet("testTwo"), next, "item", columns, types,
				new String[] { "1", "みかん", "2024-01-03" }, new String[] { "//2", "deleted", "null" });
		putDump(book.createSheet("testOne"), 0, "item", columns, types, new String[] { "5", "ぶどう", "null" });
		putDump(book.createSheet("other"), 0, "item", columns, types, new String[] { "9", "x", "null" });
		File xlsx = folder.newFile("cases.xlsx");
		TestSupport.save(book, xlsx);
		File out = folder.newFolder("out");
		File expected = folder.newFolder("expected");
		// case.txt lands in the working directory rather than the temporary folder, so the finally
		// block removes it.
		File caseFile = new File("case.txt");

		try {
			ExcelToTestCsv.main(new String[] { xlsx.getPath(), out.getPath(), expected.getPath() });

			// Every value is double-quoted and rows are joined by CRLF with no trailing break. A
			// date gains a midnight time with milliseconds, and the text "null" becomes an empty
			// field.
			assertEquals("\"1\",\"りんご\",\"2024-01-02 00:00:00.000\"\r\n\"2\",\"\",\"\"", read(new File(out, "testTwo_item.csv")));
			// The // row of the second block is left out of the expected CSV.
			assertEquals("\"1\",\"みかん\",\"2024-01-03 00:00:00.000\"", read(new File(expected, "testTwo_item_expected.csv")));
			assertEquals("\"5\",\"ぶどう\",\"\"", read(new File(out, "testOne_item.csv")));
			// testOne has a single block, so no expected file is written for it.
			assertFalse(new File(expected, "testOne_item_expected.csv").exists());
			assertFalse(new File(out, "other_item.csv").exists());
			String cases = read(caseFile);
			assertTrue(cases, cases.contains("public void testTwo() {") && cases.contains("public void testOne() {"));
		} finally {
			caseFile.delete();
		}
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
