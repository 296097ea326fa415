/*
 * Carries one table's metadata from a DbDefinitionReader subclass. DbDefinitionReader uses the
 * physical name as the definition map key and passes both names into the TableDefinition.
 */
package cbai.dump.tool.core.dump.online;

import java.util.Map;

/**
 * DBのテーブル情報です。
 */
public class TableInfo {
	private String type;
	private String schema;
	private String physicalName;
	private String logicalName;
	private Map<String, Object> others;

	public void setType(String type) {
		this.type = type;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public String getPhysicalName() {
		return physicalName;
	}
	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}
	public String getLogicalName() {
		return logicalName;
	}
	public void setLogicalName(String logicalName) {
		this.logicalName = logicalName;
	}
	public Map<String, Object> getOthers() {
		return others;
	}
	public void setOthers(Map<String, Object> others) {
		this.others = others;
	}
}
