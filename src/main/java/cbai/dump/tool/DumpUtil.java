/*
 * Builds a dump definition workbook from an Excel template and the table definitions a reader
 * supplies. The reader is read once and closed; an empty result stops the process with false and
 * nothing is written. Otherwise every table is laid out as a block on the "DEFINITION" sheet and
 * listed on the "MAIN" sheet. When a non-empty connection map is given, it is filled into "MAIN"
 * too, and the workbook is then written to the output path. An IOException makes the method return
 * false; the workbook and output stream are closed in either case.
 */
package cbai.dump.tool;

import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.util.LOGGER;
import cbai.util.StringUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class DumpUtil {

	private DumpUtil() {}

	public static boolean createDumpExcelFile(DefitinitionReader reader, InputStream templateInputStream, String outputExcelFile) {
		return createDumpExcelFile(reader, templateInputStream, outputExcelFile, null);
	}

	public static boolean createDumpExcelFile(DefitinitionReader reader, InputStream templateInputStream,
			String outputExcelFile, Map<String, Object> dbSetting) {

		// A LinkedHashMap keeps the reader's table order, which fixes both the order of blocks on
		// DEFINITION and the order of rows on MAIN.
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<String, TableDefinition>();

		FileOutputStream fos = null;
		Workbook book = null;
		try {
			book = new XSSFWorkbook(templateInputStream);

			//定義情報読込
			tableDefinitions.putAll(reader.readTableDefinition());

			//Reader released resource.
			reader.close();

			// The reader is already closed at this point, so returning false leaves only the
			// workbook to close in finally.
			if (tableDefinitions.isEmpty()) {
				LOGGER.severeLog("Cacheが存在しない、または読込みに失敗しました");
				return false;
			}

			writeDefinitions(book, tableDefinitions);
			writeMainTableLists(book, tableDefinitions);

			// A null or empty map leaves the template's connection cells as they are.
			if (dbSetting != null && ! dbSetting.isEmpty()) {
				writeDbSetting(book, dbSetting);
			}

			//エクセル出力
			fos = new FileOutputStream(outputExcelFile);
			book.write(fos);

		} catch (IOException e) {
			LOGGER.severeLog("処理に失敗しました。");
			LOGGER.severeLog(e);
			return false;

		} finally {
			if (book != null) {
				try {
					book.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	private static void writeMainTableLists(Workbook book, Map<String, TableDefinition> tableDefinitions) {
		// Unlike DEFINITION, rows here are fetched rather than created, so the template must
		// already hold row 9 onward and cells 5 and 6 for each table, because POI returns null for
		// undefined rows and cells.
		Sheet sheet = book.getSheet("MAIN");

		// The first table goes to zero-based row 9, the second to row 10, and so on, one row per
		// table.
		int rowIndex = 9;
		Iterator<Map.Entry<String, TableDefinition>> iterator = tableDefinitions.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, TableDefinition> entry = iterator.next();
			TableDefinition tableDefinition = entry.getValue();

			Row row = sheet.getRow(rowIndex++);
			row.getCell(5).setCellValue(tableDefinition.getLogicalName());
			row.getCell(6).setCellValue(tableDefinition.getPhysicalName());
		}
	}

	private static void writeDefinitions(Workbook book, Map<String, TableDefinition> tableDefinitions) {
		Sheet sheet = book.getSheet("DEFINITION");

		// Each call returns the start of the next block, so blocks follow one another without
		// overlapping.
		int rowIndex = 0;
		Iterator<Map.Entry<String, TableDefinition>> iterator = tableDefinitions.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, TableDefinition> entry = iterator.next();
			TableDefinition tableDefinition = entry.getValue();

			rowIndex = writeDefinition(tableDefinition, sheet, rowIndex);
		}
	}

	private static void writeDbSetting(Workbook book, Map<String, Object> dbSetting) {
		// The connection values go to column 5 of zero-based rows 3 to 6 of an existing template
		// row, and each value is cast to String.
		Sheet sheet = book.getSheet("MAIN");

		//接続先URL
		Row urlRow = sheet.getRow(3);
		urlRow.getCell(5).setCellValue((String)dbSetting.get("url"));

		//ユーザID
		Row userRow = sheet.getRow(4);
		userRow.getCell(5).setCellValue((String)dbSetting.get("user"));

		//パスワード
		Row passwordRow = sheet.getRow(5);
		passwordRow.getCell(5).setCellValue((String)dbSetting.get("password"));

		Object schemas = dbSetting.get("schemas");
		// A schema given as a String is written as is, and an array is joined with commas, so
		// {"A","B"} becomes "A,B"; any other type is skipped.
		if (schemas != null) {
			//スキーマ
			Row schemasRow = sheet.getRow(6);
			if (schemas instanceof String) {
				schemasRow.getCell(5).setCellValue((String)schemas);
			} else if (schemas instanceof String[]) {
				schemasRow.getCell(5).setCellValue(StringUtils.join((String[]) schemas, ","));
			}
		}
	}

	/**
	 * テーブル定義をシートに書き込み、次に書き込む行インデックスを返します。
	 */
	private static int writeDefinition(TableDefinition tableDefinition, Sheet sheet, int rowIndex) {
		//論理テーブル名
		Row logicalTableName = sheet.createRow(rowIndex++);
		// Each block has seven labelled rows, with the label in column 0 and per-column values
		// from column 1.
		logicalTableName.createCell(0).setCellValue("LogicalTableName");
		logicalTableName.createCell(1).setCellValue(tableDefinition.getLogicalName());

		//物理テーブル名
		Row physicalTableName = sheet.createRow(rowIndex++);
		physicalTableName.createCell(0).setCellValue("PhysicalTableName");
		physicalTableName.createCell(1).setCellValue(tableDefinition.getPhysicalName());

		//データ型
		Row dataTypeRow = sheet.createRow(rowIndex++);
		dataTypeRow.createCell(0).setCellValue("DataType");

		//バイトサイズ
		Row byteSizeRow = sheet.createRow(rowIndex++);
		byteSizeRow.createCell(0).setCellValue("ByteSize");

		//PK
		Row pkRow = sheet.createRow(rowIndex++);
		pkRow.createCell(0).setCellValue("PK");

		//論理カラム名
		Row logicalColumnNameRow = sheet.createRow(rowIndex++);
		logicalColumnNameRow.createCell(0).setCellValue("LogicalColumnName");

		//物理カラム名
		Row physicalColumnNameRow = sheet.createRow(rowIndex++);
		physicalColumnNameRow.createCell(0).setCellValue("PhysicalColumnName");

		List<ColumnDefinition> columnDefinitions = tableDefinition.getColumnDefinitions();
		// Column i of the table goes to cell i + 1 in the five column rows, so a table with three
		// columns fills cells 1 to 3.
		for(int i = 0; i < columnDefinitions.size(); i++){
			ColumnDefinition columnDefinition = columnDefinitions.get(i);

			dataTypeRow.createCell(i + 1).setCellValue(columnDefinition.getDataType());
			pkRow.createCell(i + 1).setCellValue(columnDefinition.getPkNum());
			byteSizeRow.createCell(i + 1).setCellValue(columnDefinition.getByteSize());
			logicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getLogicalName());
			physicalColumnNameRow.createCell(i + 1).setCellValue(columnDefinition.getPhysicalName());
		}

		// One row is skipped as a blank separator, so a block starting at 0 uses rows 0 to 6 and
		// the next starts at 8.
		rowIndex +=1;
		return rowIndex;
	}
}
