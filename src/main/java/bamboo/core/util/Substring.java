/*
 * Finds and replaces a fixed pattern with the Boyer-Moore bad-character rule: the constructor
 * builds a skip table once, indexIn scans a text with it, and replace calls indexIn repeatedly on
 * the remaining text. main times replace against an equivalent regex replaceAll.
 */
package bamboo.core.util;

import java.util.regex.Pattern;

public class Substring {
	private final String pattern;
	private final int[] right;
	private final int radix; // extended ASCII alphabet size
	
	public Substring(String pattern) {
        radix = 256;
        this.pattern = pattern;
		 // position of rightmost occurrence of c in the pattern
        right = new int[radix];
        // Characters absent from the pattern keep -1, so a mismatch on them shifts the pattern
        // past that position; characters at or above 256 share slot 0 here and in indexIn.
        for (int c = 0; c < radix; c++)
            right[c] = -1;
        for (int j = 0; j < pattern.length(); j++)
            right[pattern.charAt(j) < radix ? pattern.charAt(j) : 0] = j;
	}
	
	// return offset of first match or -1 if no match
	public int indexIn(String text) {
        final int m = pattern.length();
        final int n = text.length();
        int skip;
        // Pattern "{0}" in "ab{0}": at i=0 the '}' meets '{', right['{'] is 0, so skip = 2 - 0 = 2
        // and the match is found at i=2. An empty pattern matches at 0.
        for (int i = 0; i <= n-m; i += skip) {
            skip = 0;
            for (int j = m-1; j >= 0; j--) {
                if (pattern.charAt(j) != text.charAt(i+j)) {
                    int c = text.charAt(i+j);
                    if ((c < 0) || (c > 255))
                        c = 0;
                    skip = Math.max(1, j - right[c]);
                    break;
                }
            }
            if (skip == 0) return i;    // found
        }
        return -1;                      // not found
	}
	
	public String replace(String text, String replacement) {
        final int patternLength = pattern.length();
		StringBuilder result = null;
		while (true) {
			int pos = indexIn(text);
			if (pos < 0) {
				// nichts gefunden, übernehmen
				return result != null ? result.append(text).toString() : text;
			}
			
			// pattern gefunden
			String before = text.substring(0,pos);
			if (result == null) {
				result = new StringBuilder(before);
			} else {
				result.append(before);
			}
			result.append(replacement);
			
			// Scanning resumes after the match, so matches never overlap and inserted text is
			// never rescanned; with no match at all the original text object is returned.
			text = text.substring(pos+patternLength);
			
		}
	}
	
	public static void main(String[] args) {
		String substring = "{0}";
		String text =      "{0}ers fritz {0}t frische {0}e";
		String replacement = "fisch";
		Substring bm = new Substring(substring);
		int tries = 10000000;
		long start = System.currentTimeMillis();
		for (int i=0; i<tries; i++) {
			bm.replace(text, replacement);
		}
		long stop = System.currentTimeMillis();
		System.out.println("boyer-moore: " + (stop-start) + " mses");
		
		Pattern regex = Pattern.compile("\\{0\\}");
		start = System.currentTimeMillis();
		for (int i=0; i<tries; i++) {
			regex.matcher(text).replaceAll(replacement);
		}
		stop = System.currentTimeMillis();
		System.out.println("java regex: " + (stop-start) + " mses");
	}
}
