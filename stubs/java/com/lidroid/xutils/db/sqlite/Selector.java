/** Stand-in for xUtils 2 (not served here): a query on one entity class with at most one condition. */
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private WhereBuilder where;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	/** null when the query has no condition */
	public WhereBuilder getWhere() {
		return where;
	}
}
