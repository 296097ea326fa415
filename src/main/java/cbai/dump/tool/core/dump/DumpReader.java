/*
 * Closeable source of table data, reading both the last dump and the data to insert, each shaped
 * by the supplied table definitions.
 */
package cbai.dump.tool.core.dump;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DumpReader extends Closeable {

    Map<String, TableData> readLastDump(Map<String, TableDefinition> tableDefinitions)
            throws IOException;

    Map<String, TableData> readInsertData(Map<String, TableDefinition> tableDefinitions)
            throws IOException;
}
