/*
 * Shared string constants: the definition-map keys that TableDefinition reads its lists from, a
 * sheet name, a line prefix and an empty string.
 */
package cbai.dump.tool.core.dump;

public class DumpConstants {

    public static final String LOGICAL_TABLE_NAME = "LogicalTableName";
    public static final String PHYSICAL_TABLE_NAME = "PhysicalTableName";
    public static final String DATA_TYPE = "DataType";
    public static final String BYTE_SYZE = "ByteSize";
    public static final String PK = "PK";
    public static final String LOGICAL_COLUMN_NAME = "LogicalColumnName";
    public static final String PHYSICAL_COLUMN_NAME ="PhysicalColumnName";

    public static final String DEFINITON_SHEET_NAME = "DEFINITION";

    public static final String PREFIX_IGNORE_LINE = "//";

    /**
     * TableDefinition uses this as the key-number text for columns with no PK entry.
     */
    public static final String EMPTY ="";
}
