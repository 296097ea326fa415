package cbai.dump.tool.core.dump.online.type;

/**
 * 変換後のDB項目型です（ITypeConvertの戻り値型）。
 */
public interface DbColumnType {
}
