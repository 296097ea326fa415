/*
 * Database contract: query rows as column-to-string maps, and replace the rows of given tables
 * within one transaction.
 */
package cbai.dump.tool.core.db;

import cbai.dump.tool.core.dump.TableData;

import java.util.List;
import java.util.Map;

public interface DbAccess {
    List<Map<String, String>> select(String sql);

    void deleteAndInsertWithTransaction(List<TableData> insertList);
}
