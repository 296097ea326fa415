/*
 * Builds table definitions from an ER diagram XML file. Every ENTITY element becomes one
 * TableDefinition, named by its P-NAME and L-NAME attributes. Each ATTR element beneath it adds
 * one column from its P-NAME, L-NAME, DATATYPE, LENGTH and PK attributes. Results are keyed by
 * physical table name in document order, and parser setup or syntax errors surface as IOException
 * carrying the file path.
 */
package cbai.dump.tool.core.dump.edm;

import cbai.dump.tool.core.dump.DefitinitionReader;
import cbai.dump.tool.core.dump.TableDefinition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ERダイアグラム(.edm)ファイルからテーブル定義を読み込むクラスです。
 */
public class EdmReader implements DefitinitionReader {

	private String edmPath;

	public EdmReader(String edmPath) {
		this.edmPath = edmPath;
	}

	/**
	 * ENTITY毎にテーブル定義を読み込みます。キーは物理テーブル名(ファイル順)です。
	 */
	@Override
	public Map<String, TableDefinition> readTableDefinition() throws IOException {
		Map<String, TableDefinition> tableDefinitions = new LinkedHashMap<>();
		NodeList entities;
		try {
			// The whole file is parsed into a DOM in memory, and getElementsByTagName collects
			// ENTITY elements at any depth in the document.
			entities = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(edmPath))
					.getElementsByTagName("ENTITY");
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("EDMファイルの解析に失敗しました。パス=" + edmPath, e);
		}
		for (int i = 0; i < entities.getLength(); i++) {
			Element entity = (Element) entities.item(i);
			List<String> physicalColumnNames = new ArrayList<>();
			List<String> logicalColumnNames = new ArrayList<>();
			List<String> dataTypes = new ArrayList<>();
			List<String> byteSizes = new ArrayList<>();
			List<String> pkNums = new ArrayList<>();
			// ATTR descendants at any depth are matched in document order, so the column order
			// follows the file.
			NodeList attrs = entity.getElementsByTagName("ATTR");
			for (int j = 0; j < attrs.getLength(); j++) {
				Element attr = (Element) attrs.item(j);
				// getAttribute returns an empty string for an absent attribute, so a missing
				// LENGTH or PK becomes "" rather than null and the five lists keep the same
				// length.
				physicalColumnNames.add(attr.getAttribute("P-NAME"));
				logicalColumnNames.add(attr.getAttribute("L-NAME"));
				dataTypes.add(attr.getAttribute("DATATYPE"));
				byteSizes.add(attr.getAttribute("LENGTH"));
				pkNums.add(attr.getAttribute("PK"));
			}
			TableDefinition definition = new TableDefinition(entity.getAttribute("P-NAME"), entity.getAttribute("L-NAME"),
					physicalColumnNames, logicalColumnNames, dataTypes, byteSizes, pkNums);
			// A later ENTITY with the same physical name replaces the earlier definition but keeps
			// its first position in the map.
			tableDefinitions.put(definition.getPhysicalName(), definition);
		}
		return tableDefinitions;
	}

	@Override
	public void close() throws IOException {
		// 読込み時に開いたファイルは読込み後に閉じているため、解放するものはない
	}
}
