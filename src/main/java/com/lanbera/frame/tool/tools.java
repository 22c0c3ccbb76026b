/*
 * String checks for emptiness and a loose decimal-number test.
 */
package com.lanbera.frame.tool;

public class tools {

	public static boolean String_is_null(String s){
		if (s==null || s.equals("")) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Checks only where dots fall: no leading or trailing dot and at most one dot. So "1.5" and
	 * "15" pass, while ".5", "5." and "1..5" fail. No other characters are examined, so letters
	 * pass too.
	 */
	public static boolean String_is_float(String s){
		// 等于空则false
		if (s==null || s.equals("")) {
			return false;
		}
		
		// 首字为点号 false
		String startsubs=s.substring(0, 1);
		if (startsubs.equals(".")) {
			return false;
		}
		
		// 尾字为点号 false
		String lastsubs=s.substring(s.length()-1, s.length());
		if (lastsubs.equals(".")) {
			return false;
		}
		
		// 中间存在两个点号 false
		int count=0;
		for(int i=0;i<s.length();){
			if(s.substring(i,i+1).equals(".")){
				count++;
			}
			
			i=i+1;
		}
		if(count==0){
			return true;
		}else if (count==1) {
			return true;
		}else{
			return false;
		}
	}
}
