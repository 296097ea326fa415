/*
 * A command-line tool that collects every file ending in .edm under a directory tree, reads table
 * definitions from each with EdmReader, and merges them into one map. main checks the arguments
 * and directory, and searchEdm gathers the files recursively. writeDefinitions lays out one block
 * per table on a DEFINITION sheet of a streaming workbook through writeDefinition, then saves the
 * workbook to the output path and disposes its temporary data.
 */
package cbai.dump.tool.core;

import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.dump.edm.EdmReader;
import cbai.dump.tool.core.util.LOGGER;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class EdmToXlsx
{
    private static final String EDM_FILE_SUFFIX = ".edm";

    /**
     * メイン
     * @param args 処理引数
     */
    public static void main(String[] args) throws Throwable
    {

        // With no arguments the directory defaults to db and the output to ./out.xlsx.
        if (args == null || args.length == 0)
        {
            args = new String[]{"db", "./out.xlsx"};
        }

        // Reached only with exactly one argument, since an empty array was replaced above.
        if (args == null || args.length < 2)
        {
            LOGGER.severeLog("引数が不足しています。");
            return;
        }

        // 対象ディレクトリ取得
        File targetDirectory = new File(args[0]);

        // 出力ファイル取得
        String outputFilePath = args[1];

        // ファイル存在チェック
        if (!targetDirectory.exists())
        {
            LOGGER.severeLog("指定されたパスは存在しません");
            return;
        }

        // ディレクトリチェック
        if (!targetDirectory.isDirectory())
        {
            LOGGER.severeLog("指定されたパスはフォルダではありません");
            return;
        }

        // 対象ディレクトリ配下のEDMを検索
        List<File> edmList = searchEdm(targetDirectory, new ArrayList<File>());

        // テーブル定義格納
        Map<String, TableDefinition> tableDefinitions = new HashMap<>();

        // SXSSFWorkbook keeps a window of 100 rows in memory and flushes older rows to temporary
        // files.
        try (SXSSFWorkbook book = new SXSSFWorkbook(100))
        {
            // テーブル定義読み込み
            for(File edm : edmList)
            {
                DefitinitionReader reader = new EdmReader(edm.getCanonicalPath());
                // putAll merges by key, so a table defined in several files keeps the definition
                // from the file read last in searchEdm's order.
                tableDefinitions.putAll(reader.readTableDefinition());
                reader.close();
            }
            // Returning here writes no output file; the workbook is still closed by
            // try-with-resources.
            if (tableDefinitions.isEmpty())
            {
                LOGGER.severeLog("EDMが存在しない、または読込みに失敗しました");
                return;
            }
            writeDefinitions(book, tableDefinitions, outputFilePath);
        }
        catch (IOException e)
        {
            // Only IOException is logged here; any other throwable from reading or writing
            // propagates out of main.
            LOGGER.severeLog("処理に失敗しました。");
            LOGGER.severeLog(e);
        }
    }

    /**
     * テーブルの定義のリストをエクセルに出力する
     *
     * @param book エクセル
     * @param tableDefinitions テーブル定義のリスト
     * @param outputFilePath 出力先のファイルパス
     */
    private static void writeDefinitions(SXSSFWorkbook book, Map<String, TableDefinition> tableDefinitions, String outputFilePath) throws Throwable
    {
        // シート作成
        Sheet sheet = book.createSheet("DEFINITION");
        // rowIndex carries over between tables, so each block starts right after the previous one.
        int rowIndex = 0;
        // HashMap iteration order is unspecified, so table blocks follow neither file order nor
        // name order.
        Iterator<Map.Entry<String, TableDefinition>> it = tableDefinitions.entrySet().iterator();
        while(it.hasNext())
        {
            Map.Entry<String, TableDefinition> entry = it.next();
            TableDefinition tableDefinition = entry.getValue();
            rowIndex = writeDefinition(tableDefinition, sheet, rowIndex);
        }
        // ファイル出力
        try (FileOutputStream fos = new FileOutputStream(outputFilePath))
        {
            book.write(fos);
        }
        // dispose removes the temporary files SXSSF created for flushed rows.
        book.dispose();
    }

    /**
     * 指定したエクセルのシートに、テーブル定義を書き込む
     *
     * @param tableDefinition テーブル定義
     * @param sheet シート
     * @param rowIndex 行番号
     * @return 次のRow番号を返す。
     */
    private static int writeDefinition(TableDefinition tableDefinition, Sheet sheet, int rowIndex)
    {
        // Each table takes eight rows: two table-name rows, five column-attribute rows and one
        // blank separator. For example, starting at rowIndex 0 it fills rows 0 to 6, skips 7 and
        // returns 8.
        Row logicalTableName = sheet.createRow(rowIndex++);
        logicalTableName.createCell(0).setCellValue("LogicalTableName");
        logicalTableName.createCell(1).setCellValue(tableDefinition.getLogicalName());
        Row physicalTableName = sheet.createRow(rowIndex++);
        physicalTableName.createCell(0).setCellValue("PhysicalTableName");
        physicalTableName.createCell(1).setCellValue(tableDefinition.getPhysicalName());
// Echoes each table's logical and physical name to standard output, separated by a tab.
System.out.println(tableDefinition.getLogicalName() + "\t" + tableDefinition.getPhysicalName());
        Row dataTypeRow = sheet.createRow(rowIndex++);
        dataTypeRow.createCell(0).setCellValue("DataType");
        Row byteSizeRow = sheet.createRow(rowIndex++);
        byteSizeRow.createCell(0).setCellValue("ByteSize");
        Row pkRow = sheet.createRow(rowIndex++);
        pkRow.createCell(0).setCellValue("PK");
        Row logicalColumnNameRow = sheet.createRow(rowIndex++);
        logicalColumnNameRow.createCell(0).setCellValue("LogicalColumnName");
        Row physicalColumnNameRow = sheet.createRow(rowIndex++);
        physicalColumnNameRow.createCell(0).setCellValue("PhysicalColumnName");
        List<ColumnDefinition> columnDefinitions = tableDefinition.getColumnDefinitions();
        // Column i goes to cell i+1 because cell 0 of each attribute row holds its label. All five
        // rows are filled at the same index, so one sheet column describes one table column.
        for (int i=0; i<columnDefinitions.size(); i++)
        {
            ColumnDefinition columnDefinition = columnDefinitions.get(i);
            dataTypeRow.createCell(i+1).setCellValue(columnDefinition.getDataType());
            pkRow.createCell(i+1).setCellValue(columnDefinition.getPkNum());
            byteSizeRow.createCell(i+1).setCellValue(columnDefinition.getByteSize());
            logicalColumnNameRow.createCell(i+1).setCellValue(columnDefinition.getLogicalName());
            physicalColumnNameRow.createCell(i+1).setCellValue(columnDefinition.getPhysicalName());
        }
        // Skipping one index leaves an empty row between table blocks.
        rowIndex++;
        return rowIndex;
    }

    /**
     * Copies the incoming list, then appends files depth-first, recursing into each subdirectory
     * with the accumulated list. The suffix test is case-sensitive, and order follows listFiles.
     */
    private static List<File> searchEdm(File targetDirectory, List<File> list)
    {
        // EDM格納リスト
        List<File> edmList = new ArrayList<>();
        edmList.addAll(list);
        for (File file : targetDirectory.listFiles())
        {
            if (file.isDirectory())
            {
                edmList = searchEdm(file, edmList);
            }
            else if (file.isFile() && file.getName().endsWith(EDM_FILE_SUFFIX))
            {
                edmList.add(file);
            }
        }
        return edmList;
    }
}
