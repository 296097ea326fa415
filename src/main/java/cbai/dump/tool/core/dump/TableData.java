/*
 * Holds a table's rows in a map keyed by a composite primary-key string, and keeps their input
 * order in a separate key list. The list constructor derives each key from the definition's PK
 * columns, or numbers the rows when there are none. getInsertDatas turns rows into value lists
 * that match the INSERT placeholders. compare pairs these rows with an earlier dump's rows by key.
 */
package cbai.dump.tool.core.dump;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TableData extends TableDefinition {
	// Map<PK, Map<Column, Value>>
	Map<String, Map<String, String>> records;
	/**
	 * Keys in input row order; records is a HashMap, so only this list preserves row order.
	 */
	List<String> pkValues;

	/**
	 * Shares the other object's records map and key list instead of copying them, so a change made
	 * through either is seen by both.
	 */
	public TableData(TableData tableData) {
		super(tableData);
		records = tableData.getRecords();
		pkValues = tableData.getPkValues();
	}

	public TableData(TableDefinition tableDefinition, List<Map<String, String>> records) {
		super(tableDefinition);
		List<String> pkColumns = tableDefinition.getPkColumns();
		this.records = new HashMap<>();
		pkValues = new ArrayList<>();
		long count = 1;
		// Without PK columns, rows are keyed by their 1-based position, so compare pairs rows by
		// position: 3 current rows against 2 earlier ones compare rows 1 and 2 and mark row 3
		// inserted.
		boolean hasPk = pkColumns.size() == 0 ? false : true;

		for(Map<String, String> record: records) {
			StringBuilder sb = new StringBuilder();
			// 複合キーの値が連結で重ならないよう区切り文字を挟む
			for(String pkColumn : pkColumns) {
				// Each value is followed by a NUL character, so A=1,B=23 and A=12,B=3 give
				// different keys; a missing column adds the text null.
				sb.append(record.get(pkColumn)).append('\0');
			}
			String pkValue = sb.toString();
			if(!hasPk) {
				pkValue = String.valueOf(count);
				count++;
			}
			// A repeated key is listed again here, while records keeps only the later row under
			// it.
			pkValues.add(pkValue);
			this.records.put(pkValue, record);
		}
	}

	/**
	 * Returns one list per key in the key list, holding the row's values in column-definition
	 * order, the same order as the INSERT placeholders; a column absent from the row gives null.
	 */
	public List<List<String>> getInsertDatas(){
		List<List<String>> insertDatas = new ArrayList<>(records.size());

		List<ColumnDefinition> definitions = getColumnDefinitions();

		for(String pkValue : pkValues) {
			List<String> insertData = new ArrayList<>(definitions.size());
			Map<String, String> record = records.get(pkValue);
			for(ColumnDefinition definition : definitions) {
				insertData.add(record.get(definition.getPhysicalName()));
			}
			insertDatas.add(insertData);
		}
		return insertDatas;
	}

	public boolean hasData() {
		return !pkValues.isEmpty();
	}

	public Map<String, Map<String, String>> getRecords(){
		return records;
	}

	public Map<String, String> getRecord(String pkValue){
		return records.get(pkValue);
	}

	public List<String> getPkValues(){
		return pkValues;
	}

	/**
	 * Keys in both sets of rows get NONE or UPDATE for each column, and keys only present now get
	 * INSERT on every column. The earlier rows whose keys are gone are returned as a list rather
	 * than being marked.
	 */
	public CompareResult compare(TableData lastTableData) {
		// 直近ダンプのデータが存在しないか、テーブルが異なるならすべて差分なしとする。
		if(lastTableData == null || !getPhysicalName().equals(lastTableData.getPhysicalName())) {
			return new CompareResult(this);
		}

		// 一部の項目は比較可能
		List<String> lastPkValues = lastTableData.getPkValues();
		Set<String> comparablePks = getComparablePks(lastPkValues);

		Map<String, Map<String, DiffType>> diffTypesOfColumns = new HashMap<>();

		for(String pkValue : comparablePks) {
			diffTypesOfColumns.put(pkValue,
					compare(getRecord(pkValue), lastTableData.getRecord(pkValue)));
		}

		// 挿入された行の処理
		Set<String> insertedPks = getInsertedPks(lastPkValues);

		for(String insertedPkValue : insertedPks) {
			diffTypesOfColumns.put(insertedPkValue, createInsetedDiffTypes(getRecord(insertedPkValue).keySet()));
		}

		// 削除された行の処理
		Set<String> deletedPks = getDeletedPks(lastPkValues);
		List<Map<String, String>> deletedRecords = new ArrayList<>();
		for(String deletedPkValue : deletedPks) {
			deletedRecords.add(lastTableData.getRecord(deletedPkValue));
		}

		return new CompareResult(this, diffTypesOfColumns, deletedRecords);
	}

	private Set<String> getDeletedPks(List<String> lastPkValues) {
		Set<String> deletedPks = new HashSet<>();
		for(String pkValue : lastPkValues) {
			if(!pkValues.contains(pkValue)) {
				deletedPks.add(pkValue);
			}
		}
		return deletedPks;
	}

	private Map<String, DiffType> createInsetedDiffTypes(Set<String> colNames) {
		Map<String, DiffType> diffTypes =  new HashMap<>();
		for(String colName : colNames) {
			diffTypes.put(colName, DiffType.INSERT);
		}
		return diffTypes;
	}

	private Set<String> getInsertedPks(List<String> lastPkValues) {
		Set<String> insertedPks = new HashSet<>();
		for(String pkValue : pkValues) {
			if(!lastPkValues.contains(pkValue)) {
				insertedPks.add(pkValue);
			}
		}
		return insertedPks;
	}

	/**
	 * カラム単位で差分を調べる
	 */
	private Map<String, DiffType> compare(Map<String, String> record, Map<String, String> lastRecord) {
		Map<String, DiffType> diffTypes = new HashMap<>();

		for(Map.Entry<String, String> entry : record.entrySet()) {
			String colName = entry.getKey();

			DiffType type = DiffType.NONE;
			// Only the current row's columns are checked. A column missing from the earlier row
			// reads as null and is marked UPDATE, and a column present only in the earlier row is
			// not reported.
			if(!entry.getValue().equals(lastRecord.get(colName))) {
				type = DiffType.UPDATE;
			}
			diffTypes.put(colName, type);
		}
		return diffTypes;
	}

	/**
	 * 比較可能なPKを返す。
	 */
	private Set<String> getComparablePks(List<String> lastPkValues){
		Set<String> comparable =new HashSet<>();
		for(String lastPkValue : lastPkValues) {
			if(pkValues.contains(lastPkValue)) {
				comparable.add(lastPkValue);
			}
		}
		return comparable;
	}


}
