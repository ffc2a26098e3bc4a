/*
 * Names a database by name and path, the way SqliteDBControl keys it, plus the SQL to run.
 */
package com.pelronor.hybird.md.engine.entity;

public class ExecuteSqlReq {
    public String name;
    public String path;
    public String sql;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getSql() {
        return sql;
    }
}
