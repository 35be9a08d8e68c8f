/*
 * Opens the database file through DBOpenHelper for each instance and gives subclasses writer and
 * reader handles, which they use for all of their SQL.
 */
package sydavo.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseService {
	private DBOpenHelper dbOpenHelper;
	protected SQLiteDatabase writer;
	protected SQLiteDatabase reader;
	
	public DatabaseService(Context context) {
		dbOpenHelper = new DBOpenHelper(context);
		writer = dbOpenHelper.getWritableDatabase();
		reader = dbOpenHelper.getReadableDatabase();
	}
	
	public void closeDatabase() {
		writer.close();
	}
	
}
