/*
 * Reports whether a name contains two spaces in a row; a null name throws NullPointerException.
 */
package com.cytatix.rapidid.util;

public class NameUtil {
	
	static String twoSpaces = "  ";

	public static boolean isWithDoubleSpace(String name) {
			
		if(name.indexOf(twoSpaces) >= 0) {
			return true;
		}
		
		return false;
	}

}
