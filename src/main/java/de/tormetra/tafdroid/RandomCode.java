package de.tormetra.tafdroid;

import java.security.SecureRandom;
import java.util.Random;

public class RandomCode {
	
	/**
	 * Generates a random code of digits with the fixed size
	 * 
	 * @param length i.e. 4 for "0123", 7 for "0123456" or 20 for "01234567891011121314"
	 * @return the code
	 */
	public static String generateRandomCode(int length) {
	    // SecureRandom makes the digits unpredictable. Each digit is 0 to 9 and leading zeros are
	    // kept. A length of 0 or less returns "".
	    Random rand = new SecureRandom();
	    StringBuffer txtOut = new StringBuffer();

	    for (int i = 0; i < length; i++) {
	        int randVal = rand.nextInt(10);
	        txtOut.append(randVal);
	    }
	    return txtOut.toString();
	}
	
}
