/*
 * Plain value object that carries one URL string, set at construction.
 */
package sydavo.database;

public class JobUrl {
	public String url = null;
 
	public JobUrl(String url) {
		this.url = url;
	}


}
