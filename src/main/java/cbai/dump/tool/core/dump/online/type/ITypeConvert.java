package cbai.dump.tool.core.dump.online.type;

/**
 * 数据类型转换接口
 */
public interface ITypeConvert {

    /**
     * 转换数据类型
     *
     * @param dbType 数据库字段类型
     * @return 转换后的数据库字段类型
     */
    DbColumnType processTypeConvert(String dbType);

}
