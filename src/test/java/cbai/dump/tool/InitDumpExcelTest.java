/*
 * Runs the three workbook generators end to end on files in a temporary folder and checks what
 * they leave there. EDM and CACHE describe the same two tables, so assertWorkbook checks both
 * generated workbooks. It checks them cell by cell in DEFINITION and MAIN, then reads them back
 * through XlsxReader to check the derived SQL.
 */
package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.find;
import static cbai.dump.tool.TestSupport.open;
import static cbai.dump.tool.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cbai.dump.tool.core.EdmToXlsx;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.dump.xlsx.XlsxReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** New dump workbooks from an ER-diagram (.edm) file or a DB cache file. */
public class InitDumpExcelTest {

	/**
	 * EMP's PK numbers run against declaration order (BRANCH is 1, EMP_ID is 2), which lets
	 * assertWorkbook tell PK order from column order.
	 */
	static final String EDM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ERD>\n"
			+ "  <ENTITY L-NAME=\"社員\" P-NAME=\"EMP\">\n"
			+ "    <ATTR L-NAME=\"社員ID\" P-NAME=\"EMP_ID\" DATATYPE=\"NUMBER\" PK=\"2\"/>\n"
			+ "    <ATTR L-NAME=\"支店\" P-NAME=\"BRANCH\" DATATYPE=\"CHAR\" LENGTH=\"4\" PK=\"1\"/>\n"
			+ "    <ATTR L-NAME=\"入社日\" P-NAME=\"HIRED\" DATATYPE=\"DATE(yyyy/MM/dd)\"/>\n"
			+ "  </ENTITY>\n"
			+ "  <ENTITY L-NAME=\"部署\" P-NAME=\"DEPT\">\n"
			+ "    <ATTR L-NAME=\"部署ID\" P-NAME=\"DEPT_ID\" DATATYPE=\"NUMBER\" PK=\"1\"/>\n"
			+ "  </ENTITY>\n</ERD>\n";

	/**
	 * The same tables in cache form: one tab-separated row per property, key first, tables split
	 * by blank lines. Here the gap is two blank lines, yet the sheet gets one empty row.
	 */
	static final String CACHE = "// 定義キャッシュ\nLogicalTableName\t社員\nPhysicalTableName\tEMP\n"
			+ "DataType\tNUMBER\tCHAR\tDATE(yyyy/MM/dd)\nByteSize\t\t4\t\nPK\t2\t1\t\n"
			+ "LogicalColumnName\t社員ID\t支店\t入社日\nPhysicalColumnName\tEMP_ID\tBRANCH\tHIRED\n\n\n"
			+ "LogicalTableName\t部署\nPhysicalTableName\tDEPT\nDataType\tNUMBER\nByteSize\t\nPK\t1\n"
			+ "LogicalColumnName\t部署ID\nPhysicalColumnName\tDEPT_ID";

