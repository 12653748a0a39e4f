/*
 * Holds the CREATE TABLE IF NOT EXISTS statement for guards: dict_key varchar(20) as the primary
 * key, and dict_value varchar(20).
 */
package lansavan.cd.sdk.sqlite;

public class SqliteDefine {
    // 首次创建表
    public static final String kTableInitSql = String.format(
            "CREATE TABLE if not exists %s(%s %s, %s %s)",
            "guards",
            "dict_key",
            "varchar(20) PRIMARY KEY",
            "dict_value",
            "varchar(20)"
    );

}
