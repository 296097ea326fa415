/*
 * Closeable source of two name lists: the targets to dump and the targets to insert.
 */
package cbai.dump.tool.core.dump;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface DumpSettingReader extends Closeable {
    List<String> readDumpTargets() throws IOException;


    List<String> readInsertTargets() throws IOException;
}
