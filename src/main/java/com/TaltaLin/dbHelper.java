/*
 * Wraps an Android SQLite database for a question-practice app. Creating it builds two tables:
 * igrammars holds multiple-choice questions together with the user's choice, and itests is a
 * catalogue of test categories keyed by level, itype and itest, which is filled with 88 rows at
 * creation. The query, insert, delete, truncate and update methods each open the database through
 * getReadableDatabase or getWritableDatabase, so whichever runs first on a new database triggers
 * onCreate, and none of them closes it. Upgrades rebuild itests while carrying the igrammars rows
 * across.
 */
package com.TaltaLin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;
import java.util.Map;

/**
 * dbHelper<br>
 * 实用sqlite数据库操作辅助类<br>
 */
public class dbHelper extends SQLiteOpenHelper{
	/**
	 * Same name as the autoincrement key that both tables define, that select orders by, and that
	 * the id-based delete and update overloads match on.
	 */
	public final static String FIELD_ID = "_id";
	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes the next open of an existing
	 * database file run onUpgrade instead of onCreate.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * The version argument is ignored because the super call always passes DATABASE_VERSION. name
	 * picks the database file, and factory may be null to get the default cursors.
	 */
	public dbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String table = "igrammars";
		// Question table. Options go in a to d, and answer, explanation, stype and selected sit
		// beside them; level, itype and itest repeat the catalogue column names used by itests.
		String column = "(" +
				"_id integer primary key autoincrement,"+//自增id
				"id text," +
				"level text," +
				"itype text," +
				"itest text," +
				"question text," +
				"a text," +
				"b text," +
				"c text," +
				"d text," +
				"answer text," +
				"explanation text," + //解析
				"stype text," + //section type
				"selected text)"; //选择项
		String bankCreateSql = "Create table "+ table + column;//表创建语句
		// Plain CREATE TABLE without IF NOT EXISTS, so this throws if a table named igrammars
		// already exists when onCreate runs.
		db.execSQL(bankCreateSql);
		
