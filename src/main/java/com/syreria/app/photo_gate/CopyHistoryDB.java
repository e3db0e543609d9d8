/*
 * Records keys of copied images with a registration time in a table of the shared database file,
 * reached through one instance from getInstance. Every query goes through getDB's single writable
 * handle, which is kept until close. insert first trims the table to the newest MAX_RECORD_NUM
 * rows by time and then adds the new row. exists checks for a key, and update can move a key's
 * time.
 */
package com.syreria.app.photo_gate;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Date;

/**
 * <p>コピー済画像履歴DB</p>
 * <p>古い履歴は削除する。その条件が「レコード最大数（MAX_RECORD_NUM)」。</p>
 */
class CopyHistoryDB extends SQLiteOpenHelper {

    /** データーベース名 */
	private static final String DB_NAME = "photogate.db";

	/** データベースバージョン */
	private static final int DB_VERSION = 1;

    /** テーブル名 */
    private static final String DB_TBL_NAME = "CopyHistory";

    /** 履歴を残す最大件数（これを超えると古い履歴を削除） */
    private static final int MAX_RECORD_NUM = 30000;


	/** SQLiteDatabaseオブジェクト */
	private SQLiteDatabase m_DB;

	/** ＤＢに保存する項目 */
	public interface CacheColumn {
		/** コピーキャッシュキー */
		public static final String KEY = "key";
        /** 登録日時 */
        public static final String REGIST_DATE = "registDate";
    }

    /** インスタンス */
    public volatile static CopyHistoryDB m_Instance;

    /**
     * コンストラクタ。<br>
     * データベースを開き、テーブルが存在しなければ作成する。
     *
     * @param context context
     */
    private CopyHistoryDB(Context context) {
		//データベースのファイル名で、テーブルではない。
        super(context, DB_NAME, null, DB_VERSION);

        // onCreate is called directly because the file is shared with the cache table's helper.
        // SQLiteOpenHelper runs its own onCreate only for whichever helper creates the file first,
        // so this call makes sure this table exists too.
        SQLiteDatabase db = getDB();
        //これでテーブルが存在しなければ、作る。
        onCreate(db);
    }

    /**
     * インスタンスを取得
     *
     * @param context context
     *
     * @return CopyHistoryDB
     */
    public static CopyHistoryDB getInstance(Context context) {
        //存在しなければ、作る
        if (m_Instance == null) {
            m_Instance = new CopyHistoryDB(context);
        }

        return m_Instance;
    }

    /**
     * データベースを保持する
     *
     * @return データベース
     */
    private synchronized SQLiteDatabase getDB() {
        if (m_DB == null) {
            // Opened once and reused by every query until close() closes this same handle.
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
     *
     * @param key key
     *
     * @return 追加した行ID
     */
    public long insert(String key) {

        //登録日時の新しい順でMAX_RECORD_NUM件を超えた分を取得
        String strOrderCondition  = String.format("%s %s", CacheColumn.REGIST_DATE, "desc");
        // This is SQLite's LIMIT offset,count form: skip the newest 30000 rows and return up to
        // 30000 after them. Example: with 30005 rows, the 5 oldest are returned and removed,
        // leaving 30000 before the new row makes 30001.
        String strLimitCondition  = String.format("%d,%d", MAX_RECORD_NUM, MAX_RECORD_NUM);

        Cursor c = getDB().query(DB_TBL_NAME,
                new String[] {CacheColumn.KEY, CacheColumn.REGIST_DATE},
                null, null, null, null, strOrderCondition, strLimitCondition);

        // Each returned key is deleted along with every row that carries it, so newer rows sharing
        // that key go too.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getCount(); i++) {
                //DELETE
                delete(c.getString(0));
                //now move to the next record and perform the same
                c.moveToNext();
            }
        }
        c.close();

        //■テーブルに値を書き込む部分
        ContentValues values = new ContentValues();

        //ポイントは、挿入する列の名前を指定
        values.put(CacheColumn.KEY, key);
        values.put(CacheColumn.REGIST_DATE, new Date().getTime());

        // Nothing stops the same key being inserted twice, and insertOrThrow raises SQLException
        // on failure.
        return getDB().insertOrThrow(DB_TBL_NAME, null, values);
    }

    /**
     * データ更新
     *
     * @param key     key
     * @param regDate regDate
     * @return int
     */
    public int update(String key, Date regDate) {
        ContentValues values = new ContentValues();
        // Only the time changes; a later time puts the key among the newest, so it is the last to
        // be trimmed.
        values.put(CacheColumn.REGIST_DATE, regDate.getTime());

        //更新
        String filter = CacheColumn.KEY + " = ?";

        return getDB().update(DB_TBL_NAME, values, filter,
                new String[] { key });

    }

    /**
     * データ存在チェック
     *
     * @param key     key
     * @return Cursor
     */
    public Cursor exists(String key){
        // The caller must close the returned Cursor.
        return getDB().query(DB_TBL_NAME, null,
                CacheColumn.KEY + "=?", new String[]{key}, null, null, null);
    }

    /**
     * データ削除
     *
     * @param key key
     */
    private int delete(String key) {

		String where = CacheColumn.KEY + " = ?";

		return getDB().delete(DB_TBL_NAME, where,
				new String[] { key });
	}

	/**
	 * データ全削除
	 */
	public int deleteAll() {
		// Removes all rows but keeps the table, so later inserts still work.
		return getDB().delete(DB_TBL_NAME, null, null);
	}


}
