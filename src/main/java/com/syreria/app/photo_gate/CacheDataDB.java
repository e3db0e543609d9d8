/*
 * Keeps an SQLite table that maps a cache key to a stored file name and a registration time in
 * milliseconds, reached through one shared instance from getInstance. Every query goes through
 * getDB, which holds one writable handle until close runs. The constructor creates the table
 * itself rather than relying only on the framework. insert, update and delete address rows by key,
 * and existsFile finds keys whose file name is set. existsOldest and deleteOldest let a caller
 * evict the entry with the smallest registration time.
 */
package com.syreria.app.photo_gate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

public class CacheDataDB extends SQLiteOpenHelper {

	/**
	 * The copy-history helper uses the same file name, so both tables live in one database file at
	 * version 1.
	 */
	private static final String DB_NAME = "photogate.db";
	private static final int DB_VERSION = 1;
	private static final String DB_TBL_NAME = "CacheData";

	private SQLiteDatabase m_DB;

	public interface CacheColumn {
		public static final String KEY = "key";
		public static final String NAME = "name";
		public static final String REGIST_DATE = "registDate";
	}

	//インスタンス
	public volatile static CacheDataDB m_Instance;

	/**
	 * コンストラクタ。<br>
	 * データベースを開き、テーブルが存在しなければ作成する。
	 */
	private CacheDataDB(Context context) {
		//データベースのファイル名で、テーブルではない。
		super(context, DB_NAME, null, DB_VERSION);

		// SQLiteOpenHelper calls onCreate only when the file is first made, so if the other helper
		// on the shared file created it first, this table would never exist; calling onCreate here
		// with CREATE TABLE IF NOT EXISTS covers either order and does nothing when the table is
		// already there.
		SQLiteDatabase db = getDB();
		//これでテーブルが存在しなければ、作る。
		onCreate(db);
	}

	/**
	 * インスタンスを取得
	 */
	public static CacheDataDB getInstance(Context context) {
		//存在しなければ、作る
		if (m_Instance == null) {
			m_Instance = new CacheDataDB(context);
		}

		return m_Instance;
	}

	/** データベースを保持する */
	private synchronized SQLiteDatabase getDB() {
		// Opened once and reused by every query until close() closes this same handle.
		if (m_DB == null) {
			m_DB = getWritableDatabase();
		}
		return m_DB;
	}

	/**
	 * データベースをクローズする
	 */
	@Override
	public void close() {
		if (m_DB != null) {
			m_DB.close();
			// A later query opens the database again.
			m_DB = null;
		}

		super.close();
	}

	//-------------------------
	//	データベースの作成
	//-------------------------
	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuffer create_table_query = new StringBuffer();
		create_table_query.append("CREATE TABLE IF NOT EXISTS "	+ DB_TBL_NAME + " (");

		create_table_query.append(CacheColumn.KEY	+ " VARCHAR(100),");
		create_table_query.append(CacheColumn.NAME	+ " VARCHAR(100),");
		create_table_query.append(CacheColumn.REGIST_DATE	+ " INTEGER)");
		db.execSQL(create_table_query.toString());
	}



	//-------------------------
	//	データベースのアップデート
	//-------------------------
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * このプロセスに対応するDBインスタンスを消滅させる
	 */
	@Override
	protected void finalize() throws Throwable {
		//データベースが存在すれば、close()
		if (m_DB != null) {
			m_DB.close();
		}
		close();

		super.finalize();
	}

	/**
	 * データ追加
	 * @param key キー
	 * @param name ファイル名
	 */
	public long insert(String key, String name) {

		ContentValues values = new ContentValues();

		//ポイントは、挿入する列の名前を指定
		values.put(CacheColumn.KEY, key);
		values.put(CacheColumn.NAME, name);
		values.put(CacheColumn.REGIST_DATE, new Date().getTime());
		// registDate is the current time in milliseconds, and insertOrThrow raises SQLException on
		// failure instead of returning -1. Nothing makes key unique, so callers check exists first
		// to avoid duplicate rows.
		return getDB().insertOrThrow(DB_TBL_NAME, null, values);
	}
	/**
	 * データ更新
	 */
	public int update(String key, String name) {
		ContentValues values = new ContentValues();
		values.put(CacheColumn.NAME, name);
		values.put(CacheColumn.REGIST_DATE, new Date().getTime());

		//更新
		String filter = CacheColumn.KEY + " = ?";

		// Returns the number of rows changed, 0 when no row has this key; every matching row gets
		// the new name and a fresh timestamp, which also makes it the newest entry for eviction.
		return getDB().update(DB_TBL_NAME, values, filter,
				new String[] { key });
	}

	/** データ削除 */
	public int delete(String key) {
		String where = CacheColumn.KEY + " = ?";

		return getDB().delete(DB_TBL_NAME, where,
				new String[] { key });
	}

	/**
	 * データ存在チェック
	 * @param key キー
	 */
	public Cursor exists(String key){


		return getDB().query(DB_TBL_NAME, null, CacheColumn.KEY+"=?",new String[]{key}, null, null, null);
	}

	/**
	 * データ存在チェック（ファイル名が登録済みのもの）
	 * @param key キー
	 */
	public Cursor existsFile(String key){


		return getDB().query(DB_TBL_NAME, null,
				CacheColumn.KEY+"=? AND " + CacheColumn.NAME + " IS NOT NULL",
				new String[]{key}, null, null, null);
	}

	/** データ全削除 */
	public int deleteAll() {
		return getDB().delete(DB_TBL_NAME, null, null);
	}

	/** 最古のデータ存在チェック */
	public Cursor existsOldest(){

		// SELECT MIN(registDate) AS registDateOldest FROM CacheData
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT MIN(");
		sb.append(CacheColumn.REGIST_DATE);
		sb.append(") AS ");
		sb.append(REGIST_DATE_OLDEST);
		sb.append(" FROM ");
		sb.append(DB_TBL_NAME);
		Cursor c = getDB().rawQuery(sb.toString(), null);

		// 登録日時の最小値を設定
		String registDateOldest = null;
		try {
			if (c.moveToFirst()) {
				registDateOldest = c.getString(c.getColumnIndex(REGIST_DATE_OLDEST));
			}
		} finally {
			c.close();
		}

		// Matches by exact timestamp, so several rows stored in the same millisecond are all
		// returned; CacheImage.setImage reads only the first.
		return getDB().query(DB_TBL_NAME, null,
				CacheColumn.REGIST_DATE+"=?",
				new String[] {registDateOldest}, null, null, null);
	}

	/** 最古のデータ削除 */
	public int deleteOldest(String key) {
		String where = CacheColumn.KEY + " = ?";
		// Uses the same condition as delete, so every row with this key is removed; the returned
		// count tells the caller whether anything went.
		return getDB().delete(DB_TBL_NAME, where,
				new String[] { key });
	}

	/** 登録日時の最小値の列の別名 */
	private static final String REGIST_DATE_OLDEST = "registDateOldest";
}
