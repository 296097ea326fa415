/*
 * Reads an xlsx workbook opened read-only and turns its sheets into table definitions, DB
 * connection settings, target table lists and table row data. readTableDefinition builds
 * TableDefinition objects from the DEFINITION sheet, keyed by physical table name, and applies SQL
 * overrides from OVERRIDE_SQL. Those definitions must then be passed to readLastDump or
 * readInsertData: each finds the last "OPERATION_NAME=" block in the DUMP or INSERT sheet and
 * parses the table sections below it into field-name maps, reformatting date-typed columns. The
 * MAIN sheet supplies DB settings and target lists, and the shared workbook is released by close.
 */
package cbai.dump.tool.core.dump.xlsx;

import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.DbSettingReader;
import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.DumpReader;
import cbai.dump.tool.core.dump.DumpSettingReader;
import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.util.LOGGER;
import cbai.dump.tool.core.util.XlsxUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * xlsx入力クラス
 */
public class XlsxReader implements DumpReader, DefitinitionReader, DbSettingReader, DumpSettingReader {
  /** 空文字 */
  private static final String EMPTY = "";
  /** 定義のはじまり */
  private static final String START_DEFINITION = "LogicalTableName";
  /** DUMP対象テーブルのDUMPの開始を表す文字列 */
  private static final String START_TABLE_DUMP = "LogicalTableName";
  /** 削除するレコードの先頭文字 */
  private static final String PREFIX_DELETED_RECORD = "//";
  /** 対象を表す記号 */
  private static final String IS_TARGET = "○";
  /** シート名(主設定用) */
  private static final String MAIN_SHEET = "MAIN";
  /** DUMP開始行の接頭辞 */
  private static final String PREFIX_DUMP_START = "OPERATION_NAME=";
  /** シート名(定義設定用) */
  private static final String DEFINITON_SHEET = "DEFINITION";
  /** シート名(DUMP設定用) */
  private static final String DUMP_SHEET = "DUMP";
  /** シート名(SQL上書き用) */
  private static final String OVERRIDE_SQL_SHEET = "OVERRIDE_SQL";
  /** シート名(INSERT設定用) */
  private static final String INSERT_SHEET = "INSERT";
  /** SQL種別(SELECT) */
  private static final String TYPE_SQL_SELECT = "SELECT";
  /** SQL種別(DELETE) */
  private static final String TYPE_SQL_DELETE = "DELETE";
  /** SQL種別(INSERT) */
  private static final String TYPE_SQL_INSERT = "INSERT";

  /**
   * Workbook shared by every read method; assigned once in the constructor and released in
   * close().
   */
  protected Workbook book = null;

