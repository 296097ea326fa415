/*
 * Runs InitDumpExcelFromDB against a live PostgreSQL schema, then dumps from the workbook it made.
 * This shows that the definitions read from the database are usable by CommandManager. The
 * connection settings come from the db.url, db.user and db.password system properties.
 */
package cbai.dump.tool;

import static cbai.dump.tool.TestSupport.find;
import static cbai.dump.tool.TestSupport.open;
import static cbai.dump.tool.TestSupport.sql;
import static cbai.dump.tool.TestSupport.text;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InitDumpExcelFromDBTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void workbookFromLiveSchemaIsReadyToDump() throws Exception {
		// public.sale holds one row with shop_id 9 under the same table name as online_test.sale,
		// so the dumped shop_id shows which schema the connection used: rows with shop_id 1 come
		// from online_test.
		sql("DROP SCHEMA IF EXISTS online_test CASCADE", "CREATE SCHEMA online_test",
				"CREATE TABLE online_test.shop (shop_id integer PRIMARY KEY, shop_name varchar(30))",
				"COMMENT ON TABLE online_test.shop IS '店舗 マスタ'", "COMMENT ON COLUMN online_test.shop.shop_name IS '店舗名'",
				"CREATE TABLE online_test.sale (shop_id integer, sale_no integer, price numeric(10,2), sold date,"
						+ " created timestamp, PRIMARY KEY (shop_id, sale_no))",
				"INSERT INTO online_test.sale VALUES (1, 1, 9.5, '2024-06-01', '2024-06-01 12:00:00'), (1, 2, NULL, NULL, NULL)",
				"DROP TABLE IF EXISTS public.sale", "CREATE TABLE public.sale AS SELECT * FROM online_test.sale WHERE price IS NULL",
				"UPDATE public.sale SET shop_id = 9");
		String url = System.getProperty("db.url");
		File xlsx = new File(folder.getRoot(), "db.xlsx");

		InitDumpExcelFromDB.main(new String[] { url, System.getProperty("db.user"), System.getProperty("db.password"),
				xlsx.getPath(), "online_test" });

		Workbook book = open(xlsx);
		Sheet definition = book.getSheet("DEFINITION");
		// sale comes before shop. Without a table comment, the name serves as the logical name,
		// while the comment 店舗 マスタ shows as 店舗. Types are upper-cased names such as CHARACTER
		// VARYING, numeric(10,2) gives 10,2, varchar(30) gives 30, and the composite key numbers
		// shop_id 1 and sale_no 2.
		String[][] expected = { { "LogicalTableName", "sale" }, { "PhysicalTableName", "sale" },
				{ "DataType", "INTEGER", "INTEGER", "NUMERIC", "DATE", "TIMESTAMP WITHOUT TIME ZONE" },
				{ "ByteSize", "", "", "10,2", "", "" }, { "PK", "1", "2", "", "", "" },
				{ "LogicalColumnName", "shop_id", "sale_no", "price", "sold", "created" },
				{ "PhysicalColumnName", "shop_id", "sale_no", "price", "sold", "created" }, {},
				{ "LogicalTableName", "店舗" }, { "PhysicalTableName", "shop" }, { "DataType", "INTEGER", "CHARACTER VARYING" },
				{ "ByteSize", "", "30" }, { "PK", "1", "" }, { "LogicalColumnName", "shop_id", "店舗名" } };
		// Only the listed cells are compared, so cells beyond each expected row, such as shop's
		// PhysicalColumnName row, go unchecked.
		for (int row = 0; row < expected.length; row++) {
			for (int col = 0; col < expected[row].length; col++) {
				assertEquals(row + "," + col, expected[row][col], text(definition, row, col));
			}
		}
		Sheet main = book.getSheet("MAIN");
		// MAIN holds the URL, user, password and schema argument in column 5 of rows 3 to 6, and
		// the first table name in row 9, column 6.
		assertEquals(Arrays.asList(url, System.getProperty("db.user"), System.getProperty("db.password"), "online_test", "sale"),
				Arrays.asList(text(main, 3, 5), text(main, 4, 5), text(main, 5, 5), text(main, 6, 5), text(main, 9, 6)));

		// Column 8 on row 9 marks sale for dump, the same mark that CommandManagerTest sets for
		// cm_emp.
		main.getRow(9).getCell(8).setCellValue("○");
		TestSupport.save(book, xlsx);
		CommandManager.main(new String[] { xlsx.getPath(), "dump" });

		Sheet dump = open(xlsx).getSheet("DUMP");
		int table = find(dump, "PhysicalTableName=sale", 0);
		// The text 9.5 from numeric(10,2) dumps as 9.50 and dates gain a time with milliseconds;
		// shop_id 1 shows the rows came from online_test rather than public.sale.
		assertEquals("1|1|9.50|2024-06-01 00:00:00.000|2024-06-01 12:00:00.000", row(dump, table + 5));
		assertEquals("1|2|null|null|null", row(dump, table + 6));
	}

	/**
	 * Joins the first five cells with |, one for each sale column.
	 */
	private static String row(Sheet sheet, int rowIndex) {
		StringBuilder sb = new StringBuilder(text(sheet, rowIndex, 0));
		for (int i = 1; i < 5; i++) {
			sb.append('|').append(text(sheet, rowIndex, i));
		}
		return sb.toString();
	}
}
