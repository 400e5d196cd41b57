/*
 * Persists TaskRecords in one SQLite table whose primary key is the pair (url, file_path). Callers
 * pass a whole record: add inserts or overwrites, update rewrites every column of the matching
 * row, and remove deletes it, all locating the row by that pair. loadAll reads every row back by
 * column position, so the create statement's column order and the indexes in loadAll must stay in
 * step.
 */
package com.ralrorix.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps one TaskRecord per url and file path in a database, so tasks survive a restart.
 */
public class TaskStore extends SQLiteOpenHelper {
	private static final String TABLE = "tasks";
	private static final String WHERE = "url=? and file_path=?";

	public TaskStore(Context context) {
		super(context, "ralrorix_download", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The composite key allows one row per url and target path; add relies on it to replace a
		// stored task rather than duplicate it.
		db.execSQL("create table " + TABLE + "(url text, file_path text, state integer, total_size integer,"
				+ " downloaded_size integer, file_name text, title text, mode integer, etag text,"
				+ " primary key(url, file_path))");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<TaskRecord> loadAll() {
		List<TaskRecord> records = new ArrayList<TaskRecord>();
		// Null columns means all of them, in table order, which is why the getters below use fixed
		// indexes 0 to 8.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, null);
		while (c.moveToNext()) {
			TaskRecord record = new TaskRecord();
			record.url = c.getString(0);
			record.filePath = c.getString(1);
			record.state = c.getInt(2);
			record.totalSize = c.getInt(3);
			record.downloadedSize = c.getInt(4);
			record.fileName = c.getString(5);
			record.title = c.getString(6);
			record.mode = c.getInt(7);
			record.eTag = c.getString(8);
			records.add(record);
		}
		c.close();
		return records;
	}

	public void add(TaskRecord record) {
		// With CONFLICT_REPLACE, adding a record whose url and path are already stored overwrites
		// that row instead of failing.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values(record), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void remove(TaskRecord record) {
		getWritableDatabase().delete(TABLE, WHERE, new String[] { record.url, record.filePath });
	}

	public void update(TaskRecord record) {
		// Changes nothing when no row has this url and path; only add creates rows.
		getWritableDatabase().update(TABLE, values(record), WHERE, new String[] { record.url, record.filePath });
	}

	/**
	 * Column names must match those in onCreate; every field is written, including the two key
	 * columns.
	 */
	private ContentValues values(TaskRecord record) {
		ContentValues cv = new ContentValues();
		cv.put("url", record.url);
		cv.put("file_path", record.filePath);
		cv.put("state", record.state);
		cv.put("total_size", record.totalSize);
		cv.put("downloaded_size", record.downloadedSize);
		cv.put("file_name", record.fileName);
		cv.put("title", record.title);
		cv.put("mode", record.mode);
		cv.put("etag", record.eTag);
		return cv;
	}
}