	/**
	 * Each test gets a fresh folder, so the listing in unreadableInputWritesNoWorkbook sees only
	 * that test's files.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void initDumpExcelByEdmWritesWorkbookAndLaunchers() throws Exception {
		File edm = write("er.edm", EDM);
		File xlsx = new File(folder.getRoot(), "edm.xlsx");

		InitDumpExcelByEdm.main(new String[] { edm.getPath(), xlsx.getPath() });

		assertWorkbook(xlsx);
		// The dump launcher names the workbook relative to its folder, the insert launcher by
		// canonical path; lines end in CRLF.
		assertEquals("@echo off\r\ndump.bat edm.xlsx", read(new File(folder.getRoot(), "dump_edm.xlsx.bat")));
		assertEquals("@echo off\r\ninsert.bat " + xlsx.getCanonicalPath(), read(new File(folder.getRoot(), "insert_edm.xlsx.bat")));
	}

	@Test
	public void initDumpExcelFromDBCacheWritesWorkbookAndLaunchers() throws Exception {
		File cache = write("db.cache", CACHE);
		File xlsx = new File(folder.getRoot(), "cache.xlsx");

		InitDumpExcelFromDBCache.main(new String[] { cache.getPath(), xlsx.getPath() });

		assertWorkbook(xlsx);
		assertTrue(new File(folder.getRoot(), "dump_cache.xlsx.bat").exists());
		assertTrue(new File(folder.getRoot(), "insert_cache.xlsx.bat").exists());
	}

	@Test
	public void unreadableInputWritesNoWorkbook() throws Throwable {
		// The ENTITY element is never closed, so the XML cannot be parsed.
		File broken = write("broken.edm", "<ERD><ENTITY P-NAME=\"X\">");
		InitDumpExcelByEdm.main(new String[] { broken.getPath(), new File(folder.getRoot(), "a.xlsx").getPath() });
		// Neither none.cache nor the folder none exists.
		InitDumpExcelFromDBCache.main(new String[] { new File(folder.getRoot(), "none.cache").getPath(),
				new File(folder.getRoot(), "b.xlsx").getPath() });
		EdmToXlsx.main(new String[] { new File(folder.getRoot(), "none").getPath(), new File(folder.getRoot(), "c.xlsx").getPath() });

		// Every main call returned without throwing, and only the file written above remains: no
		// workbook and no launcher.
		assertEquals(Arrays.asList("broken.edm"), Arrays.asList(folder.getRoot().list()));
	}

	@Test
	public void edmToXlsxReadsEveryEdmUnderTheFolder() throws Throwable {
		write("er.edm", EDM);
		folder.newFolder("sub");
		// The subfolder shows the search descends into folders. notes.txt holds a valid ERD but is
		// skipped, so files are picked by extension.
		write("sub/client.edm", "<ERD><ENTITY L-NAME=\"取引先\" P-NAME=\"CLIENT\"><ATTR P-NAME=\"CLIENT_CD\"/></ENTITY></ERD>");
		write("notes.txt", "<ERD><ENTITY P-NAME=\"NOT_READ\"/></ERD>");
		File xlsx = new File(folder.getRoot(), "all.xlsx");

		EdmToXlsx.main(new String[] { folder.getRoot().getPath(), xlsx.getPath() });

		Sheet definition = open(xlsx).getSheet("DEFINITION");
		Set<String> tables = new HashSet<>();
		// find counts matches from zero, so n steps through each PhysicalTableName row until -1;
		// column 1 holds the name.
		for (int n = 0, row; (row = find(definition, "PhysicalTableName", n)) != -1; n++) {
			tables.add(text(definition, row, 1));
		}
		assertEquals(new HashSet<>(Arrays.asList("EMP", "DEPT", "CLIENT")), tables);
	}

	private void assertWorkbook(File xlsx) throws Exception {
		Workbook book = open(xlsx);
		Sheet definition = book.getSheet("DEFINITION");
		// The empty entry is the separator row: nothing is checked there, but it keeps DEPT at
		// rows 8 and 9.
		String[][] expected = { { "LogicalTableName", "社員" }, { "PhysicalTableName", "EMP" },
				{ "DataType", "NUMBER", "CHAR", "DATE(yyyy/MM/dd)" }, { "ByteSize", "", "4", "" }, { "PK", "2", "1", "" },
				{ "LogicalColumnName", "社員ID", "支店", "入社日" }, { "PhysicalColumnName", "EMP_ID", "BRANCH", "HIRED" }, {},
				{ "LogicalTableName", "部署" }, { "PhysicalTableName", "DEPT" } };
		for (int row = 0; row < expected.length; row++) {
			for (int col = 0; col < expected[row].length; col++) {
				assertEquals(row + "," + col, expected[row][col], text(definition, row, col));
			}
		}
		Sheet main = book.getSheet("MAIN");
		// MAIN lists tables from row 9, logical name in column 5 and physical in 6; the blank at
		// row 11 shows the list ends after two tables.
		assertEquals(Arrays.asList("社員", "EMP", "部署", "DEPT", ""),
				Arrays.asList(text(main, 9, 5), text(main, 9, 6), text(main, 10, 5), text(main, 10, 6), text(main, 11, 6)));

		try (XlsxReader reader = new XlsxReader(xlsx.getPath())) {
			Map<String, TableDefinition> definitions = reader.readTableDefinition();
			TableDefinition emp = definitions.get("EMP");
			// PK columns follow PK number, BRANCH (1) before EMP_ID (2), and SELECT orders by
			// them; column lists keep declaration order.
			assertEquals(Arrays.asList("BRANCH", "EMP_ID"), emp.getPkColumns());
			assertEquals("SELECT EMP_ID,BRANCH,HIRED FROM EMP ORDER BY BRANCH,EMP_ID", emp.getSelectSql());
			assertEquals("INSERT INTO EMP (EMP_ID,BRANCH,HIRED) VALUES (?,?,?)", emp.getInsertSql());
			assertEquals("SELECT DEPT_ID FROM DEPT ORDER BY DEPT_ID", definitions.get("DEPT").getSelectSql());
		}
	}

	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
