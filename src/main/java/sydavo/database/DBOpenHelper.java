/*
 * Creates and versions the local SQLite file used by the database services: a Users table keyed by
 * an autoincrementing _id, and a two-column JobUrl table. When the stored version is lower than
 * the version constant, both tables are dropped with all their rows and then rebuilt.
 */
package sydavo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

@SuppressWarnings("deprecation")
public class DBOpenHelper extends SQLiteOpenHelper {
	
	private final static String name = "sydavo.db";
	/**
	 * Raising this runs onUpgrade on devices that already have the file, which wipes both tables.
	 */
	private final static int version = 1;
	
	public DBOpenHelper(Context context) {
		super(context, name, null, version);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column order here fixes the cursor indexes read by UsersService.findByJob, from _id at 0
		// through token at 10.
		db.execSQL("CREATE TABLE IF NOT EXISTS Users (_id \t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
				"job \t\tvarchar(8) NOT NULL, " +
				"uID \t\tINTEGER NOT NULL, " +
				"uEmail\t\tvarchar(64) NOT NULL, " +
				"pin \t\tvarchar(4) NOT NULL, " +
				"firstName\t \tvarchar(32) NOT NULL, " +
				"lastName \t\tvarchar(32) NOT NULL, " +
				"company \tvarchar(64) DEFAULT '', " +
				"title \t\tvarchar(64) DEFAULT '', " +
				"phone \tvarchar(32) DEFAULT '', " +
				"token \tvarchar(255) DEFAULT '')");
		db.execSQL("CREATE TABLE IF NOT EXISTS JobUrl (id \t\tvarchar(1) NOT NULL, " +
				"url \t\tvarchar(50) NOT NULL" +
				") ");
		}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS Users");
		db.execSQL("DROP TABLE IF EXISTS JobUrl");
		onCreate(db);
	}

}
