/*
 * Builds a random lowercase password from a SecureRandom pool of five digits and five letters,
 * mixed by 100 random swaps. length must be between 0 and 10; a larger value runs past the
 * ten-entry pool.
 */
package com.velretix.myprogram.voiceschedule.util;

import java.security.SecureRandom;

public class GeneratorPasswordUtil {

	public static String generatorPassword(int length) {
		SecureRandom random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		int[] chars = new int[10];
		
		for (int i = 0; i < 5; i++) {
			chars[i] = random.nextInt(10) + 48;
		}
		for (int i = 5; i < chars.length; i++) {
			chars[i] = random.nextInt(26) + 65;
		}
		
		for (int k = 0; k < 100; k++) {
			int i = random.nextInt(chars.length);
			int j = random.nextInt(chars.length);
			int t = chars[i];
			chars[i] = chars[j];
			chars[j] = t;
		}
		
		// The result is the first length pool entries, so length 10 always has five digits and
		// five letters.
		for (int i = 0; i < length; i++) {
			sb.append((char) chars[i]);
		}
		return sb.toString().toLowerCase();
	}
}
