package cbai.dump.tool.core.dump;

/**
 * compare collects removed rows as whole records in CompareResult instead of tagging them with
 * DELETE.
 */
public enum DiffType {
	NONE,	// 差分なし
	UPDATE, // 差分あり
	INSERT, // ダンプになかった行
	DELETE  // ダンプになくなった行
}
