package sydavo.database;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for rows built from JSON; _id defaults to 0 until read from the database.
 */
public class DatabaseTable {
	public Integer _id=0;

	public DatabaseTable() {
	}
	
	public DatabaseTable (JSONObject jsonData) {
		// Set to true to log every key and its string value while parsing.
		boolean show_debug = false;
		if (show_debug) {
			try {
				Iterator<?> keys = jsonData.keys();
				while( keys.hasNext() ) {
					String key = (String)keys.next();
					Log.i(key, jsonData.getString(key));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	/**
	 * Returns null when the key is missing or not readable as a string, never throws.
	 */
	public String getJsonString(JSONObject jsonData, String key) {
		String value = null;
		try {
			value = jsonData.getString(key);
		} catch (JSONException e) {
			Log.i("getJsonString", "get "+key+" fail");
			// printing to LOG: value for key doesn't exist or not a string...
		}
		return value;
	}

	/**
	 * Reads the value as a string first, so both 5 and "5" give 5; a missing key or unparsable
	 * text such as "5.0" gives null.
	 */
	public Integer getJsonInteger(JSONObject jsonData, String key) {
		Integer value = null;
		try {
			value = Integer.parseInt(jsonData.getString(key));
		} catch (JSONException e) {
			Log.i("getJsonInteger", "get "+key+" fail");
			// printing to LOG: value for key doesn't exist or not a string...
		} catch (Exception e) {
			Log.i("parseInt", "get "+key+" fail");
			// printing to LOG: string value for key couldn't be converted to Integer...
		}
		return value;
	}

	/**
	 * Same rules as getJsonInteger: "2.5" or 2.5 give 2.5, anything unparsable gives null.
	 */
	public Float getJsonFloat(JSONObject jsonData, String key) {
		Float value = null;
		try {
			value = Float.parseFloat(jsonData.getString(key));
		} catch (JSONException e) {
			Log.i("getJsonInteger", "get "+key+" fail");
			// printing to LOG: value for key doesn't exist or not a string...
		} catch (Exception e) {
			Log.i("parseFloat", "get "+key+" fail");
			// printing to LOG: string value for key couldn't be converted to Float...
		}
		return value;
	}
}
