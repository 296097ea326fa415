/*
 * Builds the database access object from a settings map; it is always a MyDbAccess.
 */
package cbai.dump.tool.core.db;

import java.util.Map;

public class DbAccessSupport {
    public static final DbAccess createDbAccessInstance(Map<String, Object> dbSetting) {
        return new MyDbAccess(dbSetting);
    }

}
