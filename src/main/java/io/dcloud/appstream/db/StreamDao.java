/*
 * Stores per-URL download progress (url, complete_size, length) in the streamDBHelper table
 * through one shared instance. Callers pair openDateBase with closeDatabase, and a counter keeps a
 * single writable connection open while any caller holds it. Each read and write first checks that
 * this connection is open. The db field is unset until openDateBase runs, so it must be called
 * first.
 */
package io.dcloud.appstream.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicInteger;

public class StreamDao {

	private final String TAG = "StreamDao";
	private StreamDBHelper mOpenHelper;
	private SQLiteDatabase db;
	public final static String STREAM_DB_SQL_INSTER = "insert into streamDBHelper ( ";

	private StreamDao(Context context) {
		if (mOpenHelper == null) {
			mOpenHelper = new StreamDBHelper(context);
		}
	}

	private static StreamDao mDao;

	public static synchronized StreamDao getInstance(Context context) {
		if (mDao == null) {
			// Only the context from the first call builds the helper; contexts passed in later
			// calls are ignored.
			mDao = new StreamDao(context);
		}
		return mDao;
	}

	/**
	 * Counts outstanding opens of the one shared db connection.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	public synchronized SQLiteDatabase openDateBase() {
		// Only the call that takes the count from 0 to 1 opens the database, and later calls reuse
		// db. For example, open, open, close leaves the count at 1 with db still open.
		if (mOpenCounter.incrementAndGet() == 1) {
			db = mOpenHelper.getWritableDatabase();
		}
		return db;
	}

	public synchronized void closeDatabase() {
		// The connection closes only when the count returns to 0.
		if (mOpenCounter.decrementAndGet() == 0) {
			db.close();
		}
	}

	/**
	 * 持久化数据到数据库
	 * 
	 * @return 持久化成功返回true，失败返回false
	 */
	public boolean insert(StreamDownloadModel bean) {
		// Stays true when db is closed and nothing is written; it becomes false only when the SQL
		// throws.
		boolean result = true;
		if (db.isOpen()) {
			StringBuilder insertSql = new StringBuilder();
			insertSql.append(STREAM_DB_SQL_INSTER);
			insertSql.append("url,complete_size,length) values (");
			insertSql.append("?");
			insertSql.append(",?");
			insertSql.append(",?");
			insertSql.append(")");
			try {
				// The values are bound to the placeholders rather than joined into the SQL text.
				db.execSQL(insertSql.toString(), new Object[] { bean.getUrl(), bean.getCompleteSize(), bean.getLength() });
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * 查询是否存在指定model
	 * @param url model标识url
	 */
	public StreamDownloadModel isExist(String url){
		StreamDownloadModel model = null;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.query(
						"streamDBHelper",
						new String[] { "url", "complete_size", "length" }, "url=?",
						new String[] { url }, null, null, null);
				// If several rows share the url, the last one read is returned; with no match,
				// model stays null.
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor.getColumnIndex("url"));
					int complete_size = cursor.getInt(cursor.getColumnIndex("complete_size"));
					int length = cursor.getInt(cursor.getColumnIndex("length"));
					model = new StreamDownloadModel(path, complete_size, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The cursor is closed after the try, so it is released even when reading throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}

	/**
	 * 通过URL查询出文件下载下载的详细信息
	 * 
	 * @return 返回查询出的model信息
	 */
	public StreamDownloadModel query(String url) {
		StreamDownloadModel model = null;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.query("streamDBHelper",
						new String[] {"url", "complete_size", "length"}, "url=?",
						new String[] { url }, null, null, null);
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor
							.getColumnIndex("url"));
					int complete_size = cursor.getInt(cursor
							.getColumnIndex("complete_size"));
					int length = cursor.getInt(cursor.getColumnIndex("length"));
					model = new StreamDownloadModel(path, complete_size, length);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return model;
	}

	/**
	 * 通过URL来更新当前下载的文件的长度
	 */
	public void update(String url, int completeSize) {
		if (db.isOpen()) {
			try {
				ContentValues values = new ContentValues();
				// Only complete_size changes; url and length keep their inserted values.
				values.put("complete_size", completeSize);
				db.update("streamDBHelper", values, " url = ? ",
						new String[] { url });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除本地的缓存记录
	 */
	public void delete(StreamDownloadModel bean) {
		if (db.isOpen()) {
			try {
				// Removes every row whose url matches the bean's url.
				db.delete("streamDBHelper", "url = ?",
						new String[] { bean.getUrl() });
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
