/*
 * Singleton that supplies the create statement for no_sql_table, which holds a unique text id of
 * up to 200 characters, a BLOB value and a timestamp.
 */
package com.allevio.task.data.repository;

public class NoSqlTable extends BaseTable {

  private static NoSqlTable instance;

  private NoSqlTable() {
  }

  public static NoSqlTable getInstance() {
    if (instance == null) {
      instance = new NoSqlTable();
    }
    return instance;
  }

  public String getCreateTableSql() {
    return "CREATE TABLE IF NOT EXISTS no_sql_table" +
            " (id VARCHAR(200) NOT NULL unique, value BLOB NOT NULL, timestamp BIGINT);";
  }
}
