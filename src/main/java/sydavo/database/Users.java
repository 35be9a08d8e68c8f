/*
 * Row model for the Users table, built from stored column values, from a job key alone, or from a
 * JSON object read through DatabaseTable's getters, which return null on failure.
 */
package sydavo.database;

import org.json.JSONObject;

public class Users extends DatabaseTable {
	public String job = "";
	public Integer uID = 0;
	public String uEmail = "";
	public String pin = "";
	public String firstName = "";
	public String lastName = "";
	public String company ="";
	public String title="";
	public String phone = "";
	public String token = "";
 
	public Users(int _id, String job, int uID, String uEmail, String pin, String firstName,
						  String lastName, String company, String title, String phone, String token) {
		this._id = _id;
		this.job = job;
		this.uID = uID;
		this.uEmail = uEmail;
		this.pin = pin;
		this.firstName = firstName;
		this.lastName = lastName;
		this.company = company;
		this.title = title;
		this.phone = phone;
		this.token = token;
	}
	
	/**
	 * Every other field keeps its default: uID 0 and empty strings.
	 */
	public Users(String job) {
		this.job = job;
	}
	
	/**
	 * A key missing from jsonData leaves its field null instead of the empty default, and token is
	 * not read at all, so it stays empty.
	 */
	public Users(String job, JSONObject jsonData) {
		super(jsonData);

		this.job = job;
		uID = getJsonInteger(jsonData, "uID");
		uEmail = getJsonString(jsonData, "uEmail");
		pin = getJsonString(jsonData, "pin");
		firstName = getJsonString(jsonData, "firstName");
		lastName = getJsonString(jsonData, "lastName");
		company = getJsonString(jsonData, "company");
		title = getJsonString(jsonData, "title");
		phone = getJsonString(jsonData, "phone");
	}

}
