/*
 * Reads PostgreSQL table and column definitions from the system catalogs and maps each result row
 * onto TableInfo and FieldInfo objects. loadDbTables runs one catalog query for ordinary tables,
 * partitioned parents and views, optionally limited to the schemas given to the constructor. It
 * stores each table's OID under "table_oid" in the table's others map. loadTableFields needs a
 * TableInfo built that way, because its column query reads that OID to find the table's columns.
 */
package cbai.dump.tool.core.dump.online;

import cbai.dump.tool.core.db.DbAccess;
import cbai.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.map.HashedMap;

/**
 * Postgresql数据库定义读取类
 */
public class PostgresqlDefinitionReader extends DbDefinitionReader {

    /**
     * 表注释pattern
     */
    private static final Pattern TABLE_COMMENT_PATTERN = Pattern.compile("^\\S+");
    /**
     * schema名称
     */
    private String[] schemas = null;

    /**
     * 构造方法
     *
     * @param dbAccess db访问类
     * @param schemas  schema名称
     */
    public PostgresqlDefinitionReader(DbAccess dbAccess, String... schemas) {
        super(dbAccess);
        this.schemas = schemas;
    }

    /**
     * 取得所有表信息
     *
     * @return 所有表的信息
     */
    @Override
    public List<TableInfo> loadDbTables() {
        List<TableInfo> resultList = new ArrayList<>();

        // The map keys are lowercase because PostgreSQL folds unquoted column aliases such as
        // TABLE_TYPE to lowercase.
        List<Map<String, String>> tableList = dbAccess.select(getTablesSql());
        for (Map<String, String> tableItem : tableList) {
            // 表基本信息
            TableInfo table = new TableInfo();
            // 表类型
            table.setType(tableItem.get("table_type"));
            // 模式名称
            table.setSchema(tableItem.get("table_schema"));
            // 表物理名
            table.setPhysicalName(tableItem.get("table_name"));
            // 表注释
            String comment = tableItem.get("table_comment");
            if (comment != null) {
                // The comment is trimmed first, so "  Order header table" gives "Order", not a
                // match that starts with spaces.
                Matcher m = TABLE_COMMENT_PATTERN.matcher(comment.trim());
                if (m.find()) {
                    comment = m.group();
                }
            }
            // A table with no comment, or whose comment text is the word "null", falls back to its
            // physical name as the logical name.
            if (StringUtils.isEmpty(comment) || "null".equals(comment)) {
                table.setLogicalName(table.getPhysicalName());
            } else {
                table.setLogicalName(comment);
            }
            // 其它信息
            Map<String, Object> others = new HashedMap<>();
            // The OID is kept here so getTableFieldsSql can select this table's columns by
            // ATTRELID without looking the name up again.
            others.put("table_oid", tableItem.get("table_oid"));
            table.setOthers(others);

            resultList.add(table);
        }

        return resultList;
    }

    /**
     * 取得所有表的SQL
     *
     * @return 所有表的SQL
     */
    private String getTablesSql() {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT\n");
        sb.append("    PC.OID TABLE_OID\n");
        sb.append("    , PN.NSPNAME TABLE_SCHEMA\n");
        sb.append("    , PC.RELNAME TABLE_NAME\n");
        sb.append("    , OBJ_DESCRIPTION(PC.OID) AS TABLE_COMMENT\n");
        sb.append("    , CASE \n");
        // Relkind 'r' is an ordinary table and 'p' a partitioned parent, both reported as TABLE;
        // 'v' is reported as VIEW.
        sb.append("        WHEN PC.RELKIND IN ('r', 'p') \n");
        sb.append("            THEN 'TABLE' \n");
        sb.append("        WHEN PC.RELKIND = 'v' \n");
        sb.append("            THEN 'VIEW' \n");
        sb.append("        ELSE '' \n");
        sb.append("        END TABLE_TYPE \n");
        sb.append("FROM\n");
        sb.append("    PG_CLASS PC \n");
        sb.append("    INNER JOIN PG_NAMESPACE PN \n");
        sb.append("        ON PN.OID = PC.RELNAMESPACE \n");
        sb.append("WHERE\n");
        sb.append("    PC.RELKIND IN ('r', 'p', 'v') \n");
        // Partitions are left out, so a partitioned table appears once through its parent rather
        // than once per partition.
        sb.append("    AND PC.RELISPARTITION = FALSE \n");
        sb.append("    AND PC.RELNAME NOT LIKE 'pg_%' \n");
        sb.append("    AND PC.RELNAME NOT LIKE 'sql_%' \n");
        // Each schema name is trimmed and wrapped in single quotes, giving for example "AND
        // PN.NSPNAME in ('public','sales')".
        if (schemas != null && schemas.length > 0) {
            sb.append("    AND PN.NSPNAME in (");
            for (int i = 0; i < schemas.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                // 转义单引号
                sb.append("'").append(schemas[i].trim().replace("'", "''")).append("'");
            }
            sb.append(")\n");
        }
        sb.append("ORDER BY \n");
        // Names are sorted without regard to case, and TABLE_TYPE breaks ties between equal names.
        sb.append("LOWER(PC.RELNAME) ASC, TABLE_TYPE\n");

        return sb.toString();
    }

