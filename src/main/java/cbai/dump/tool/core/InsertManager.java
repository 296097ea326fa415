/*
 * Loads insert data and DB settings from a workbook and replaces table contents in the database
 * through one transactional call. Insert targets are matched against the insert data in target
 * order. Targets without data only log a warning, and when none match, no database write is made.
 * The reader is closed in finally, with close failures ignored.
 */
package cbai.dump.tool.core;

import cbai.dump.tool.core.db.DbAccess;
import cbai.dump.tool.core.db.DbAccessSupport;
import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.xlsx.XlsxReader;
import cbai.dump.tool.core.util.LOGGER;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InsertManager
{
    private String xlsxPath;
    public InsertManager(String xlsxPath, String[] option)
    {
        this.xlsxPath = xlsxPath;
    }
    public void insertTable() throws IOException
    {
        LOGGER.infoLog("インサートを開始します。");

        XlsxReader xlsxReader = new XlsxReader(this.xlsxPath);
        try
        {
            // インサート対象を取得
            List<String> targetTables = xlsxReader.readInsertTargets();
            // Insert対象データ取得
            Map<String, TableData> insertMap = xlsxReader.readInsertData(xlsxReader.readTableDefinition());
            // DBアクセセスインスタンスを取得
            DbAccess dbAccess = DbAccessSupport.createDbAccessInstance(xlsxReader.readDbSetting());
            // インサートデータのグルーピング
            List<TableData> insertDatas = new ArrayList<>();
            // insertDatas is built by lookup per target, so a target listed twice adds the same
            // TableData twice.
            for(String target : targetTables)
            {
                if (insertMap.containsKey(target))
                {// シートに存在する場合
                    TableData tableData = insertMap.get(target);
                    insertDatas.add(tableData);
                }
                else
                {
                    LOGGER.warningLog(new StringBuilder("シート：INSERTに存在しないテーブルがシート:MAINに設定されています。PhysicalTableName=").append(target).toString());
                }
            }
            // インサートデータがある場合
            if (!insertDatas.isEmpty())
            {
                // Every selected table goes into a single deleteAndInsertWithTransaction call; the
                // commit message is logged only when that call returns without throwing.
                dbAccess.deleteAndInsertWithTransaction(insertDatas);
                LOGGER.infoLog("データのインサートをコミット。");
            }
            else
            {
                LOGGER.warningLog("シート:MAINに挿入対象が設定されていません。");
            }
            LOGGER.infoLog("インサートを終了します。");
        }
        finally
        {
            // Swallowing close failures keeps an exception from the try block from being replaced
            // by one thrown by close.
            try
            {
                xlsxReader.close();
            }
            catch (Throwable e)
            {
                // クローズ時の例外は無視する
            }
        }
    }
}
