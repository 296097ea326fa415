/*
 * Builds one fixed set of fonts and cell styles for a workbook, and its getters return those same
 * shared instances on every call. The constructor creates the three fonts first, because each
 * style factory reads a font field and would otherwise get null. The styles differ by fill colour,
 * by font and by whether a thin border is drawn on all four sides. The constructor is protected,
 * so code outside this package and its subclasses obtains instances through XlsxStyleUtil.
 */
package cbai.dump.tool.core.util;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Workbook;

public class XlsxStyle {

	// 標準フォント名
	private static final String NORMAL_FONT_NAME = "ＭＳ ゴシック";
	// 標準フォントサイズ
	private static final short NORMAL_FONT_SIZE = 9;
	// DumpTitleフォントサイズ
	private static final short DUMP_TITLE_FONT_SIZE = 10;

	// normalフォント(Cell表示用)
	private Font normalFont;
	// 変更フォント(Cell表示用)
	private Font updatedFont;
	// スタートフォント(Cell表示用)
	private Font startFont;
	// normalスタイル
	private CellStyle normalStyle;
	// 変更スタイル
	private CellStyle updatedStyle;
	// 追加スタイル
	private CellStyle insertedStyle;
	// 削除スタイル
	private CellStyle deletedRowStyle;
	// ヘッダースタイル
	private CellStyle headerStyle;
	// 空行
	private CellStyle emptyRowStyle;
	// ヘッダー用更新スタイル
	private CellStyle headStyleForUpdate;
	// スタート行スタイル
	private CellStyle startRowStyle;

	protected XlsxStyle(Workbook book) {
		// Fonts must exist before any create*Style call, since those methods attach normalFont,
		// updatedFont or startFont.
		startFont = createStartFont(book);
		normalFont = createNormalFont(book);
		updatedFont = createUpdatedFont(book);
		headerStyle = createHeaderStyle(book);
		normalStyle = createNormalStyle(book);
		updatedStyle = createUpdatedStyle(book);
		insertedStyle = createInsertedStyle(book);
		headStyleForUpdate = createHeadStyleForUpdate(book);
		emptyRowStyle = createEmptyRowStyle(book);
		deletedRowStyle = createDeleteRowStyle(book);
		startRowStyle = createStartRow(book);
	}

	/**
	 * スタイル「空行」を取得します
	 * 
	 * @return スタイル「空行」
	 */
	public CellStyle getTableNameStyle() {
		// Table-name cells get the very same object as getEmptyRowStyle, so changing one changes
		// both.
		return emptyRowStyle;
	}

	/**
	 * スタイル「標準」を取得します
	 * 
	 * @return スタイル「標準」
	 */
	public CellStyle getNormalStyle() {
		return normalStyle;
	}

	/**
	 * スタイル「変更」を取得します
	 * 
	 * @return スタイル「変更」
	 */
	public CellStyle getUpdatedStyle() {
		return updatedStyle;
	}

	/**
	 * スタイル「追加」を取得します
	 * 
	 * @return スタイル「追加」
	 */
	public CellStyle getInsertedStyle() {
		return insertedStyle;
	}

	/**
	 * スタイル「削除」を取得します
	 * 
	 * @return スタイル「削除」
	 */
	public CellStyle getDeletedCellStyle() {
		// Grey 25% solid fill, normal font and a thin border.
		return deletedRowStyle;
	}

	/**
	 * スタイル「ヘッダ」を取得します
	 * 
	 * @return スタイル「ヘッダ」
	 */
	public CellStyle getHeaderStyle() {
		return headerStyle;
	}
	
	/**
	 * スタイル「追加用ヘッダ」を取得します
	 * 
	 * @return スタイル「追加用ヘッダ」
	 */
	public CellStyle getHeadStyleForUpdate() {
		// Light cornflower blue fill with the normal font and a thin border.
		return headStyleForUpdate;
	}

	/**
	 * スタイル「空行」を取得します
	 * 
	 * @return スタイル「空行」
	 */
	public CellStyle getEmptyRowStyle() {
		return emptyRowStyle;
	}

	/**
	 * スタイル「スタート行」を取得します
	 * 
	 * @return スタイル「スタート」
	 */
	public CellStyle getStartRowStyle() {
		return startRowStyle;
	}