    /**
     * 获得table的所有字段结构SQL
     *
     * @param tableInfo 表信息
     * @return 字段结构SQL
     */
    private String getTableFieldsSql(TableInfo tableInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT\n");
        sb.append("    A.ATTNAME AS NAME\n");
        sb.append("    , FORMAT_TYPE(A.ATTTYPID, A.ATTTYPMOD) AS TYPE\n");
        sb.append("    , ( \n");
        sb.append("        CASE \n");
        sb.append("            WHEN ( \n");
        sb.append("                SELECT\n");
        sb.append("                    COUNT(*) \n");
        sb.append("                FROM\n");
        sb.append("                    PG_CONSTRAINT \n");
        sb.append("                WHERE\n");
        sb.append("                    CONRELID = A.ATTRELID \n");
        // A column counts as a primary-key column if its attribute number is in the key array of
        // any primary-key constraint on the same table, which includes each column of a composite
        // key.
        sb.append("                    AND ATTNUM = ANY (CONKEY) \n");
        sb.append("                    AND CONTYPE = 'p'\n");
        sb.append("            ) > 0 \n");
        sb.append("                THEN 'Y' \n");
        sb.append("            ELSE '' \n");
        sb.append("            END\n");
        sb.append("    ) AS PK\n");
        sb.append("    , ( \n");
        sb.append("        CASE \n");
        sb.append("            WHEN A.ATTNOTNULL = TRUE \n");
        sb.append("                THEN 'Y' \n");
        sb.append("            ELSE '' \n");
        sb.append("            END\n");
        sb.append("    ) AS NOTNULL\n");
        sb.append("    , COL_DESCRIPTION(A.ATTRELID, A.ATTNUM) AS COMMENT \n");
        sb.append("FROM\n");
        sb.append("    PG_ATTRIBUTE A \n");
        sb.append("WHERE\n");
        sb.append("    A.ATTSTATTARGET = - 1 \n");
        // The OID from loadDbTables is inserted into the SQL text as it stands, so the TableInfo
        // must carry a "table_oid" value.
        sb.append(String.format("    AND A.ATTRELID = %s \n", tableInfo.getOthers().get("table_oid")));
        sb.append("ORDER BY\n");
        // Rows come back in the columns' attribute-number order, which is their order in the table
        // definition.
        sb.append("    A.ATTNUM\n");

        return sb.toString();
    }

    /**
     * 取得表所有字段信息
     *
     * @param tableInfo 表
     * @return 表所有字段信息
     */
    @Override
    public List<FieldInfo> loadTableFields(TableInfo tableInfo) {
        List<FieldInfo> resultList = new ArrayList<>();

        List<Map<String, String>> fieldList = dbAccess.select(getTableFieldsSql(tableInfo));
        for (Map<String, String> fieldItem : fieldList) {
            FieldInfo field = new FieldInfo();
            field.setName(fieldItem.get("name"));
            String strType = fieldItem.get("type");
            // 字段长度解析
            if (strType.indexOf("(") != -1 && strType.indexOf(")", strType.indexOf("(") + 1) != -1) {
                String tmp = strType;
                field.setType(tmp.substring(0, strType.indexOf("(")));
                tmp = tmp.substring(strType.indexOf("(") + 1, strType.indexOf(")"));
                // A single value is a length, for example "character varying(20)" gives len 20.
                // Two values are length and scale, for example "numeric(10,2)" gives len 10 and
                // dotLen 2. Text in the parentheses that is not a number makes Integer.parseInt
                // throw NumberFormatException.
                if (!tmp.contains(",")) {
                    field.setLen(Integer.parseInt(tmp.trim()));
                } else {
                    String[] array = tmp.split(",");
                    field.setLen(Integer.parseInt(array[0].trim()));
                    field.setDotLen(Integer.parseInt(array[1].trim()));
                }
            } else {
                field.setType(strType);
            }
            // The query writes 'Y' or an empty string, so only 'Y' sets the pk and notNull flags.
            field.setPk("Y".equals(fieldItem.get("pk")));
            field.setNotNull("Y".equals(fieldItem.get("notnull")));
            field.setComment(fieldItem.get("comment"));

            resultList.add(field);
        }

        return resultList;
    }

}