  // Date関連
  /** サポートする日付形式A */
  private static final SimpleDateFormat[] SUPORT_FORMATS1 = new SimpleDateFormat[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"),
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"), new SimpleDateFormat("yyyy-MM-dd") };
  /** サポートする日付形式B */
  private static final SimpleDateFormat[] SUPORT_FORMATS2 = new SimpleDateFormat[] { new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS"),
      new SimpleDateFormat("yyyy/MM/dd HH:mm:ss"), new SimpleDateFormat("yyyy/MM/dd") };
  /** サポートする日付形式C */
  private static final SimpleDateFormat SUPORT_FORMATS3 = new SimpleDateFormat("yyyyMMdd");
  /** 出力フォーマット未指定の場合はミリ秒まで出力 */
  private static final SimpleDateFormat DEFAULT_DATE_FORMAT_OUT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  /**
   * コンストラクタ
   *
   * @param xlsxPath xlsxのパス
   */
  public XlsxReader(String xlsxPath) {
    try {
      // PackageAccess.READ opens the package without write access; any failure, such as a missing
      // path or a non-xlsx file, is logged and rethrown unchecked with the original cause.
      book = new XSSFWorkbook(OPCPackage.open(xlsxPath, PackageAccess.READ));
    } catch (Exception e) {
      LOGGER.severeLog("ファイルの読み込みに失敗しました。パス=" + xlsxPath);
      throw new RuntimeException(e);
    }
  }

  /**
   * テーブル定義を読み込む。
   */
  @Override
  public Map<String, TableDefinition> readTableDefinition() throws IOException {
    Map<String, TableDefinition> tableDefinitions = new HashMap<>();
    Sheet sheet = this.book.getSheet(DEFINITON_SHEET);
    for (int rowIndex = 0; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
      Row row = sheet.getRow(rowIndex);
      // 定義の開始行まで読み飛ばす
      if (XlsxUtil.isEmpty(row) || (!START_DEFINITION.equals(XlsxUtil.getStringValue(row.getCell(0))))) {
        continue;
      }

      // テーブル定義
      Map<String, List<String>> maps = new HashMap<>();
      // The physical column name row is expected exactly six rows below the "LogicalTableName"
      // start row, and its populated cells fix how many columns every row of this block
      // contributes.
      Row physicalColumnNameRow = sheet.getRow(rowIndex + 6);
      int lastCellNum = physicalColumnNameRow.getLastCellNum();
      // lastCellNum is cut at the first blank name, e.g. names in columns 1 to 4 and a blank in
      // column 5 give lastCellNum 5, so readRow reads columns 1 to 4.
      for (int index = 1; index < lastCellNum; index++) {
        // 最初の空白が現れた列を終点とする。
        if (EMPTY.equals(XlsxUtil.getStringValue(physicalColumnNameRow.getCell(index)))) {
          lastCellNum = index;
          break;
        }
      }

      // 空行まで1行ずつ読込み
      while (!XlsxUtil.isEmpty(row = sheet.getRow(rowIndex))) {
        // The block starts with the start row itself; each row maps its column-0 label to its
        // values, and a repeated label overwrites the earlier row.
        maps.put(XlsxUtil.getStringValue(row.getCell(0)), readRow(row, 1, lastCellNum));
        // Advancing the outer loop variable here makes the for loop resume just past the blank row
        // that ended this block.
        rowIndex++;
      }
      TableDefinition definition = new TableDefinition(maps);
      // A later block with the same physical name replaces an earlier one.
      tableDefinitions.put(definition.getPhysicalName(), definition);
    }

    // OVERRIDE_SQLで上書きされたSQL定義を設定する。
    Map<String, Map<String, String>> overrideSqls = readOverrideSql();
    for (Entry<String, Map<String, String>> entry : overrideSqls.entrySet()) {
      if (!tableDefinitions.containsKey(entry.getKey())) {
        LOGGER.warningLog("シート:OVERRIDE_SQLにシート:DEFINITIONに存在しないテーブルが設定されています。PhysicalTableName=" + entry.getKey());
        continue;
      }
      Map<String, String> sqls = entry.getValue();
      TableDefinition definition = tableDefinitions.get(entry.getKey());
      // Only the exact type strings SELECT, DELETE and INSERT are applied; any other type in
      // column 1 is read but ignored.
      if (sqls.containsKey(TYPE_SQL_SELECT)) {
        definition.setSelectSql(sqls.get(TYPE_SQL_SELECT));
      }
      if (sqls.containsKey(TYPE_SQL_DELETE)) {
        definition.setDeleteSql(sqls.get(TYPE_SQL_DELETE));
      }
      if (sqls.containsKey(TYPE_SQL_INSERT)) {
        definition.setInsertSql(sqls.get(TYPE_SQL_INSERT));
      }
    }
    // An empty result is only warned about; the caller still receives the empty map.
    if (tableDefinitions.isEmpty()) {
      LOGGER.warningLog("シート:DEFINITIONに必要な設定がされていません。");
    }
    return tableDefinitions;
  }

  /**
   * 最終取得結果を読みこむ.
   */
  @Override
  public Map<String, TableData> readLastDump(Map<String, TableDefinition> tableDifinitions) throws IOException {
    // The last dump is the final "OPERATION_NAME=" block of the DUMP sheet.
    return readInsertData(tableDifinitions, DUMP_SHEET);
  }

  /**
   * 指定されたシートの最後のデータを読み込む。
   *
   * @param tableDifinitions テーブル定義
   * @param sheetName シート名
   * @return テーブル名毎のデータ
   */
  public Map<String, TableData> readInsertData(Map<String, TableDefinition> tableDifinitions, String sheetName) {
    Map<String, TableData> insertDatas = new HashMap<>();
    Sheet insertSheeet = this.book.getSheet(sheetName);
    // A missing sheet yields an empty map instead of an error.
    if (insertSheeet == null) {
      return insertDatas;
    }

    // 開始位置取得(最後)
    int readStart = getLastDumpStartIndex(insertSheeet);
    // -1 means the sheet holds no "OPERATION_NAME=" row, so there is nothing to read.
    if (readStart == -1) {
      return insertDatas;
    }

    // Reading starts at the last block's marker row, so earlier dump blocks in the same sheet are
    // ignored.
    Map<String, List<Map<String, String>>> lastRecords = readSheet(tableDifinitions, insertSheeet, readStart);
    for (Entry<String, List<Map<String, String>>> entry : lastRecords.entrySet()) {
      String tableName = entry.getKey();
      insertDatas.put(tableName, new TableData(tableDifinitions.get(tableName), entry.getValue()));
    }

    return insertDatas;
  }

  /**
   * INSERTシートを読み込む。
   */
  @Override
  public Map<String, TableData> readInsertData(Map<String, TableDefinition> tableDifinitions) {
    return readInsertData(tableDifinitions, INSERT_SHEET);
  }

  /**
   * シート名一覧を読み込む。
   *
   * @return シート名一覧
   */
  public List<String> readSheetNames() {
    List<String> sheetNames = new ArrayList<>();
    // Names are returned in workbook tab order.
    for (int i = 0; i < this.book.getNumberOfSheets(); i++) {
      sheetNames.add(this.book.getSheetAt(i).getSheetName());
    }
    return sheetNames;
  }

  /**
   * DUMP対象テーブルを読み込む.
   *
   * @return DUMP対象テーブル
   * @throws IOException ファイル読み込み時に例外
   */
  @Override
  public List<String> readDumpTargets() throws IOException {
    List<String> targetTables = new ArrayList<>();

    Sheet mainSheet = this.book.getSheet(MAIN_SHEET);

    // 対象テーブル
    for (int rowIndex = 9; rowIndex <= mainSheet.getLastRowNum(); rowIndex++) {
      Row targetTableRow = mainSheet.getRow(rowIndex);
      if (XlsxUtil.isEmpty(targetTableRow)) {
        continue;
      }
      String tableName = XlsxUtil.getStringValue(targetTableRow.getCell(6));
      String isTarget = XlsxUtil.getStringValue(targetTableRow.getCell(8));
      // Rows with a blank name or mark are skipped rather than treated as non-targets.
      if (tableName == null || isTarget == null || tableName.isEmpty() || isTarget.isEmpty()) {
        continue;
      }

      // Only the exact mark "○" selects a table; a duplicate name keeps its first position in the
      // list.
      if (IS_TARGET.equals(isTarget) && !targetTables.contains(tableName)) {
        targetTables.add(tableName);
      }
    }

    return targetTables;
  }

  /**
   * INSERTテーブルを読み込む.
   *
   * @return INSERTテーブル
   * @throws IOException ファイル読み込み時に例外
   */
  @Override
  public List<String> readInsertTargets() throws IOException {
    List<String> insertTargets = new ArrayList<>();

    Sheet mainSheet = this.book.getSheet(MAIN_SHEET);

    // 対象テーブル
    for (int rowIndex = 9; rowIndex <= mainSheet.getLastRowNum(); rowIndex++) {
      Row targetTableRow = mainSheet.getRow(rowIndex);
      if (XlsxUtil.isEmpty(targetTableRow)) {
        continue;
      }
      String tableName = XlsxUtil.getStringValue(targetTableRow.getCell(6));
      String isInsert = XlsxUtil.getStringValue(targetTableRow.getCell(7));
      if (tableName == null || isInsert == null || tableName.isEmpty() || isInsert.isEmpty()) {
        continue;
      }

      if (IS_TARGET.equals(isInsert) && !insertTargets.contains(tableName)) {
        insertTargets.add(tableName);
      }
    }

    return insertTargets;
  }

  /**
   * DBの接続設定を読み込み。
   *
   * @return DBの接続設定
   * @throws IOException ファイル読み込み時に例外
   */
  @Override
  public Map<String, Object> readDbSetting() throws IOException {
    Map<String, Object> dbSetting = new HashMap<>();

    Sheet mainSheet = this.book.getSheet(MAIN_SHEET);

    // DB接続設定
    for (int rowIndex = 3; rowIndex < 7; rowIndex++) {
      Row row = mainSheet.getRow(rowIndex);
      String key = XlsxUtil.getStringValue(row.getCell(2));
      String value = XlsxUtil.getStringValue(row.getCell(5));
      dbSetting.put(key, value);
    }

    return dbSetting;
  }

  /**
   * 行を読み取る。
   *
   * @param row 行
   * @return 列データ
   */
  protected List<String> readRow(Row row, int startIndex, int endIndex) {
    List<String> values = new ArrayList<>();
    // An empty row gives an empty list; otherwise the list always has endIndex - startIndex
    // entries.
    if (XlsxUtil.isEmpty(row)) {
      return values;
    }
    String value;
    for (int i = startIndex; i < endIndex; i++) {
      Cell cell = row.getCell(i);
      value = EMPTY;
      // Date-formatted numeric cells are rendered as "yyyy/MM/dd HH:mm:ss.SSS", a pattern that the
      // "/" branch of convertDateString can parse back.
      if (cell != null && (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) && HSSFDateUtil.isCellDateFormatted(cell)) {
        Date date = cell.getDateCellValue();
        if (date != null) {
          value = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(date);
        } else {
          value = EMPTY;
        }
      } else {
        value = XlsxUtil.getStringValue(cell);
      }
      values.add(value);
    }
    return values;
  }

  /**
   * OVERRIDE_SQLシートを読み取る。
   *
   * @return OVERRIDE_SQL
   */
  private Map<String, Map<String, String>> readOverrideSql() {
    Map<String, Map<String, String>> overrideSqls = new HashMap<>();
    Sheet overrideSqlSheet = this.book.getSheet(OVERRIDE_SQL_SHEET);
    if (overrideSqlSheet == null) {
      return overrideSqls;
    }
    // 1行目はヘッダ
    for (int index = 1; index <= overrideSqlSheet.getLastRowNum(); index++) {
      Row row = overrideSqlSheet.getRow(index);
      if (XlsxUtil.isEmpty(row)) {
        continue;
      }
      String tableName = XlsxUtil.getStringValue(row.getCell(0));
      String type = XlsxUtil.getStringValue(row.getCell(1));
      String sql = XlsxUtil.getStringValue(row.getCell(2));

      // Rows missing any of the three values are skipped.
      if (tableName.isEmpty() || type.isEmpty() || sql.isEmpty()) {
        continue;
      }
      if (!overrideSqls.containsKey(tableName)) {
        overrideSqls.put(tableName, new HashMap<>());
      }
      // A later row with the same table and type replaces the earlier SQL.
      overrideSqls.get(tableName).put(type, sql);
    }

    return overrideSqls;
  }

  /**
   * シートを読み取る。
   *
   * @param tableDifinitions テーブル定義
   * @param lastDump DUMPシート
   * @param readStart 開始行位置
   * @param readEnd 終了行位置
   * @return テーブル名毎のデータ
   */
  protected Map<String, List<Map<String, String>>> readSheet(Map<String, TableDefinition> tableDifinitions, Sheet lastDump, int readStart,
      int readEnd) {
    Map<String, List<Map<String, String>>> allRecords = new HashMap<>();
    if (lastDump == null) {
      return allRecords;
    }
    // readEnd is exclusive and only limits where a table section may begin; the inner while loop
    // reads data rows until a blank row whatever readEnd is.
    for (int rowIndex = readStart; rowIndex < readEnd; rowIndex++) {
      Row row = lastDump.getRow(rowIndex);

      // テーブル開始地点を見つけるまでループ
      if (XlsxUtil.isEmpty(row) || (!XlsxUtil.getStringValue(row.getCell(0)).startsWith(START_TABLE_DUMP))) {
        continue;
      }

      // A section is laid out as the "LogicalTableName" row, then "PhysicalTableName=<name>" one
      // row below, field names three rows below and data rows after that.
      List<Map<String, String>> dataRecords = new ArrayList<>();

      // テーブル名取得
      String tableName = XlsxUtil.getStringValue(lastDump.getRow(rowIndex + 1).getCell(0)).replaceAll("PhysicalTableName=", "");
      // The field-name row's cell count sets how many columns are read from every data row of this
      // section.
      int lastCellNum = lastDump.getRow(rowIndex + 3).getLastCellNum();

      // 3行先がフィールド名の行
      rowIndex = rowIndex + 3;

      // The post-increment leaves rowIndex on the first data row.
      Row fieldRow = lastDump.getRow(rowIndex++);
      List<String> fieldNames = readRow(fieldRow, 0, lastCellNum);

      TableDefinition tableDefinition = tableDifinitions.get(tableName);
      List<ColumnDefinition> listColumnDefinition = tableDefinition.getColumnDefinitions();
      // Column definitions are indexed by physical name so each field name in the sheet can find
      // its data type.
      Map<String, ColumnDefinition> columDefintionMap = new HashMap<>();
      for (ColumnDefinition columnDefinition : listColumnDefinition) {
        columDefintionMap.put(columnDefinition.getPhysicalName(), columnDefinition);
      }

      Row dataRow;
      // 空行まで読み込む。
      while (!XlsxUtil.isEmpty(dataRow = lastDump.getRow(rowIndex))) {
        // 1行取得
        List<String> values = readRow(dataRow, 0, lastCellNum);

        // //から始まっているものは削除対象なので実施対象外
        if (values.get(0).startsWith(PREFIX_DELETED_RECORD)) {
          rowIndex++;
          continue;
        }

        // フィールド名をキーにデータを保持しておく。
        Map<String, String> dataRecord = new HashMap<>();
        for (int valueIndex = 0; valueIndex < values.size(); valueIndex++) {
          // Every field name in the sheet must exist in the table definition.
          String dataType = columDefintionMap.get(fieldNames.get(valueIndex)).getDataType();
          String value = values.get(valueIndex);
          // Any type containing TIMESTAMP or DATE is reformatted, e.g. "DATE(yyyy/MM/dd)" outputs
          // values in that pattern.
          if (dataType.contains("TIMESTAMP") || dataType.contains("DATE")) {
            value = convertDateString(value, dataType);
          }
          dataRecord.put(fieldNames.get(valueIndex), value);
        }
        dataRecords.add(dataRecord);
        rowIndex++;
      }
      // The while loop stopped on a blank row, which the for loop's increment skips; a repeated
      // table name in the range replaces earlier records.
      allRecords.put(tableName, dataRecords);
    }
    return allRecords;
  }

  /**
   * シートを読み取る。
   *
   * @param tableDifinitions テーブル定義
   * @param lastDump DUMPシート
   * @param readStart 開始行位置
   * @return テーブル名毎のデータ
   */
  protected Map<String, List<Map<String, String>>> readSheet(Map<String, TableDefinition> tableDifinitions, Sheet lastDump, int readStart) {
    // getLastRowNum is passed as the exclusive end, so the last row can still be read as data but
    // never starts a section.
    return readSheet(tableDifinitions, lastDump, readStart, lastDump.getLastRowNum());
  }

  /**
   * Formats are tried in order with strict parsing and the first success wins. Longer patterns
   * come first because parse(String) need not consume the whole text, so a date-only pattern tried
   * first would drop the time part. Returns null when no format matches.
   */
  private static Date convertDate(String value, SimpleDateFormat... formats) {
    Date date = null;
    for (SimpleDateFormat format : formats) {
      try {
        // Strict mode rejects out-of-range fields such as month 13 instead of rolling them over.
        format.setLenient(false);
        date = format.parse(value);
      } catch (ParseException e) {
      }
      if (date != null) {
        break;
      }
    }
    return date;
  }

  /**
   * 日付的な文字列を変換する。
   *
   * @param value 文字列
   * @param dataType DB側のデータ型
   * @return 日付だった場合は、指定のフォーマットの文字列に変換して返却する。
   */
  public static String convertDateString(String value, String dataType) {

    String format = null;
    if (dataType != null && dataType.contains("(")) {
      // データ型の括弧内を出力フォーマットとする
      format = dataType.substring(dataType.indexOf("(") + 1, dataType.lastIndexOf(")"));
    }

    String convertedValue = value;

    Date date = null;
    // The separator picks the input family: "-" uses the hyphen formats, "/" the slash formats,
    // and anything else the compact yyyyMMdd form.
    if (!EMPTY.equals(value)) {
      if (value.contains("-")) {
        date = convertDate(value, SUPORT_FORMATS1);
      } else if (value.contains("/")) {
        date = convertDate(value, SUPORT_FORMATS2);
      } else {
        date = convertDate(value, SUPORT_FORMATS3);
      }
    }

    // Values that no format parses, including empty strings, are returned unchanged.
    if (date != null) {
      if (format == null) {
        convertedValue = DEFAULT_DATE_FORMAT_OUT.format(date);
      } else {
        convertedValue = new SimpleDateFormat(format).format(date);
      }
    }

    LOGGER.infoLog("convertDateString:" + value + "->" + convertedValue);

    return convertedValue;
  }

  /**
   * 文字列を日付に変換する。
   *
   * @param value 文字列
   * @param dateFormat 変換フォーマット
   * @return 変換した日付。変換できない場合はnull。
   */
  public static Date convert2Date(String value, String dateFormat) {

    // An explicit format bypasses separator detection and is the only pattern tried.
    if (dateFormat != null) {
      return convertDate(value, new SimpleDateFormat(dateFormat));
    }

    Date date = null;
    if (!EMPTY.equals(value)) {
      if (value.contains("-")) {
        date = convertDate(value, SUPORT_FORMATS1);
      } else if (value.contains("/")) {
        date = convertDate(value, SUPORT_FORMATS2);
      } else {
        date = convertDate(value, SUPORT_FORMATS3);
      }
    }
    return date;
  }

  /**
   * 前回DUMP開始位置を取得する。
   *
   * @param sheet DUMPシート
   * @return 前回DUMP開始位置
   */
  private final int getLastDumpStartIndex(Sheet sheet) {
    int lastDumpStart = -1;
    // Scanning upward from the last row makes the lowest "OPERATION_NAME=" row, the most recent
    // dump, win.
    for (int rowIndex = sheet.getLastRowNum(); 0 <= rowIndex; rowIndex--) {
      Row row = sheet.getRow(rowIndex);
      if (XlsxUtil.isEmpty(row) || (!XlsxUtil.getStringValue(row.getCell(0)).startsWith(PREFIX_DUMP_START))) {
        continue;
      }
      lastDumpStart = rowIndex;
      break;
    }
    return lastDumpStart;
  }

  @Override
  public void close() throws IOException {
    // Closing the workbook releases the package opened in the constructor.
    if (book != null) {
      book.close();
    }
  }
}
