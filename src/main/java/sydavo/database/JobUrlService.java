/*
 * Keeps one URL in the JobUrl table as the row whose id is "1": insert creates it, update rewrites
 * it, and find reads it back or returns null.
 */
package sydavo.database;

import android.content.Context;
import android.database.Cursor;

public class JobUrlService extends DatabaseService {

	public JobUrlService(Context context) {
		super(context);
	}
	
	public void insert(String url) {
		writer.execSQL("insert into JobUrl (id, url) values (?, ?)", 
				new Object[]{"1", url});
	}
	
	/**
	 * Changes nothing if insert has not run first.
	 */
	public void update(String url) {
		writer.execSQL("update JobUrl set url=? where id=?",
				new Object[]{url,
				"1"
		});
	}
	
	public String find() {
		Cursor cursor = reader.rawQuery("select * from JobUrl where id=?",
				new String[]{"1"});
		while (cursor.moveToNext()) {
			String url = cursor.getString(1);
			cursor.close();
			return url;
		}
		cursor.close();
		return null;
	}

}
