/*
 * Turns database metadata into table definitions. Subclasses supply the table list and each
 * table's fields, and readTableDefinition converts every field into the parallel column lists that
 * TableDefinition expects. Results are keyed by physical table name, in the order loadDbTables
 * returns the tables.
 */
package cbai.dump.tool.core.dump.online;

import cbai.dump.tool.core.db.DbAccess;
import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.TableDefinition;
import cbai.util.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 接続中のDBからテーブル定義を読み込む抽象クラスです。
 */
public abstract class DbDefinitionReader implements DefitinitionReader {

	protected DbAccess dbAccess;

	public DbDefinitionReader(DbAccess dbAccess) {
		this.dbAccess = dbAccess;
	}

	/**
	 * 全テーブルの情報を取得します。
	 */
	public abstract List<TableInfo> loadDbTables();

	/**
	 * テーブルの全項目の情報を取得します。
	 */
	public abstract List<FieldInfo> loadTableFields(TableInfo tableInfo);

	@Override
	public Map<String, TableDefinition> readTableDefinition() throws IOException {
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<>();
		for (TableInfo table : loadDbTables()) {
			List<String> physicalColumnNames = new ArrayList<>();
			List<String> logicalColumnNames = new ArrayList<>();
			List<String> dataTypes = new ArrayList<>();
			List<String> byteSizes = new ArrayList<>();
			List<String> pkNums = new ArrayList<>();
			int pkNum = 0;
			for (FieldInfo field : loadTableFields(table)) {
				String comment = field.getComment();
				physicalColumnNames.add(field.getName());
				// The logical column name falls back to the physical name when the comment is
				// null, empty or the text "null"; for example, shop_id without a comment shows as
				// shop_id.
				logicalColumnNames.add(StringUtils.isEmpty(comment) || "null".equals(comment) ? field.getName() : comment);
				// Types are upper-cased, so "character varying" becomes "CHARACTER VARYING".
				dataTypes.add(field.getType().toUpperCase());
				// The byte size is empty without a length, the length alone without a scale, and
				// "length,scale" otherwise; for example, length 10 with scale 2 gives "10,2".
				if (field.getLen() == null) {
					byteSizes.add("");
				} else if (field.getDotLen() == null) {
					byteSizes.add(String.valueOf(field.getLen()));
				} else {
					byteSizes.add(field.getLen() + "," + field.getDotLen());
				}
				// Key columns are numbered 1, 2, … in field order, and other columns get an empty
				// string; a key over shop_id then sale_no gives "1" and "2".
				pkNums.add(field.isPk() ? String.valueOf(++pkNum) : "");
			}
			// A repeated physical table name replaces the earlier entry.
			tableDefinitions.put(table.getPhysicalName(), new TableDefinition(table.getPhysicalName(), table.getLogicalName(),
					physicalColumnNames, logicalColumnNames, dataTypes, byteSizes, pkNums));
		}
		return tableDefinitions;
	}

	@Override
	public void close() throws IOException {
		// DbAccessは接続を保持しないため、解放するものはない
	}
}
