/*
 * Keeps one SQLite connection for the whole app. getInstance builds the singleton, takes the file
 * path from StoragePaths and opens a writable database once. After that, execSql and query run raw
 * SQL on it. The inner helper creates the single configuration table when the file is first made
 * at schema version 1.
 */
package com.brivilin.magnifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseManager {


	@SuppressLint("StaticFieldLeak")
	private static DatabaseManager instance = null;
	
	private DbHelper dbHelper = null;
	private SQLiteDatabase database = null;

	private Context context = null;
	private String dbPath = null;

	private DatabaseManager(Context context){ // Singleton
		
		this.context = context;
		log("DbSqlLiteInfo()::context=" + this.context);
		if(this.context != null)
		{
			dbPath = StoragePaths.getInstance(context).getDbPath();
			log("DB_PATH=" + dbPath);
		}
	}
	
	/**
	 * The context from the first call is kept for the life of the process, and later calls ignore
	 * their argument.
	 */
	static synchronized DatabaseManager getInstance(Context context) {
		if(instance == null)
		{
			instance = new DatabaseManager(context);
			instance.open();
		}
		return instance;
	}
	
	/**
	 * Logs the SQL and returns false instead of throwing when the statement fails.
	 */
	boolean execSql(String query) {
		
		try{
			database.execSQL(query);
			return true;
		}catch(Exception e){
			
			log("execSQL::" + query);
			Log.e("DbSqlLiteInfo", "Exception in executeQuery", e);
			return false;
		}
	}
	
	/**
	 * The null check makes repeated calls reuse one connection, and dbPath is only set when the
	 * constructor got a non-null context.
	 */
	void open(){

		if(database == null)
		{
			log("open():: File = " + dbPath);
			dbHelper = new DbHelper(context);
			database = dbHelper.getWritableDatabase();
		}
	}
	
	/**
	 * Returns null when rawQuery throws, so callers must check for null and close any cursor they
	 * get.
	 */
	Cursor query(String sql){
		
		Cursor c = null;

		try{
			c = database.rawQuery(sql, null);
		}catch(Exception e){
			
			log("rawQuery():: Exception, sql=" + sql);
			Log.e("DbSqlLiteInfo", "Exception in executeQuery", e);
		}
		return c;
	}

	private class DbHelper extends SQLiteOpenHelper {

		DbHelper(Context mainContext) {
			// Passing the absolute dbPath as the name opens that exact file.
			super(mainContext, dbPath, null, 1);
		}
		
		/**
		 * 
		 *  테이블을 만든다.
		 *  	기존에 그 이름으로 존재하는 테이블이 있다면, 
		 *  	테이블을 삭제한 후 다시 만든다.
		 *  
		 *  	예)  tblName = "mytable"
		 *  		 tblInfo = " ( _id integer  not null primary key autoincrement) "
		 *  
		 * @param db SQLite DB
		 * @param tblName	테이블 이름
		 * @param tblInfo	테이블을 만들기 위한 칼럼 리스트
		 * @return 1 : 성공, 0 : 실패
		 */
		int createTable(SQLiteDatabase db, String tblName, String tblInfo){
			
			int result = 1;
			
			// Dropping first means a call on an existing table rebuilds it empty; the name and
			// column list are joined with no space added.
			final String DROP_SQL = "drop table if exists " + tblName;
			
			try{
				db.execSQL(DROP_SQL);
			}catch(Exception e){
				
				log("DROP_SQL = " + DROP_SQL);
				Log.e("DbSqlLiteInfo", "Exception in DROP_SQL", e);
				return 0;
			}
			
			final String CREATE_SQL = "create table " + tblName + tblInfo;

			try{
				db.execSQL(CREATE_SQL);
			}catch(Exception e){
				
				log("CREATE_SQL = " + CREATE_SQL);
				Log.e("DbSqlLiteInfo", "Exception in sql", e);
				return 0;
			}
			
			log("CREATE Table [" + tblName + "] OK.");
			
			return result;
		}

		@Override
		public void onCreate(SQLiteDatabase dbHandler) {
			
			log("onCreate():: Start... ");

			// ===== Tables ===================================================
			// ----- System Configuration Table
			if(createTable(dbHandler,  "TBL_SYS_CONF",
							"  ( _id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, "
							+ " KEY \t TEXT       DEFAULT \t'', "
							+ "  iVALUE \t INTEGER    DEFAULT \t-1, "
							+ "  tVALUE \t TEXT       DEFAULT \tnull "
							+ " )") != 1)
				return;
			 				
			log("onCreate():: Complete... ");
		}

		@Override
		public void onOpen(SQLiteDatabase db) {

			log("onOpen:: Path = " + dbPath);
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase dbHandler, int oldVersion, int newVersion) {
			
			log("onUpgrade:: version " + oldVersion + " to " + newVersion + ".");
		}

	}

	private void log(String string) {
		Log.d("DbSqlLiteInfo", string);
	}
	
}
