/*
 * Holds one column's metadata for DbDefinitionReader: its name, type, optional length and scale,
 * key flag and comment.
 */
package cbai.dump.tool.core.dump.online;

/**
 * DBのテーブル項目情報です。長さ・小数桁がない場合はnullです。
 */
public class FieldInfo {
	private String name;
	private String type;
	/**
	 * Length and scale are Integer so that null can mean none; DbDefinitionReader then writes an
	 * empty or length-only byte size.
	 */
	private Integer len;
	private Integer dotLen;
	private boolean pk;
	private boolean notNull;
	private String comment;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Integer getLen() {
		return len;
	}
	public void setLen(Integer len) {
		this.len = len;
	}
	public Integer getDotLen() {
		return dotLen;
	}
	public void setDotLen(Integer dotLen) {
		this.dotLen = dotLen;
	}
	public boolean isPk() {
		return pk;
	}
	public void setPk(boolean pk) {
		this.pk = pk;
	}
	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
}