	/**
	 * Normal font only, with no fill and no border.
	 */
	private CellStyle createEmptyRowStyle(Workbook book) {
		CellStyle emptyRow = book.createCellStyle();
		emptyRow.setFont(normalFont);
		return emptyRow;
	}

	/**
	 * Turquoise fill with the larger bold italic start font, and no border, unlike most of the
	 * other styles.
	 */
	private CellStyle createStartRow(Workbook book) {
		CellStyle start = book.createCellStyle();
		start.setFont(startFont);
		start.setFillPattern(CellStyle.SOLID_FOREGROUND);
		start.setFillForegroundColor(IndexedColors.TURQUOISE.getIndex());
		return start;
	}

	private CellStyle createDeleteRowStyle(Workbook book) {
		CellStyle deleted = book.createCellStyle();
		deleted.setFont(normalFont);
		deleted.setFillPattern(CellStyle.SOLID_FOREGROUND);
		deleted.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		setBorderAround(deleted);
		return deleted;
	}

	private CellStyle createHeadStyleForUpdate(Workbook book) {
		CellStyle head = book.createCellStyle();
		head.setFont(normalFont);
		head.setFillPattern(CellStyle.SOLID_FOREGROUND);
		head.setFillForegroundColor(IndexedColors.LIGHT_CORNFLOWER_BLUE.getIndex());
		setBorderAround(head);
		return head;
	}
	
	/**
	 * Rose fill with the normal font; this fill is identical to the updated style's.
	 */
	private CellStyle createInsertedStyle(Workbook book) {
		CellStyle inserted = book.createCellStyle();
		inserted.setFont(normalFont);
		inserted.setFillPattern(CellStyle.SOLID_FOREGROUND);
		inserted.setFillForegroundColor(IndexedColors.ROSE.getIndex());
		setBorderAround(inserted);
		return inserted;
	}

	private CellStyle createNormalStyle(Workbook book) {
		CellStyle normal = book.createCellStyle();
		normal.setFont(normalFont);
		setBorderAround(normal);
		return normal;
	}

	/**
	 * Same rose fill as the inserted style, so only the blue bold italic font tells an updated
	 * cell apart from an inserted one.
	 */
	private CellStyle createUpdatedStyle(Workbook book) {
		CellStyle updated = book.createCellStyle();
		updated.setFont(updatedFont);
		updated.setFillForegroundColor(IndexedColors.ROSE.getIndex());
		updated.setFillPattern(CellStyle.SOLID_FOREGROUND);
		setBorderAround(updated);
		return updated;
	}

	/**
	 * Light green fill, normal font and a thin border.
	 */
	private CellStyle createHeaderStyle(Workbook book) {
		CellStyle header = book.createCellStyle();
		header.setFont(normalFont);
		header.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
		header.setFillPattern(CellStyle.SOLID_FOREGROUND);
		setBorderAround(header);
		return header;
	}

	/**
	 * Starts from a new font rather than from normalFont, so making it italic, bold and blue
	 * leaves normal cells unchanged.
	 */
	private Font createUpdatedFont(Workbook book) {
		Font updated = createNormalFont(book);
		updated.setItalic(true);
		updated.setBoldweight(Font.BOLDWEIGHT_BOLD);
		updated.setColor(IndexedColors.BLUE.getIndex());
		return updated;
	}

	/**
	 * Same typeface as the normal font, but size 10 instead of 9, bold and italic.
	 */
	private Font createStartFont(Workbook book) {
		Font start = book.createFont();
		start.setFontName(NORMAL_FONT_NAME);
		start.setFontHeightInPoints(DUMP_TITLE_FONT_SIZE);
		start.setItalic(true);
		start.setBoldweight(Font.BOLDWEIGHT_BOLD);
		return start;
	}

	private Font createNormalFont(Workbook book) {
		Font normal = book.createFont();
		normal.setFontName(NORMAL_FONT_NAME);
		normal.setFontHeightInPoints(NORMAL_FONT_SIZE);
		return normal;
	}

	/**
	 * Used by every style except the empty-row and start-row ones.
	 */
	private void setBorderAround(CellStyle cellStyle) {
		cellStyle.setBorderTop(CellStyle.BORDER_THIN);
		cellStyle.setBorderRight(CellStyle.BORDER_THIN);
		cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
		cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
	}
}