		column = "(" +
				"_id integer primary key autoincrement,"+//自增id
				"id text," +
				"level text," +
				"itype text," +
				"itest text)";
		// Catalogue table whose id column is text and separate from _id. On a freshly created file
		// the seeded rows get _id 1 to 88, in the same order as their id strings.
		bankCreateSql = "Create table itests"+ column;//表创建语句
		db.execSQL(bankCreateSql);
		//初中 词汇
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('1','初中','词汇','不限')";
		// Each level and question type forms one group whose first row has itest '不限' (no
		// restriction) and whose other rows name a topic. The vocabulary groups (itype '词汇') take
		// ids 1 to 20, five per level, in the order 初中, 高中, CET-4, CET-6.
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('2','初中','词汇','动词及动词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('3','初中','词汇','名词及名词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('4','初中','词汇','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('5','初中','词汇','介词短语')";
		db.execSQL(bankCreateSql);
		
		//高中  词汇
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('6','高中','词汇','不限')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('7','高中','词汇','动词及动词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('8','高中','词汇','名词及名词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('9','高中','词汇','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('10','高中','词汇','介词短语')";
		db.execSQL(bankCreateSql);
		
		//四级 词汇
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('11','CET-4','词汇','不限')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('12','CET-4','词汇','动词及动词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('13','CET-4','词汇','名词及名词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('14','CET-4','词汇','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('15','CET-4','词汇','介词短语')";
		db.execSQL(bankCreateSql);
		
		//六级 词汇
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('16','CET-6','词汇','不限')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('17','CET-6','词汇','动词及动词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('18','CET-6','词汇','名词及名词短语')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('19','CET-6','词汇','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('20','CET-6','词汇','介词短语')";
		db.execSQL(bankCreateSql);
		
		//初中 语法
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('21','初中','语法','不限')";
		// Grammar groups (itype '语法') take ids 21 to 88, seventeen per level in the same level
		// order. The 初中 set ends with 宾语从句, 连词 and 介词, while the other three levels list 虚拟语气,
		// 名词性从句 and 情景交际 in those places.
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('22','初中','语法','冠词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('23','初中','语法','名词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('24','初中','语法','代词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('25','初中','语法','数词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('26','初中','语法','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('27','初中','语法','情态动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('28','初中','语法','动词时态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('29','初中','语法','动词语态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('30','初中','语法','非谓语动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('31','初中','语法','状语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('32','初中','语法','定语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('33','初中','语法','特殊句式')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('34','初中','语法','主谓一致')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('35','初中','语法','宾语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('36','初中','语法','连词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('37','初中','语法','介词')";
		db.execSQL(bankCreateSql);
		
		//高中 语法
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('38','高中','语法','不限')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('39','高中','语法','冠词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('40','高中','语法','名词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('41','高中','语法','代词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('42','高中','语法','数词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('43','高中','语法','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('44','高中','语法','情态动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('45','高中','语法','动词时态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('46','高中','语法','动词语态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('47','高中','语法','非谓语动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('48','高中','语法','状语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('49','高中','语法','定语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('50','高中','语法','特殊句式')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('51','高中','语法','主谓一致')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('52','高中','语法','虚拟语气')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('53','高中','语法','名词性从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('54','高中','语法','情景交际')";
		db.execSQL(bankCreateSql);
		
		//四级 语法
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('55','CET-4','语法','不限')";
		// The CET-4 grammar group starts at id 55, which is 20 vocabulary rows plus 17 + 17
		// earlier grammar rows, plus 1.
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('56','CET-4','语法','冠词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('57','CET-4','语法','名词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('58','CET-4','语法','代词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('59','CET-4','语法','数词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('60','CET-4','语法','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('61','CET-4','语法','情态动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('62','CET-4','语法','动词时态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('63','CET-4','语法','动词语态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('64','CET-4','语法','非谓语动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('65','CET-4','语法','状语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('66','CET-4','语法','定语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('67','CET-4','语法','特殊句式')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('68','CET-4','语法','主谓一致')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('69','CET-4','语法','虚拟语气')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('70','CET-4','语法','名词性从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('71','CET-4','语法','情景交际')";
		db.execSQL(bankCreateSql);
		
		//六级 语法
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('72','CET-6','语法','不限')";
		// The last group ends at id 88, which equals the total row count: 20 + 4 × 17.
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('73','CET-6','语法','冠词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('74','CET-6','语法','名词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('75','CET-6','语法','代词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('76','CET-6','语法','数词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('77','CET-6','语法','形容词和副词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('78','CET-6','语法','情态动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('79','CET-6','语法','动词时态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('80','CET-6','语法','动词语态')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('81','CET-6','语法','非谓语动词')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('82','CET-6','语法','状语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('83','CET-6','语法','定语从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('84','CET-6','语法','特殊句式')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('85','CET-6','语法','主谓一致')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('86','CET-6','语法','虚拟语气')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('87','CET-6','语法','名词性从句')";
		db.execSQL(bankCreateSql);
		bankCreateSql = "insert into itests(id ,level ,itype,itest) values ('88','CET-6','语法','情景交际')";
		db.execSQL(bankCreateSql);
		
	}

	/**
	 * Runs for any version increase and never looks at oldVersion or newVersion. The steps must
	 * keep this order: drop itests, move igrammars aside, let onCreate build both tables, copy the
	 * old rows back, then remove the moved table.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The tests list is made again; the questions, error set and favourites are kept.
		db.execSQL("drop table if exists itests");
		// Without this rename, onCreate's CREATE TABLE igrammars would fail on the table that
		// still exists.
		db.execSQL("alter table igrammars rename to igrammars_old");
		// Besides the empty igrammars, this recreates itests and reinserts all 88 catalogue rows.
		onCreate(db);
		// SELECT * copies by column position, so this works only while the old and new igrammars
		// have the same column count and order. The _id values are copied as well, so existing
		// keys keep their numbers.
		db.execSQL("insert into igrammars select * from igrammars_old");
		db.execSQL("drop table igrammars_old");
	}

	/**
	 * 查询
	 * @param table
	 * @param condition 如：_id = 34 or id = 35 或 (空)
	 * @return 查询结果游标
	 */
	public Cursor select(String table, String condition) {
		// condition is used verbatim as the WHERE text with no bound arguments, so any values must
		// already be written into it. A null or empty condition returns every row.
		SQLiteDatabase db = getReadableDatabase();
		// A null column list selects all columns, and rows come back sorted by _id ascending.
		Cursor cursor = db.query(table, null,//什么都不给就查全部了  
                condition, null, null,//selection, selectionArgs, groupBy,  
                null, " _id asc");//having,orderBy   
		// The cursor is still open when returned; the caller reads it and must close it.
		return cursor;
	}
	
	/**
	 * 查询
	 * @param sql 
	 * @return 查询结果游标
	 */
	public Cursor rawselect(String sql) {
		SQLiteDatabase db = getReadableDatabase();
		// sql runs exactly as given with no bound arguments, so it can be any SELECT, including
		// ones across both tables.
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	/**
	 * 按对应表插入数据
	 * @param table
	 * @param map map中指定的key必须与数据库表中对应字段名一样
	 * @return 插入记录id
	 */
	public long insert(String table, Map<String,String> map) {
		long row = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		// A null or empty map leaves cv empty. Each value is put as a string, so every key must
		// match a column name of table.
		if(map != null && !map.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				cv.put(entry.getKey(), entry.getValue());
			}
		}
		// SQLiteDatabase.insert returns the new row's rowid, which is the _id here, or -1 if the
		// insert fails; either result replaces the initial 0.
		row = db.insert(table, null, cv);
		return row;
	}
	
	/**
	 * 删除
	 * @param where
	 * @param table
	 */
	public void delete(int where, String table) {
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "_id=?";
		// The id is bound as text, and SQLite converts it for comparison with the integer _id. So
		// delete(5, "igrammars") removes the row whose _id is 5, and removes nothing if no row
		// matches.
		String[] whereArgs = {Integer.toString(where)};
		db.delete(table, whereClause, whereArgs);
	}
	
	/**
	 * 删除
	 * @param table
	 * @param whereClause where
	 */
	public void delete(String table, String whereClause) {
		SQLiteDatabase db = getWritableDatabase();
		// whereClause is used verbatim with no bound arguments. A null clause deletes every row,
		// the same as truncate.
		db.delete(table, whereClause, null);
	}
	/**
	 * 清空表
	 * @param table
	 */
	public void truncate(String table) {
		SQLiteDatabase db = getWritableDatabase();
		// A null where clause removes all rows but keeps the table. For these AUTOINCREMENT tables
		// the sqlite_sequence counter is not reset, so new rows continue numbering after the
		// highest _id ever used.
		db.delete(table, null, null);
	}
	/**
	 * 更新
	 * @param where
	 * @param table
	 */
	public void update(int where, String table, Map<String,String> map) {
		// Changes only the row whose _id equals where, and only the columns named as keys in map;
		// all other columns keep their values.
		SQLiteDatabase db = getWritableDatabase();
		String whereClause = "_id=?";
		String[] whereArgs = {Integer.toString(where)};

		ContentValues cv = new ContentValues();
		// If map is null or empty, cv stays empty and SQLiteDatabase.update throws
		// IllegalArgumentException instead of doing nothing.
		if(map != null && !map.isEmpty()) {
			Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
			while(it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				cv.put(entry.getKey(), entry.getValue());
			}
		}

		// The count of changed rows that update returns is dropped here, so a call that matches no
		// row looks the same as one that does.
		db.update(table, cv, whereClause, whereArgs);
	}
}
