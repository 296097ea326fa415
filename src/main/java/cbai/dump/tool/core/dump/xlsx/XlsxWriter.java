/*
 * Appends dumps of table data to the DUMP sheet of an .xlsx workbook and saves the whole workbook
 * back to its path. Each public batch call writes one OPERATION_NAME= start row. It then writes a
 * block for each table: two table-name rows, four header rows and one row per record. Comparison
 * batches also style cells by DiffType and append deleted records whose first cell starts with
 * "//". Every row position comes from the sheet's last row number, so rows must be created
 * strictly in order, and later batches land below earlier ones.
 */
package cbai.dump.tool.core.dump.xlsx;

import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.CompareResult;
import cbai.dump.tool.core.dump.DiffType;
import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.util.LOGGER;
import cbai.dump.tool.core.util.XlsxStyle;
import cbai.dump.tool.core.util.XlsxStyleUtil;
import cbai.dump.tool.core.util.XlsxUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class XlsxWriter implements Closeable {

	private static final String EQUAL = "=";
	private static final String PREFIX_LOGICAL_TABLE_NAME = "LogicalTableName" + EQUAL;
	private static final String PREFIX_PHYSICAL_TABLE_NAME = "PhysicalTableName" + EQUAL;
	/**
	 * Prepended to the first cell of display-only rows, such as deleted records and the data type
	 * and size header rows, so that those rows are not read back as data.
	 */
	private static final String PREFIX_IGORE_RECORD = "//";
	private static final String START_DUMP = "OPERATION_NAME" + EQUAL;
	private static final String DUMP_SHEET = "DUMP";
	/**
	 * Number of blank rows placed between two table blocks; after a start row only one blank row
	 * is added.
	 */
	private static final int TABLE_DUMP_INTERVAL = 2;

	private String xlsxPath;
	private Workbook book;
	private Sheet outputSheet;
	private XlsxStyle dumpStyle;

	/**
	 * Opens an existing workbook at xlsxPath, which is also where each batch is saved, and reuses
	 * its DUMP sheet when present so new output goes below earlier dumps. A missing or unreadable
	 * file surfaces as a RuntimeException from newWorkbook.
	 */
	public XlsxWriter(String xlsxPath) {
		this.xlsxPath = xlsxPath;
		book = newWorkbook(xlsxPath);
		dumpStyle = XlsxStyleUtil.createXlsxStyle(book);
		outputSheet = book.getSheet(DUMP_SHEET);
		if (outputSheet == null) {
			outputSheet = book.createSheet(DUMP_SHEET);
		}
	}

	/**
	 * Builds an empty in-memory workbook with a fresh DUMP sheet; this constructor sets no output
	 * path.
	 */
	public XlsxWriter() {
		book = new XSSFWorkbook();
		dumpStyle = XlsxStyleUtil.createXlsxStyle(book);
		outputSheet = book.createSheet(DUMP_SHEET);
	}

	/**
	 * The start row goes at the next free index and writeTableName positions each table after it.
	 * The whole workbook is saved once, after all tables are written.
	 */
	public void writeNoCompare(List<TableData> tableDatas) throws IOException {
		int writeIndex = getNextWriteIndex(outputSheet);
		//開始行を書き込む
		Row dumpStartRow = outputSheet.createRow(writeIndex++);
		CellStyle style = dumpStyle.getStartRowStyle();
		dumpStartRow.setRowStyle(style);
		Cell aCell = dumpStartRow.createCell(0);
		aCell.setCellStyle(style);
		aCell.setCellType(Cell.CELL_TYPE_STRING);
		aCell.setCellValue(START_DUMP);

		//テーブルデータの書き込み
		for (TableData tableData : tableDatas) {
			write(tableData);
		}
		writeWorkbook(xlsxPath);
	}

	/**
	 * Comparison variant of the batch write with the same layout as writeNoCompare, but records
	 * are styled by their diff types and deleted records follow each table.
	 */
	public void write(List<CompareResult> compareResults) throws IOException {
		int writeIndex = getNextWriteIndex(outputSheet);
		//開始行を書き込む
		Row dumpStartRow = outputSheet.createRow(writeIndex++);
		CellStyle style = dumpStyle.getStartRowStyle();
		dumpStartRow.setRowStyle(style);
		Cell aCell = dumpStartRow.createCell(0);
		aCell.setCellStyle(style);
		aCell.setCellType(Cell.CELL_TYPE_STRING);
		aCell.setCellValue(START_DUMP);

		for (CompareResult compareResult : compareResults) {
			write(compareResult);
		}
		writeWorkbook(xlsxPath);
	}

	/**
	 * Existing records are written first in getPkValues order and deleted records continue on the
	 * rows right after them, so both share one running index.
	 */
	private void write(CompareResult compareResult) {
		int writeRowIndex = writeTableName(compareResult);

		//ヘッダーの書き込み
		List<ColumnDefinition> columnDifinitions = compareResult.getColumnDefinitions();
		writeRowIndex = writeHeader(columnDifinitions, writeRowIndex);

		//レコードの書き込み
		for (String pkValue : compareResult.getPkValues()) {
			writeDataRecord(compareResult.getRecord(pkValue), columnDifinitions, compareResult.getDiffTypesOfRecord(pkValue), writeRowIndex++);
		}

		for (Map<String, String> deletedRecord : compareResult.getDeletedRecords()) {
			writeDeletedRecord(deletedRecord, columnDifinitions, writeRowIndex++);
		}
	}

	/**
	 * Every cell gets the deleted style, and only column 0 gets the "//" prefix. For example, a
	 * deleted row with ID=5 and NAME=x is written as "//5", "x".
	 */
	private void writeDeletedRecord(Map<String, String> deletedRecord, List<ColumnDefinition> columnDifinitions, int writeRowIndex) {
		Row deletedRecordRow = outputSheet.createRow(writeRowIndex);
		deletedRecordRow.setRowStyle(dumpStyle.getEmptyRowStyle());

		for (int colIndex = 0; colIndex < columnDifinitions.size(); colIndex++) {
			Cell cell = deletedRecordRow.createCell(colIndex);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellStyle(dumpStyle.getDeletedCellStyle());
			String value = deletedRecord.get(columnDifinitions.get(colIndex).getPhysicalName());

			if (colIndex == 0) {
				value = PREFIX_IGORE_RECORD + value;
			}

			cell.setCellValue(value);
		}
	}

	/**
	 * diffTypesOfRecord needs an entry for every column's physical name, because getCellStyle
	 * switches on the value looked up for each column.
	 */
	private void writeDataRecord(Map<String, String> record, List<ColumnDefinition> columnDifinitions,
			Map<String, DiffType> diffTypesOfRecord, int writeRowIndex) {
		Row dataRecordRow = outputSheet.createRow(writeRowIndex);
		dataRecordRow.setRowStyle(dumpStyle.getEmptyRowStyle());

		for (int colIndex = 0; colIndex < columnDifinitions.size(); colIndex++) {
			Cell cell = dataRecordRow.createCell(colIndex);
			cell.setCellType(Cell.CELL_TYPE_STRING);

			String colName = columnDifinitions.get(colIndex).getPhysicalName();
			String data = record.get(colName);
			cell.setCellStyle(getCellStyle(diffTypesOfRecord.get(colName)));
			cell.setCellValue(data);
		}

		// A row with at least one UPDATE column gets the head-for-update style on its first cell,
		// replacing the style set in the loop, so changed rows stand out in column 0.
		if (diffTypesOfRecord.containsValue(DiffType.UPDATE)) {
			dataRecordRow.getCell(0).setCellStyle(dumpStyle.getHeadStyleForUpdate());
		}
	}

	/**
	 * UPDATE and INSERT each get their own style; any other DiffType falls back to the normal
	 * style.
	 */
	private CellStyle getCellStyle(DiffType diffType) {
		CellStyle cellStyle = null;
		switch (diffType) {
		case UPDATE:
			cellStyle = dumpStyle.getUpdatedStyle();
			break;
		case INSERT:
			cellStyle = dumpStyle.getInsertedStyle();
			break;
		default:
			cellStyle = dumpStyle.getNormalStyle();
			break;
		}
		return cellStyle;
	}

	/**
	 * Used for plain dumps: every cell gets the normal style and no row style is set.
	 */
	private void writeDataRecord(Map<String, String> record, List<ColumnDefinition> columnDifinitions, int writeRowIndex) {
		Row dataRecordRow = outputSheet.createRow(writeRowIndex);

		for (int colIndex = 0; colIndex < columnDifinitions.size(); colIndex++) {
			Cell cell = dataRecordRow.createCell(colIndex);
			cell.setCellType(Cell.CELL_TYPE_STRING);
			cell.setCellStyle(dumpStyle.getNormalStyle());
			cell.setCellValue(record.get(columnDifinitions.get(colIndex).getPhysicalName()));
		}
	}

	/**
	 * Finds where the block starts with getNextWriteIndex, which also adds the blank spacer rows.
	 * It then writes the logical and physical name rows and returns the index of the first header
	 * row.
	 */
	private int writeTableName(TableData tableData) {
		//テーブル名を書き込むとき、書き込む場所はGetLastRowNumより１つ後ろ
		int writeRowIndex = getNextWriteIndex(outputSheet);

		//論理テーブル名
		String logicalTableName = tableData.getLogicalName();
		writeTableName(PREFIX_LOGICAL_TABLE_NAME + logicalTableName, writeRowIndex++);

		//物理テーブル名
		String physicalTableName = tableData.getPhysicalName();
		writeTableName(PREFIX_PHYSICAL_TABLE_NAME + physicalTableName, writeRowIndex++);

		return writeRowIndex;
	}

	/**
	 * Derives the first free row and creates the blank spacer rows in front of it. For example, if
	 * row 9 holds data, skipRow adds rows 10 and 11 and 12 is returned; if row 9 were a start row,
	 * only row 10 is added and 11 is returned.
	 */
	private int getNextWriteIndex(Sheet sheet) {
		//GetLastRowNumの値が0で先頭行も空なら、シートは空白
		//シートに値があるときは、間隔を空けた後に書き込む
		int lastIndex = sheet.getLastRowNum();
		int nextIndex = 0;

		if (lastIndex != 0) {
			Row lastRow = sheet.getRow(lastIndex);
			//dumpStart前に一行を+１行空ける必要がない
			if (!XlsxUtil.isEmpty(lastRow) && XlsxUtil.getStringValue(lastRow.getCell(0)).startsWith(START_DUMP)) {
				skipRow(sheet, 1);
			}
			//dumpStart前にはインターバル必要
			else {
				skipRow(sheet, TABLE_DUMP_INTERVAL);
			}
			// Read after skipRow so the index falls after the spacer rows just created.
			nextIndex = sheet.getLastRowNum() + 1;
		} else if (!XlsxUtil.isEmpty(sheet.getRow(0))) {
			skipRow(sheet, 1);
			nextIndex = 2;
		}
		return nextIndex;
	}

	/**
	 * Writes four header rows: logical name, physical name, data type and byte size. In the type
	 * and size rows, column 0 gets "// " with a trailing space, for example "// VARCHAR". Returns
	 * the index just after the four rows, where records begin.
	 */
	private int writeHeader(List<ColumnDefinition> columnDifinitions,
			int writeRowIndex) {
		// 空のヘッダー領域を作成
		Row logicalNameRow = outputSheet.createRow(writeRowIndex++);
		logicalNameRow.setRowStyle(dumpStyle.getEmptyRowStyle());
		Row physicalNameRow = outputSheet.createRow(writeRowIndex++);
		physicalNameRow.setRowStyle(dumpStyle.getEmptyRowStyle());
		Row dataTypeRow = outputSheet.createRow(writeRowIndex++);
		dataTypeRow.setRowStyle(dumpStyle.getEmptyRowStyle());
		Row dataSizeRow = outputSheet.createRow(writeRowIndex++);
		dataSizeRow.setRowStyle(dumpStyle.getEmptyRowStyle());

		for (int columnIndex = 0; columnIndex < columnDifinitions.size(); columnIndex++) {
			ColumnDefinition columnDefinition = columnDifinitions.get(columnIndex);

			//列論理名
			Cell logicalNameCell = logicalNameRow.createCell(columnIndex);
			logicalNameCell.setCellType(Cell.CELL_TYPE_STRING);
			logicalNameCell.setCellStyle(dumpStyle.getHeaderStyle());
			logicalNameCell.setCellValue(columnDefinition.getLogicalName());

			//列物理名
			Cell physicalNameCell = physicalNameRow.createCell(columnIndex);
			physicalNameCell.setCellType(Cell.CELL_TYPE_STRING);
			physicalNameCell.setCellStyle(dumpStyle.getHeaderStyle());
			physicalNameCell.setCellValue(columnDefinition.getPhysicalName());

			//列型
			Cell dataTypeCell = dataTypeRow.createCell(columnIndex);
			dataTypeCell.setCellType(Cell.CELL_TYPE_STRING);
			dataTypeCell.setCellStyle(dumpStyle.getHeaderStyle());
			//最初の列に「//」を付けて読み込まれないように
			if (columnIndex == 0) {
				dataTypeCell.setCellValue(PREFIX_IGORE_RECORD + " " + columnDefinition.getDataType());
			} else {
				dataTypeCell.setCellValue(columnDefinition.getDataType());
			}

			//列サイズ
			Cell dataSizeCell = dataSizeRow.createCell(columnIndex);
			dataSizeCell.setCellType(Cell.CELL_TYPE_STRING);
			dataSizeCell.setCellStyle(dumpStyle.getHeaderStyle());
			//最初の列に「//」を付けて読み込まれないように
			if (columnIndex == 0) {
				dataSizeCell.setCellValue(PREFIX_IGORE_RECORD + " " + columnDefinition.getByteSize());

			} else {
				dataSizeCell.setCellValue(columnDefinition.getByteSize());
			}
		}

		return writeRowIndex;
	}

	/**
	 * Writes a single-cell label row such as "PhysicalTableName=..." in column 0.
	 */
	private void writeTableName(String name, int writeRowIndex) {
		Row row = outputSheet.createRow(writeRowIndex);
		row.setRowStyle(dumpStyle.getEmptyRowStyle());
		Cell cell = row.createCell(0);
		cell.setCellValue(name);
		cell.setCellType(Cell.CELL_TYPE_STRING);
		cell.setCellStyle(dumpStyle.getEmptyRowStyle());
	}

	//テーブル間の映し出された間隔をつける
	private void skipRow(Sheet sheet, int interval) {
		// Spacer rows are appended after the current last row rather than at a given index, so
		// callers must read getLastRowNum again afterwards.
		int lastIndex = sheet.getLastRowNum();
		for (int i = 1; i <= interval; i++) {
			sheet.createRow(lastIndex + i).setRowStyle(dumpStyle.getEmptyRowStyle());
		}
	}

	/**
	 * Loads the file into an XSSFWorkbook; try-with-resources closes the stream, and
	 * FileNotFoundException or any other IOException is rethrown as a RuntimeException.
	 */
	private Workbook newWorkbook(String xlsxPath) {
		try (FileInputStream in = new FileInputStream(new File(xlsxPath))) {
			return new XSSFWorkbook(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Saves the whole workbook over the file at xlsxPath and passes I/O failures on to the batch
	 * caller; a FileNotFoundException is logged before it is rethrown.
	 */
	private void writeWorkbook(String xlsxPath) throws IOException {
		if (book != null && outputSheet != null) {
			try (FileOutputStream out = new FileOutputStream(new File(xlsxPath))) {
				outputSheet.getWorkbook().write(out);
			} catch (FileNotFoundException e) {
				LOGGER.severeLog("エクセルファイルが存在しないのでDBダンプ出力が行えません。");
				throw e;
			} catch (IOException e) {
				throw e;
			}
		}
	}

	/**
	 * Uses the same block layout as the comparison write, without diff styles or deleted records.
	 */
	private void write(TableData tableData) {
		//テーブル名の書き込み
		int writeRowIndex = writeTableName(tableData);

		//ヘッダーの書き込み
		List<ColumnDefinition> columnDifinitions = tableData.getColumnDefinitions();
		writeRowIndex = writeHeader(columnDifinitions, writeRowIndex);

		//レコードの書き込み
		for (String pkValue : tableData.getPkValues()) {
			writeDataRecord(tableData.getRecord(pkValue), columnDifinitions, writeRowIndex++);
		}
	}

	/**
	 * Only releases the workbook; unsaved changes are not written here.
	 */
	@Override
	public void close() throws IOException {
		if (this.book != null) {
			this.book.close();
		}
	}
}
