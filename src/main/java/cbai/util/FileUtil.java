/*
 * Static helpers for file names, parent folders and writing text; the private constructor prevents
 * instances.
 */
package cbai.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

/**
 * ファイルユーティリティクラスです。
 */
public class FileUtil {

	private FileUtil() {}

	/**
	 * ファイル名（拡張子付き）を取得します。
	 */
	public static String getFileName(String path) {
		return new File(path).getName();
	}

	/**
	 * ファイルのあるフォルダのパスを取得します。
	 */
	public static String getFilePath(String path) {
		// The path is made absolute first, so a bare name such as "a.xlsx" yields the working
		// directory rather than null.
		return new File(path).getAbsoluteFile().getParent();
	}

	/**
	 * 文字列をファイルに書き込みます。
	 * @param encoding 文字コード（nullの場合はプラットフォームの既定）
	 */
	public static void writeStringToFile(String text, String fileName, String encoding) {
		Charset charset = encoding == null ? Charset.defaultCharset() : Charset.forName(encoding);
		try {
			// Files.write creates the file or truncates an existing one, and an IOException is
			// rethrown unchecked so callers need no throws clause.
			Files.write(new File(fileName).toPath(), text.getBytes(charset));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
