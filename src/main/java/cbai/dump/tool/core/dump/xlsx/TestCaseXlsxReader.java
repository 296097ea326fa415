/*
 * Reads a worksheet of dumped table data and returns the last one or two dump blocks as test-case
 * data. A block starts at a row whose first cell begins with "OPERATION_NAME=" and runs to the row
 * before the next block, or to the last row. The last block is taken as the after-execution data
 * and the block before it as the before-execution data. The result holds [before, after], [after]
 * alone, or nothing when the sheet or any marker row is missing.
 */
package cbai.dump.tool.core.dump.xlsx;

import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.util.XlsxUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * 测试用例数据读入类
 */
public class TestCaseXlsxReader extends XlsxReader {

    /**
     * 构造方法
     *
     * @param xlsxInputPath 输入excel文件路径
     */
    public TestCaseXlsxReader(String xlsxInputPath) {
        super(xlsxInputPath);
    }

    /**
     * 读取测试用例数据Excel
     *
     * @param tableDifinitions 表定义列表
     * @param sheetName        读取的Sheet名
     * @return 测试用例数据（Excel内最后一个执行前与执行后数据）
     */
    public List<Map<String, TableData>> readTestData(Map<String, TableDefinition> tableDifinitions, String sheetName) {
        List<Map<String, TableData>> testDatas = new ArrayList<>();
        // 插入数据
        Sheet insertSheeet = book.getSheet(sheetName);
        if (insertSheeet != null) {
            // The search starts at the sheet's last row, so the block found is the one nearest the
            // bottom.
            int last1Start = getLastDumpStartIndex(insertSheeet, insertSheeet.getLastRowNum());
            Map<String, TableData> last1Datas = new LinkedHashMap<>();
            Map<String, TableData> last2Datas = new LinkedHashMap<>();
            boolean isExistsExpected = false;
            if (last1Start != -1) {
                // 执行后Dump数据
                Map<String, List<Map<String, String>>> last1Records = readSheet(tableDifinitions, insertSheeet, last1Start, insertSheeet.getLastRowNum());
                for (Map.Entry<String, List<Map<String, String>>> entry : last1Records.entrySet()) {
                    String tableName = entry.getKey();
                    // Each table's rows are paired with the definition of the same name.
                    // LinkedHashMap keeps the order in which readSheet returned the tables.
                    last1Datas.put(tableName, new TableData(tableDifinitions.get(tableName), entry.getValue()));
                }
                // 执行前Dump数据
                int last2Start = getLastDumpStartIndex(insertSheeet, last1Start - 1);
                if (last2Start != -1) {
                    Map<String, List<Map<String, String>>> last2Records = readSheet(tableDifinitions, insertSheeet, last2Start, last1Start - 1);
                    for (Map.Entry<String, List<Map<String, String>>> entry : last2Records.entrySet()) {
                        String tableName = entry.getKey();
                        last2Datas.put(tableName, new TableData(tableDifinitions.get(tableName), entry.getValue()));
                    }
                    isExistsExpected = true;
                }

                if (isExistsExpected) {
                    // 有【执行前/执行后】
                    testDatas.add(last2Datas);
                    testDatas.add(last1Datas);
                } else {
                    // 没有【执行前/执行后】
                    testDatas.add(last1Datas);
                }
                return testDatas;
            }
        }
        return testDatas;
    }

    /**
     * 最后一个动作的起始位置
     *
     * @param sheet    读取的Sheet
     * @param endIndex 向前检索的起点行
     * @return 最后一个动作的起始位置
     */
    private final int getLastDumpStartIndex(Sheet sheet, int endIndex) {
        int lastDumpStart = -1;
        // Rows are checked from endIndex down to 0. Empty or missing rows are skipped, and the
        // first marker row found is returned.
        for (int rowIndex = endIndex; rowIndex >= 0; rowIndex--) {
            Row row = sheet.getRow(rowIndex);
            if (!XlsxUtil.isEmpty(row) && XlsxUtil.getStringValue(row.getCell(0)).startsWith("OPERATION_NAME=")) {
                lastDumpStart = rowIndex;
                break;
            }
        }
        // The result is -1 when no row in the range begins with the marker.
        return lastDumpStart;
    }

}
