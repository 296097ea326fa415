/*
 * Static string helpers; the private constructor prevents instances.
 */
package cbai.util;

/**
 * 文字列ユーティリティクラスです。
 */
public class StringUtils {

	private StringUtils() {}

	/**
	 * 文字列がnullまたは空であるかを判定します。
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * 配列の要素を区切り文字で連結します。
	 */
	public static String join(String[] values, String delimiter) {
		StringBuilder sb = new StringBuilder();
		// The delimiter goes only between elements: {"a","b"} with "," gives "a,b", and an empty
		// array gives "".
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				sb.append(delimiter);
			}
			sb.append(values[i]);
		}
		return sb.toString();
	}
}
