/*
 * Reads table definitions from a UTF-8, tab-separated text file laid out like the DEFINITION
 * sheet. Each non-blank line is a row name followed by its values, and a blank line or the end of
 * the file closes one table. The collected rows go to the TableDefinition map constructor, keyed
 * by physical table name in file order.
 */
package cbai.dump.tool.core.dump.cache;

import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.DumpConstants;
import cbai.dump.tool.core.dump.TableDefinition;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * DBキャッシュファイル(DEFINITIONシートと同じ並びのタブ区切りテキスト)からテーブル定義を読み込むクラスです。
 */
public class CacheReader implements DefitinitionReader {

	private String cachePath;

	public CacheReader(String cachePath) {
		this.cachePath = cachePath;
	}

	/**
	 * 空行またはファイル終端までを1テーブルとして読み込みます。キーは物理テーブル名(ファイル順)です。
	 */
	@Override
	public Map<String, TableDefinition> readTableDefinition() throws IOException {
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<>();
		try (BufferedReader reader = Files.newBufferedReader(Paths.get(cachePath), StandardCharsets.UTF_8)) {
			Map<String, List<String>> maps = new HashMap<>();
			String line;
			// The do-while makes one more pass after readLine returns null, so the last table is
			// stored even without a trailing blank line. Consecutive blank lines add nothing,
			// because the map is then empty.
			do {
				line = reader.readLine();
				if (line == null || line.trim().isEmpty()) {
					if (!maps.isEmpty()) {
						TableDefinition definition = new TableDefinition(maps);
						// A block that repeats a physical table name replaces the earlier
						// definition but keeps its first position in the map.
						tableDefinitions.put(definition.getPhysicalName(), definition);
						maps = new HashMap<>();
					}
				} else if (!line.startsWith(DumpConstants.PREFIX_IGNORE_LINE)) {
					// The -1 limit keeps trailing empty fields, so "ByteSize\t\t20\t8,2\t\t"
					// yields five values after the name. A row name repeated within one block
					// overwrites the earlier row.
					String[] fields = line.split("\t", -1);
					maps.put(fields[0], new ArrayList<>(Arrays.asList(fields).subList(1, fields.length)));
				}
			} while (line != null);
		}
		return tableDefinitions;
	}

	@Override
	public void close() throws IOException {
		// 読込み時に開いたファイルは読込み後に閉じているため、解放するものはない
	}
}
