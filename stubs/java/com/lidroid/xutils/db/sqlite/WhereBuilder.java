/** Stand-in for xUtils 2 (not served here): one "column op ?" condition; the value stays a SQL parameter. */
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {

	private final String sql;
	private final Object[] args;

	private WhereBuilder(String column, String op, Object value) {
		if (value == null) { // no parameter can be null in a query: compare with IS
			sql = column + ("=".equals(op) ? " IS NULL" : " IS NOT NULL");
			args = new Object[0];
		} else {
			sql = column + " " + op + " ?";
			args = new Object[] { value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value };
		}
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder(column, op, value);
	}

	public String getSql() {
		return sql;
	}

	public Object[] getArgs() {
		return args;
	}
}
