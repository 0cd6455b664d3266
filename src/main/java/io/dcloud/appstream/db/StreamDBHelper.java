/*
 * SQLite helper for download progress. Version 1 creates one table holding url, complete_size and
 * length. onUpgrade is empty, so raising DB_VERSION leaves the existing table unchanged.
 */
package io.dcloud.appstream.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 下载进度数据库：表 streamDBHelper，每个下载地址一行
 */
public class StreamDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "stream_download.db";
	private static final int DB_VERSION = 1;

	public StreamDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table streamDBHelper (url text, complete_size integer, length integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
