/*
 * Describes a table by its names, its ordered column definitions and its ordered key columns, and
 * derives DELETE, SELECT and INSERT statements from them. The list constructor builds everything
 * from parallel per-column lists. The map constructor pulls those lists from a definition map by
 * DumpConstants keys, and the copy constructor shares the other object's lists. The SELECT and
 * INSERT getters build their statement on demand when none is stored.
 */
package cbai.dump.tool.core.dump;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class TableDefinition {
	/**
	 * Zero-pads key numbers so the TreeMap's string order matches numeric order: 2 becomes 0002
	 * and 10 becomes 0010, which sorts after it, while unpadded "10" sorts before "2".
	 */
	private static final String PK_NO_FORMAT = "%1$04d";
	/**
	 * Used with String.matches, which must match the whole text, so only an all-digit value makes
	 * a column a key.
	 */
	private static final String NUMERIC = "^\\d+";
	private static final String DELIMITER = ",";
	private static final String PREFIX_DELETE_SQL = "DELETE FROM ";

	private String physicalName;
	private String logicalName;
	private List<ColumnDefinition> columnDefinitions;
	private List<String> pkColumns;

	private String deleteSql;
	private String selectSql;
	private String insertSql;

	public TableDefinition() {

	}

	public TableDefinition(TableDefinition tableDefinition) {
		this.physicalName = tableDefinition.getPhysicalName();
		this.logicalName = tableDefinition.getLogicalName();
		this.columnDefinitions = tableDefinition.getColumnDefinitions();
		this.pkColumns = tableDefinition.getPkColumns();
		this.deleteSql = tableDefinition.getDeleteSql();
		this.selectSql = tableDefinition.getSelectSql();
		this.insertSql = tableDefinition.getInsertSql();
	}

	/**
	 * Table names come from the first element of their lists; a missing key makes the lookup throw
	 * NullPointerException.
	 */
	public TableDefinition(Map<String, List<String>> maps) {
		this(
			maps.get(DumpConstants.PHYSICAL_TABLE_NAME).get(0),
			maps.get(DumpConstants.LOGICAL_TABLE_NAME).get(0),
			maps.get(DumpConstants.PHYSICAL_COLUMN_NAME),
			maps.get(DumpConstants.LOGICAL_COLUMN_NAME),
			maps.get(DumpConstants.DATA_TYPE),
			maps.get(DumpConstants.BYTE_SYZE),
			maps.get(DumpConstants.PK));
	}

	public TableDefinition(String physicalName, String logicalName, List<String> physicalColumnNames,
			List<String> logicalColumnNames, List<String> dataTypes, List<String> byteSizes, List<String> pkNums) {
		this.physicalName = physicalName;
		this.logicalName = logicalName;

		columnDefinitions = new ArrayList<>();
		TreeMap<String, String> pkCols = new TreeMap<>();

		// The physical-name list drives the loop, so the logical name, data type and byte size
		// lists must be at least as long or get throws; only the PK list may be shorter.
		for(int index = 0; index < physicalColumnNames.size(); index ++) {
			String physicalColumnName = physicalColumnNames.get(index);
			String logicalColumnName = logicalColumnNames.get(index);
			String dataType = dataTypes.get(index);
			String byteSize = byteSizes.get(index);

			String pkNo = DumpConstants.EMPTY;
			if(index < pkNums.size()) {
				pkNo = pkNums.get(index);
			}

			if(pkNo.matches(NUMERIC)) {
				// Integer.valueOf throws NumberFormatException beyond int range. When two columns
				// share a key number, the later one replaces the earlier TreeMap entry.
				pkCols.put(String.format(PK_NO_FORMAT, Integer.valueOf(pkNo)), physicalColumnName);
			}

			ColumnDefinition columnDefinition = new ColumnDefinition(physicalColumnName, logicalColumnName, dataType, byteSize, pkNo);
			columnDefinitions.add(columnDefinition);
		}

		// TreeMap iterates in key order, so pkColumns lists columns by ascending key number,
		// whatever their position among the columns.
		pkColumns = new ArrayList<>();
		for(String key : pkCols.keySet()) {
			pkColumns.add(pkCols.get(key));
		}

		this.deleteSql = new StringBuilder(PREFIX_DELETE_SQL).append(this.physicalName).toString();
		this.selectSql = createSelectSql();
		this.insertSql = createInsertSql();
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}

	public void setColumnDefinitions(List<ColumnDefinition> columnDefinitions) {
		this.columnDefinitions = columnDefinitions;
	}

	public void setPkColumns(List<String> pkColumns) {
		this.pkColumns = pkColumns;
	}

	public String getPhysicalName() {
		return physicalName;
	}
	public String getLogicalName() {
		return logicalName;
	}
	public List<ColumnDefinition> getColumnDefinitions() {
		return columnDefinitions;
	}

	public void setDeleteSql(String deleteSql) {
		this.deleteSql = deleteSql;
	}

	public String getDeleteSql() {
		return deleteSql;
	}

	public void setSelectSql(String selectSql) {
		this.selectSql = selectSql;
	}

	public String getSelectSql() {
		// Building on demand needs columnDefinitions and pkColumns set, or it throws
		// NullPointerException.
		return selectSql != null ? selectSql : createSelectSql();
	}

	public void setInsertSql(String insertSql) {
		this.insertSql = insertSql;
	}

	public String getInsertSql() {
		return insertSql != null ? insertSql : createInsertSql();
	}

	public List<String> getPkColumns(){
		return pkColumns;
	}

	/**
	 * Columns ID,NAME with key ID on table T give SELECT ID,NAME FROM T ORDER BY ID; with no key
	 * columns, no ORDER BY is added.
	 */
	private String createSelectSql() {
		StringBuilder sb = new StringBuilder();
		int colCount = columnDefinitions.size();

		sb.append("SELECT ");
		for(int i=0; i< colCount; i++) {
			ColumnDefinition columnDefinition = columnDefinitions.get(i);
			sb.append(columnDefinition.getPhysicalName());

			if(i != colCount -1) {
				sb.append(DELIMITER);
			}
		}

		sb.append(" FROM ").append(physicalName);
		if(!pkColumns.isEmpty()) {
			sb.append(" ORDER BY ");
			int pkColCount = pkColumns.size();
			for(int i =0;i < pkColCount; i++) {
				sb.append(pkColumns.get(i));
				if(i != pkColCount -1) {
					sb.append(DELIMITER);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Builds one placeholder per column, e.g. INSERT INTO T (ID,NAME) VALUES (?,?), in the same
	 * column order as TableData.getInsertDatas values.
	 */
	private String createInsertSql() {
		StringBuilder insertSql = new StringBuilder();
		insertSql.append("INSERT INTO ").append(physicalName).append(" (");

		StringBuilder values = new StringBuilder();
		int fieldCount = columnDefinitions.size();

		for(int index = 0; index < fieldCount; index ++) {
			ColumnDefinition columnDefinition = columnDefinitions.get(index);
			insertSql.append(columnDefinition.getPhysicalName());
			values.append("?");
			if(index+1 != fieldCount){
				insertSql.append(DELIMITER);
				values.append(DELIMITER);
			}
		}
		insertSql.append(") VALUES (").append(values).append(")");
		return insertSql.toString();
	}

	@Override
	public String toString() {
		return "TableDefinition [physicalName=" + physicalName + ", logicalName=" + logicalName
				+ ", columnDefinitions=" + columnDefinitions + ", pkColumns=" + pkColumns + "]";
	}

}
