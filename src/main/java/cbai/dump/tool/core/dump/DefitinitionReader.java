/*
 * Closeable source of table definitions, returned as a map of TableDefinition objects.
 */
package cbai.dump.tool.core.dump;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DefitinitionReader extends Closeable {
    Map<String, TableDefinition> readTableDefinition() throws IOException;
}
