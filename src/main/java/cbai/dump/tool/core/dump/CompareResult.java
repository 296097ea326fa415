/*
 * Table data marked per column against an earlier dump, plus the earlier rows whose keys are gone.
 * TableData.compare builds it, and marks are looked up by the same composite key strings used for
 * records.
 */
package cbai.dump.tool.core.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompareResult extends TableData {
	// Map<PK, Map<Column, DiffType>>
	Map<String, Map<String, DiffType>> diffTypesOfColumns;

	// 直近のダンプから削除されたレコードのリスト
	List<Map<String, String>> deletedRecords;

	/**
	 * Marks every column of every row NONE and records no deleted rows; compare uses this when
	 * there is nothing to compare against.
	 */
	public CompareResult(TableData tableData) {
		super(tableData);

		// すべて何もなしで初期化
		diffTypesOfColumns = new HashMap<>();
		for(String pkValue : pkValues) {
			Map<String, DiffType> diffTypeOfColumns = new HashMap<>();
			for(String colName : getRecord(pkValue).keySet()) {
				diffTypeOfColumns.put(colName, DiffType.NONE);
			}
			diffTypesOfColumns.put(pkValue, diffTypeOfColumns);
		}

		deletedRecords = new ArrayList<>();
	}

	public CompareResult(TableData tableData, Map<String, Map<String, DiffType>> diffTypesOfColumns, List<Map<String, String>> deletedRecords) {
		super(tableData);
		this.diffTypesOfColumns = diffTypesOfColumns;
		this.deletedRecords = deletedRecords;
	}


	public Map<String, DiffType> getDiffTypesOfRecord(String pkValue){
		return diffTypesOfColumns.get(pkValue);
	}

	public List<Map<String, String>> getDeletedRecords(){
		return deletedRecords;
	}
}
