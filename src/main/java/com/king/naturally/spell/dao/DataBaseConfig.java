/*
 * Builds one xUtils DbUtils for the "NaturallySpell" database at version 1, with transactions and
 * debug logging on. It hands that handle out through a lazily created static instance. The upgrade
 * listener only logs the old and new version numbers.
 */
package com.king.naturally.spell.dao;

import android.content.Context;
import android.util.Log;

import com.lidroid.xutils.DbUtils;

public class DataBaseConfig {

	public static DbUtils db;
	private DbUtils.DaoConfig dc;

	private final static String TAG = "DataBaseConfig";

	public static DataBaseConfig dataBaseConfig = null;

	public static DataBaseConfig getDataBaseConfig(Context context) {
		if (dataBaseConfig == null) {
			dataBaseConfig = new DataBaseConfig(context);
		}
		return dataBaseConfig;
	}

	public DataBaseConfig(Context context) {
		dc = new DbUtils.DaoConfig(context);
		dc.setDbName("NaturallySpell");
		dc.setDbVersion(1);
		dc.setDbUpgradeListener(new DbUpgradeListener());
		// db is static, so each construction replaces the handle that getdb returns.
		db = DbUtils.create(dc);
		db.configAllowTransaction(true);
		db.configDebug(true);

	}

	public DbUtils getdb() {
		return db;
	}

	public class DbUpgradeListener implements DbUtils.DbUpgradeListener {

		@Override
		public void onUpgrade(DbUtils mdb, int oldVersion, int newVersion) {
			Log.e(TAG, "oldVersion=" + oldVersion + "=====newVersion="
					+ newVersion);
		}

	}

}
