/*
 * Reads POI cells as plain strings: numeric cells become decimal text, string cells give their
 * text, and null cells or any other cell type give an empty string. The emptiness test and the
 * row-to-list conversion are both built on that single conversion.
 */
package cbai.dump.tool.core.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class XlsxUtil {

	/**
	 * 行が空であるかを判定します
	 * 
	 * @param row 行
	 */
	public static final boolean isEmpty(Row row) {
		if(row != null) {
			// A row with no cells reports -1 here.
			if(row.getLastCellNum() == -1) {
				return true;
			}
		} else {
			return true;
		}
		// Cells of types other than numeric and string read as "", so a row holding only formulas
		// or booleans counts as empty.
		for (Cell cell : row) {
			if (!"".equals(getStringValue(cell))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * Cellから文字列(String)を取得します
	 * 
	 * @param cell Cell
	 * @return String 文字列
	 * @exception なし
	 */
	public static final String getStringValue(Cell cell) {

		String result = "";
		if (cell != null) {
			switch (cell.getCellType()) {
			case Cell.CELL_TYPE_NUMERIC:
				// 3.0 becomes "3" and 1.50 becomes "1.5", while toPlainString keeps large values
				// out of exponent form, e.g. 1.0E7 gives "10000000".
				result = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
				break;
			case Cell.CELL_TYPE_STRING:
				result = cell.getStringCellValue();
				break;
			}

		}

		return result;
	}

	/**
	 * 行からListを取得します
	 * 
	 * @param row 行
	 * @return 行目の内容が格納されている文字列リスト
	 */
	public static final List<String> convertToList(Row row) {

		List<String> list = new ArrayList<String>();
		// The row must not be null; iterating a Row visits only defined cells, so a gap adds no ""
		// entry and later values move left.
		for (Cell cell : row) {
			list.add(getStringValue(cell));
		}

		return list;
	}

}
