/*
 * Draws random codes from one shared SecureRandom: 130 random bits written in base 32, at most 26
 * characters of 0-9 and a-v.
 */
package bamboo.core.util;

import java.math.BigInteger;
import java.security.SecureRandom;

public class Security {

    private static final SecureRandom random = new SecureRandom();

    /** A fresh random code of letters and digits, safe in a URL and as a key. */
    public static String generateCode() {
        return new BigInteger(130, random).toString(32);
    }
}
