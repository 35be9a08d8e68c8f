/*
 * Reads and writes Users rows. The job string is the key for find and update, and uID is the key
 * for delete; all values are bound as SQL parameters.
 */
package sydavo.database;

import android.content.Context;
import android.database.Cursor;

public class UsersService extends DatabaseService {

	public UsersService(Context context) {
		super(context);
	}
	
	/**
	 * Token is left out, so a new row takes the column default '' until updateTokenByJob sets it.
	 */
	public void insert(Users users) {
		writer.execSQL("insert into Users (" +
				"job, uID, uEmail, pin, firstName, " +
				"lastName, company, title, phone" +
				") values (?, ?, ?, ?, ?, ?, ?, ?, ?)", 
				new Object[]{users.job, users.uID, users.uEmail, users.pin, users.firstName,
				users.lastName, users.company, users.title, users.phone
		});
	}

	
	/**
	 * Rewrites every row whose job matches; _id and token are left untouched.
	 */
	public void updateByJob(Users users) {
		writer.execSQL("update Users set " +
				"uID=?, uEmail=?, pin=?, firstName=?, lastName=?, " +
				"company=?, title=?, phone=? where job=?",
				new Object[]{users.uID, users.uEmail, users.pin, users.firstName, users.lastName,
				users.company, users.title, users.phone,
				users.job
		});
	}
	
	public void updateTokenByJob(String job, String token) {
		writer.execSQL("update Users set token=? where job=?",
				new Object[]{token,
				job
		});
	}

	public Users findByJob(String mjob) {
		Cursor cursor = reader.rawQuery("select * from Users where job=?",
				new String[]{String.valueOf(mjob)});
		// Only the first matching row becomes a Users object; the cursor is closed on both paths,
		// and null is returned when nothing matches.
		while (cursor.moveToNext()) {
			Integer _id = cursor.getInt(0);
			String job = cursor.getString(1);
			Integer uID = cursor.getInt(2);
			String uEmail = cursor.getString(3);
			String pin = cursor.getString(4);
			String firstName = cursor.getString(5);
			String lastName = cursor.getString(6);
			String company = cursor.getString(7);
			String title = cursor.getString(8);
			String phone = cursor.getString(9);
			String token = cursor.getString(10);
			
			Users users = new Users(_id, job, uID, uEmail, pin, firstName, lastName, company, title, phone, token);
			cursor.close();
			return users;
		}
		cursor.close();
		return null;
	}

	public void delete(Integer... uIDs) {
		if(uIDs.length > 0) {
			StringBuffer sb = new StringBuffer();
            for (Integer id : uIDs) {
                sb.append("?").append(",");
            }
            
            // This drops the trailing comma: delete(3, 7) builds "?,?", so the query becomes uID
            // in (?,?) bound to 3 and 7. A call with no ids skips the query.
            sb.deleteCharAt(sb.length()-1);
            
            writer.execSQL("delete from Users where uID in (" + sb + ")", uIDs);
		}
	}


}
