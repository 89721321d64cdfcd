/*
 * Supplies a fixed domain string and a domain check that returns true for any context.
 */
package app.selvitia;

import android.content.Context;

public class DomainConfig extends Config {
	 public static Boolean checkDomain(Context context) {
		 
		 getDomain().contains("a");
		
		 return true;
		 
	 }
	
	 public static String getDomain() { 
		 return "messenger.example";
	 }

	 protected DomainConfig() {
		 super(null);
	 }
}
