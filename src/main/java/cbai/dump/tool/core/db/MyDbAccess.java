/*
 * Runs SQL over plain JDBC. Each call opens a fresh connection from the stored URL, user, password
 * and optional schema list, and closes it before returning. select turns every row into an ordered
 * map from column label to text. deleteAndInsertWithTransaction empties and refills tables in one
 * transaction, binding each cell text by its column data type through setParameter.
 */
package cbai.dump.tool.core.db;

import cbai.dump.tool.core.dump.ColumnDefinition;
import cbai.dump.tool.core.dump.TableData;
import cbai.dump.tool.core.dump.xlsx.XlsxReader;
import cbai.dump.tool.core.util.LOGGER;
import cbai.util.StringUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * JDBCによるDBアクセスクラスです。
 */
public class MyDbAccess implements DbAccess {

	/**
	 * This text stands for SQL NULL in both directions: select writes it for null columns, and
	 * setParameter binds NULL when it reads it.
	 */
	private static final String NULL_VALUE = "null";

	private String url;
	private String user;
	private String password;
	private String schemas;

	/**
	 * The settings are read once from the map keys url, user, password and schemas; a missing key
	 * leaves its field null.
	 */
	public MyDbAccess(Map<String, Object> dbSetting) {
		this.url = (String) dbSetting.get("url");
		this.user = (String) dbSetting.get("user");
		this.password = (String) dbSetting.get("password");
		this.schemas = (String) dbSetting.get("schemas");
	}

	/**
	 * SQLを実行し、1行1Mapの結果を返します。NULLは文字列"null"とします。
	 */
	@Override
	public List<Map<String, String>> select(String sql) {
		List<Map<String, String>> records = new ArrayList<>();
		try (Connection connection = getConnection();
				Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(sql)) {
			ResultSetMetaData metaData = resultSet.getMetaData();
			while (resultSet.next()) {
				// LinkedHashMap keeps the columns in result-set order. Labels rather than names
				// are the keys, so SQL aliases apply, and a repeated label keeps only its last
				// value.
				Map<String, String> record = new LinkedHashMap<>();
				for (int i = 1; i <= metaData.getColumnCount(); i++) {
					String value = resultSet.getString(i);
					record.put(metaData.getColumnLabel(i), value == null ? NULL_VALUE : value);
				}
				records.add(record);
			}
		} catch (SQLException e) {
			LOGGER.severeLog("SQLの実行に失敗しました。SQL=" + sql);
			throw new RuntimeException(e);
		}
		return records;
	}

	/**
	 * 1トランザクションでテーブル毎に全件削除してからデータを挿入します。
	 */
	@Override
	public void deleteAndInsertWithTransaction(List<TableData> insertList) {
		try (Connection connection = getConnection()) {
			// With auto-commit off, the deletes and inserts of all tables commit or roll back as
			// one unit.
			connection.setAutoCommit(false);
			try {
				for (TableData tableData : insertList) {
					try (Statement statement = connection.createStatement()) {
						// Each table's delete runs before its inserts inside the same transaction,
						// so if a later table fails, this delete is undone too.
						statement.executeUpdate(tableData.getDeleteSql());
					}
					List<ColumnDefinition> definitions = tableData.getColumnDefinitions();
					try (PreparedStatement statement = connection.prepareStatement(tableData.getInsertSql())) {
						for (List<String> insertData : tableData.getInsertDatas()) {
							// Values are bound by position, so each insert row needs at least as
							// many values as there are column definitions, in the same order. A
							// shorter row throws IndexOutOfBoundsException, which the catch below
							// also rolls back.
							for (int i = 0; i < definitions.size(); i++) {
								setParameter(statement, i + 1, insertData.get(i), definitions.get(i).getDataType());
							}
							statement.executeUpdate();
						}
					}
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				// After the rollback, a RuntimeException propagates unchanged, while an
				// SQLException reaches the outer handler to be logged and wrapped.
				connection.rollback();
				throw e;
			}
		} catch (SQLException e) {
			LOGGER.severeLog("インサートに失敗しました。");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Binds one cell text. Null or "null" binds SQL NULL, and a type containing TIMESTAMP or DATE
	 * is parsed into a Timestamp. Anything else goes as text with type OTHER, leaving its
	 * conversion to the column type to the driver and database.
	 */
	private void setParameter(PreparedStatement statement, int index, String value, String dataType) throws SQLException {
		if (value == null || NULL_VALUE.equals(value)) {
			statement.setNull(index, Types.OTHER);
		} else if (dataType.contains("TIMESTAMP") || dataType.contains("DATE")) {
			String format = null;
			// A date format may follow the type in parentheses: for "DATE(yyyy/MM/dd)" the text
			// between the first "(" and the last ")" is "yyyy/MM/dd". Without parentheses the
			// format stays null for convert2Date.
			if (dataType.contains("(")) {
				format = dataType.substring(dataType.indexOf("(") + 1, dataType.lastIndexOf(")"));
			}
			Date date = XlsxReader.convert2Date(value, format);
			statement.setTimestamp(index, date == null ? null : new Timestamp(date.getTime()));
		} else {
			statement.setObject(index, value, Types.OTHER);
		}
	}

	private Connection getConnection() throws SQLException {
		Properties info = new Properties();
		info.setProperty("user", user);
		info.setProperty("password", password);
		// currentSchema is set only when a schema list was given; otherwise the driver's default
		// applies.
		if (!StringUtils.isEmpty(schemas)) {
			// スキーマ検索パス（カンマ区切り）
			info.setProperty("currentSchema", schemas);
		}
		return DriverManager.getConnection(url, info);
	}
}
