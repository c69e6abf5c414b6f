/** Stand-in for xUtils 2 (not served here): stores plain entity objects in Android SQLite, one table per class. */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

	private final SQLiteDatabase database;
	private final Set<Class<?>> createdTables = new HashSet<Class<?>>();
	private boolean debug;

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	public static class DaoConfig {
		private final Context context;
		private String dbName = "xUtils.db";
		private int dbVersion = 1;
		private DbUpgradeListener dbUpgradeListener;

		public DaoConfig(Context context) {
			this.context = context;
		}

		public void setDbName(String dbName) {
			this.dbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			this.dbVersion = dbVersion;
		}

		public void setDbUpgradeListener(DbUpgradeListener dbUpgradeListener) {
			this.dbUpgradeListener = dbUpgradeListener;
		}
	}

	private DbUtils(DaoConfig config) {
		database = config.context.openOrCreateDatabase(config.dbName, Context.MODE_PRIVATE, null);
		int oldVersion = database.getVersion();
		// When the stored version differs and no upgrade listener is set, this stub keeps the old
		// tables, unlike xUtils, which drops every table before setting the new version.
		if (oldVersion != config.dbVersion) {
			if (oldVersion != 0 && config.dbUpgradeListener != null)
				config.dbUpgradeListener.onUpgrade(this, oldVersion, config.dbVersion);
			database.setVersion(config.dbVersion);
		}
	}

	public static DbUtils create(DaoConfig config) {
		return new DbUtils(config);
	}

	/** Every write here is a single statement, so there is nothing to group in a transaction. */
	public void configAllowTransaction(boolean allowTransaction) {
	}

	/** true: log each statement */
	public void configDebug(boolean debug) {
		this.debug = debug;
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<Object> rows = query(selector, " LIMIT 1");
		return rows.isEmpty() ? null : (T) rows.get(0);
	}

	/** an empty list when no row matches */
	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Selector selector) throws DbException {
		return (List<T>) query(selector, "");
	}

	public void save(Object entity) throws DbException {
		List<Field> fields = columns(entity.getClass());
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		Object[] args = new Object[fields.size()];
		for (int i = 0; i < args.length; i++) {
			names.append(i == 0 ? "" : ",").append('"').append(fields.get(i).getName()).append('"');
			marks.append(i == 0 ? "?" : ",?");
			args[i] = value(fields.get(i), entity);
		}
		execute(entity.getClass(), "INSERT INTO " + table(entity.getClass()) + " (" + names + ") VALUES (" + marks + ")", args);
	}

	/** Deletes the row with the entity's @Id value, or, with no @Id, the rows equal to it in every column. */
	public void delete(Object entity) throws DbException {
		List<Field> fields = columns(entity.getClass());
		for (Field field : fields) {
			if (field.isAnnotationPresent(Id.class)) {
				fields = new ArrayList<Field>();
				fields.add(field);
				break;
			}
		}
		StringBuilder where = new StringBuilder();
		Object[] args = new Object[fields.size()];
		for (int i = 0; i < args.length; i++) {
			where.append(i == 0 ? "\"" : " AND \"").append(fields.get(i).getName()).append("\" IS ?");
			args[i] = value(fields.get(i), entity);
		}
		execute(entity.getClass(), "DELETE FROM " + table(entity.getClass()) + " WHERE " + where, args);
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		execute(entityType, "DELETE FROM " + table(entityType) + " WHERE " + whereBuilder.getSql(), whereBuilder.getArgs());
	}

	private void execute(Class<?> entityType, String sql, Object[] args) throws DbException {
		try {
			createTable(entityType);
			if (debug)
				Log.d("DbUtils", sql);
			database.execSQL(sql, args);
		} catch (RuntimeException e) {
			throw new DbException(e);
		}
	}

	private List<Object> query(Selector selector, String limit) throws DbException {
		Class<?> type = selector.getEntityType();
		WhereBuilder where = selector.getWhere();
		String sql = "SELECT * FROM " + table(type) + (where == null ? "" : " WHERE " + where.getSql()) + limit;
		Object[] values = where == null ? new Object[0] : where.getArgs();
		String[] args = new String[values.length];
		for (int i = 0; i < args.length; i++)
			args[i] = String.valueOf(values[i]);
		List<Object> rows = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			createTable(type);
			if (debug)
				Log.d("DbUtils", sql);
			cursor = database.rawQuery(sql, args);
			List<Field> fields = columns(type);
			Constructor<?> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field field : fields) {
					int index = cursor.getColumnIndex(field.getName());
					if (index >= 0 && !cursor.isNull(index))
						field.set(entity, read(cursor, index, field.getType()));
				}
				rows.add(entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return rows;
	}

	private synchronized void createTable(Class<?> type) {
		if (createdTables.contains(type))
			return;
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table(type) + " (");
		List<Field> fields = columns(type);
		for (int i = 0; i < fields.size(); i++) {
			Field field = fields.get(i);
			sql.append(i == 0 ? "\"" : ", \"").append(field.getName()).append("\" ").append(sqlType(field.getType()));
			// Only an @Id annotation marks the key in this stub; xUtils also takes a field named
			// id or _id as the key when no field carries @Id.
			if (field.isAnnotationPresent(Id.class))
				sql.append(" PRIMARY KEY");
		}
		database.execSQL(sql.append(")").toString());
		createdTables.add(type);
	}

	private static String table(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		return "\"" + (table != null && table.name().length() > 0 ? table.name() : type.getName().replace('.', '_')) + "\"";
	}

	/** the stored fields: not static, not transient, of a type that has a column type */
	private static List<Field> columns(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isAnnotationPresent(Transient.class)
					|| sqlType(field.getType()) == null)
				continue;
			field.setAccessible(true);
			fields.add(field);
		}
		return fields;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class)
			return "TEXT";
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class)
			return "INTEGER";
		if (t == float.class || t == Float.class || t == double.class || t == Double.class)
			return "REAL";
		// Fields of any other type, such as Date or byte[], are left out of the table in this
		// stub, unlike xUtils, which has column converters for them.
		return null;
	}

	private static Object value(Field field, Object entity) throws DbException {
		try {
			Object v = field.get(entity);
			return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : v;
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	private static Object read(Cursor cursor, int index, Class<?> t) {
		if (t == String.class)
			return cursor.getString(index);
		if (t == int.class || t == Integer.class)
			return cursor.getInt(index);
		if (t == long.class || t == Long.class)
			return cursor.getLong(index);
		if (t == boolean.class || t == Boolean.class)
			return cursor.getInt(index) != 0;
		if (t == float.class || t == Float.class)
			return cursor.getFloat(index);
		return cursor.getDouble(index);
	}
}
