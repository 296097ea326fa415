/*
 * Reads DB settings, dump targets, table definitions and the previous dump from one workbook. It
 * then selects each target table's current rows, reformats its date and timestamp columns, and
 * compares the rows with the previous dump. The comparison results are written back to the same
 * workbook path. The reader is closed before the writer opens, and a failure while reading or
 * selecting ends the method before anything is written.
 */
package cbai.dump.tool.core;

import cbai.dump.tool.core.db.DbAccess;
import cbai.dump.tool.core.db.DbAccessSupport;
import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.CompareResult;
import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.dump.xlsx.XlsxReader;
import cbai.dump.tool.core.dump.xlsx.XlsxWriter;
import cbai.dump.tool.core.util.LOGGER;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DumpManager
{
    private String xlsxPath;
    public DumpManager(String xlsxPath, String[] option)
    {
        this.xlsxPath = xlsxPath;
    }
    /**
     * A missing workbook only logs a warning and returns, so no exception reaches the caller in
     * that case.
     */
    public void writeDbDump() throws IOException
    {
        File xlsx = new File(xlsxPath);
        if (!xlsx.exists())
        {
            LOGGER.warningLog(new StringBuilder("エクセルファイルが存在しません。パス=").append(xlsxPath).toString());
            return;
        }
        // 取得データの最終出力用
        List<CompareResult> compareResults = new ArrayList<>();
        // テーブル定義を読み込む
        try (XlsxReader xlsxReader = new XlsxReader(xlsxPath))
        {
            try
            {
                LOGGER.infoLog("DBダンプの取得を開始します。");
                // DBアクセセスインスタンスを取得
                DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(xlsxReader.readDbSetting());
                // ダンプ対象を取得
                List<String> targetTables = xlsxReader.readDumpTargets();
                // テーブル定義全取得
                Map<String, TableDefinition> tableDifinitions = xlsxReader.readTableDefinition();
                // 前回ダンプデータを取得
                Map<String, TableData> lastTableDatas = xlsxReader.readLastDump(tableDifinitions);
                // Tables are processed in dump-target order; a target with no definition is
                // skipped with a warning, gets no CompareResult and so is absent from the written
                // output.
                for (String tableName : targetTables)
                {
                    if (!tableDifinitions.containsKey(tableName))
                    {
                        LOGGER.warningLog(new StringBuilder("シート：DEFINITIONに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=").append(tableName).toString());
                        continue;
                    }
                    LOGGER.infoLog(new StringBuilder("PhysicalTableName=").append(tableName).append("のDBダンプを取得します。").toString());
                    // テーブル定義を取得
                    TableDefinition tableDefinition = tableDifinitions.get(tableName);
                    // データを取得
                    List<Map<String, String>> records = dbAccess.select(tableDefinition.getSelectSql());
                    // 日付型はフォーマットする
                    List<ColumnDefinition> definitions = tableDefinition.getColumnDefinitions();
                    for (ColumnDefinition definition : definitions)
                    {
                        String dataType = definition.getDataType();
                        // The test is a substring match, so any data type name containing
                        // TIMESTAMP or DATE qualifies. Its value in every record is replaced in
                        // place by XlsxReader.convertDateString before the rows are wrapped in
                        // TableData and compared.
                        if (dataType.contains("TIMESTAMP") || dataType.contains("DATE"))
                        {
                            for (Map<String, String> record : records)
                            {
                                record.put(definition.getPhysicalName(), XlsxReader.convertDateString(record.get(definition.getPhysicalName()), dataType));
                            }
                        }
                    }
                    TableData tableData = new TableData(tableDefinition, records);
                    // 前回のデータと比較してCompareResultを取得
                    CompareResult compareResult = tableData.compare(lastTableDatas.get(tableName));
                    compareResults.add(compareResult);
                }
            }
            catch (Throwable e)
            {
                // Rethrowing stops the method before the writer block, so a failure on any table
                // leaves the workbook untouched and the collected results are discarded.
                e.printStackTrace();
                // 取得途中の結果は出力しない
                throw e;
            }
        }
        // データのエクセル出力
        try (XlsxWriter writer = new XlsxWriter(this.xlsxPath))
        {
            // Exceptions from write propagate, and the enclosing try-with-resources still closes
            // the writer first.
            try
            {
                writer.write(compareResults);
                LOGGER.infoLog("DBダンプの取得を終了します。");
            }
            catch (Throwable e)
            {
                // 出力時の例外は呼び出し元に返す
                throw e;
            }
        }
    }
}
