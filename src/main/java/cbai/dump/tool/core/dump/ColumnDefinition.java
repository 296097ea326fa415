/*
 * Mutable holder for one column's definition, with every attribute kept as the raw text it was
 * given. TableDefinition builds one per column in definition order. That list order fixes the
 * column order of the generated SELECT and INSERT statements and of the row values prepared for
 * inserts.
 */
package cbai.dump.tool.core.dump;

public class ColumnDefinition {
	private String physicalName;
	private String logicalName;
	private String dataType;
	private String byteSize;
	private String pkNum;
	/**
	 * pkNo is stored as-is in pkNum; TableDefinition passes an empty string for columns that have
	 * no key number.
	 */
	public ColumnDefinition(String physicalName, String logicalName, String dataType, String byteSize, String pkNo) {
		this.physicalName = physicalName;
		this.logicalName = logicalName;
		this.dataType = dataType;
		this.byteSize = byteSize;
		this.pkNum = pkNo;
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
	public String getDataType() {
		return dataType;
	}
	public void setDataType(String dataType) {
		this.dataType = dataType;
	}
	public String getByteSize() {
		return byteSize;
	}
	public void setByteSize(String byteSize) {
		this.byteSize = byteSize;
	}
	public String getPkNum() {
		return pkNum;
	}
	public void setPkNum(String pkNum) {
		this.pkNum = pkNum;
	}
	@Override
	public String toString() {
		return "ColumnDefinition [physicalName=" + physicalName + ", logicalName=" + logicalName + ", dataType="
				+ dataType + ", byteSize=" + byteSize + ", pkNum=" + pkNum + "]";
	}


}
