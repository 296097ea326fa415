/*
 * Converts test-case sheets of an xlsx workbook into CSV files plus a text file of JUnit-style
 * method stubs. The cases are the fourth argument if one is given, or else every sheet whose whole
 * name matches "test" followed by one or more non-space characters, so "test01" is picked but
 * "test" is not. For each case the reader's first data set goes to the output directory and its
 * second goes to the expected directory. Each case also adds a @Test method calling doTest() to
 * ./case.txt, which is written once at the end.
 */
package cbai.dump.tool;

import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.dump.tool.core.dump.xlsx.TestCaseXlsxReader;
import cbai.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExcelToTestCsv {

	public static void main(String[] args) {

		// Without three arguments, only a usage line is printed and no file is touched.
		if (args.length < 3) {
			System.err.println("java -jar xlsxFile outDir expectedDir [testCase]");
			return;
		}
		String xlsxPath = args[0];
		String outPath = args[1];
		String expectedPath = args[2];

		List<String> testCaseList = new ArrayList<String>();
		if (args.length > 3) {
			testCaseList.add(args[3]);
		}

		System.out.println("xlsxFile:" + xlsxPath);
		System.out.println("outDir:" + outPath);
		System.out.println("expectedDir:" + expectedPath);

		TestCaseXlsxReader reader = new TestCaseXlsxReader(xlsxPath);
		if (testCaseList.isEmpty()) {
			List<String> sheetNames = reader.readSheetNames();
			for(String name: sheetNames) {
				if (name.matches("test\\S+")) {
					testCaseList.add(name);
				}
			}
		}

		StringBuilder caseBuf = new StringBuilder();

		try {
			Map<String, TableDefinition> tableDifinitions = reader.readTableDefinition();

			StringBuilder sb = new StringBuilder();
			for(String testCase: testCaseList) {
				System.out.println("make " + testCase + "...");
				List<Map<String, TableData>> testDataList = reader.readTestData(tableDifinitions, testCase);
				for (int caseIndex = 0;  caseIndex < testDataList.size(); caseIndex++) {
					for(String tableName: testDataList.get(caseIndex).keySet()) {
						TableData tableData = testDataList.get(caseIndex).get(tableName);
						// One builder is reused for every table, so it is cleared before each
						// table's CSV is built.
						sb.setLength(0);

						int counter = 0;
						List<List<String>> insertDatas = tableData.getInsertDatas();
						for(List<String> rowData: insertDatas) {
							if (counter > 0) {
								sb.append("\r\n");
							}
							int cellCounter = 0;
							for(String item: rowData) {
								if (cellCounter > 0) {
									sb.append(",");
								}
								// Every value is wrapped in double quotes, and the literal text
								// "null" is written as an empty quoted field.
								if ("null".equals(item)) {
									sb.append("\"").append("").append("\"");
								} else {
									sb.append("\"").append(item).append("\"");
								}
								cellCounter++;
							}
							counter++;
						}

						// 1件目は投入データ、2件目は期待値データ
						boolean isExpected = false;
						String fileName = "";
						// Only data sets 0 and 1 get a file name, in the form
						// <dir>/<case>_<physical name>.csv or _expected.csv.
						if (caseIndex == 1) {
							isExpected = true;
							fileName = expectedPath + "/" + testCase + "_" + tableData.getPhysicalName() + "_expected.csv";
						} else if (caseIndex == 0) {
							fileName = outPath + "/" + testCase + "_" + tableData.getPhysicalName() + ".csv";
						}

						// An expected file is written even with no rows, whereas an input file is
						// written only when it has content.
						if (isExpected || sb.length() > 0) {
							FileUtil.writeStringToFile(sb.toString(), fileName, "UTF-8");
						}
					}
				}
				caseBuf.append("    /**").append("\r\n");
				caseBuf.append(String.format("     * テストケース%s", testCase)).append("\r\n");
				caseBuf.append("     *").append("\r\n");
				caseBuf.append("     */").append("\r\n");
				caseBuf.append("    @Test").append("\r\n");
				caseBuf.append(String.format("    public void %s() {", testCase)).append("\r\n");
				caseBuf.append("        doTest();").append("\r\n");
				caseBuf.append("    }").append("\r\n");
			}

			FileUtil.writeStringToFile(caseBuf.toString(), "./case.txt", "UTF-8");

		} catch (Throwable ex) {
			ex.printStackTrace();

		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
