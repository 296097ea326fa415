/*
 * Closeable source of database connection settings as a name-to-value map.
 */
package cbai.dump.tool.core.dump;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

public interface DbSettingReader extends Closeable {
    Map<String, Object> readDbSetting() throws IOException;
}
