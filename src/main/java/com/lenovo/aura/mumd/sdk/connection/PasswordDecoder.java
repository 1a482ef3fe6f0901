/*
 * Decodes a password by shifting each character back through a fixed 62-character alphabet
 * (lowercase, then digits, then uppercase). The shift is the position of the matching character in
 * a second key string, which repeats as needed, and the result wraps modulo 62. Example: 'c'
 * (position 2) with key 'e' (position 4) gives 2 - 4 + 62 = 60, which is 'Y'.
 */
package com.lenovo.aura.mumd.sdk.connection;

import java.util.ArrayList;
import java.util.List;

public class PasswordDecoder {
	static List<Character> symbols = new ArrayList<Character>();
	static int MAX ;
	static {
		for (int i = 97, k = 122; i <= k; i ++){
			symbols.add((char)i);
		}
		for (int i = 48, k = 57; i <= k; i ++){
			symbols.add((char)i);
		}
		for (int i = 65, k = 90; i <= k; i ++){
			symbols.add((char)i);
		}
		MAX = symbols.size();
	}
	
	public static String decode(String pwdStr, String pwdStrSec){
		char[] pwd = pwdStr.toCharArray();
		char[] sec = pwdStrSec.toCharArray();
		int i = 0, j = 0;
		while (i < pwd.length) {
			//wrap around to the start of the second password
			if (j == sec.length){
				j = 0;
			}
			//Corresponding to get the password value in the table 
			int index_i = symbols.indexOf(pwd[i]);
			int index_j = symbols.indexOf(sec[j]);
			//calculate the decode password table position
			int index;
			if (index_i >= index_j) {
				index = index_i - index_j;
			} else {
				index = index_i - index_j + MAX;
			}
			pwd[i] = symbols.get(index);
			i ++;
			j ++;
		}
		//convert char array to new String
		return new String(pwd);
	}
}
