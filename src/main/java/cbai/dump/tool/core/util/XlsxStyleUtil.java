/*
 * Public factory for XlsxStyle; each call creates a new set of fonts and styles in the given
 * workbook.
 */
package cbai.dump.tool.core.util;

import org.apache.poi.ss.usermodel.Workbook;

public class XlsxStyleUtil {

	/**
	 * XlsxStyleインスタンスを生成します。
	 * 
	 * @param workbook
	 *            Excelのワークブック
	 * @return XlsxStyleインスタンス
	 */
	public final static XlsxStyle createXlsxStyle(Workbook workbook) {
		return new XlsxStyle(workbook);
	}

}
