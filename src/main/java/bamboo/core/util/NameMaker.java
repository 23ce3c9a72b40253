/*
 * Turns free-form names into lowercase ASCII slugs, then appends numeric suffixes until a
 * caller-supplied existence check passes, giving names unique within whatever store NameTester
 * consults.
 */
package bamboo.core.util;

import com.google.inject.Singleton;

@Singleton
public class NameMaker {
	
	/**
	 * Called once per candidate; makeUnique stops at the first name for which it returns false.
	 */
	public static interface NameTester {
		boolean existsName(String name);
	}
	
	public String makeUnique(String name, NameTester nameTester, String separator) {
        String uniqueName = name;
        // Suffixes start at 2: if "foo" exists and "foo_2" does not, the result is "foo_2"; once
        // "foo_1000" is also taken the method throws instead of looping on.
        int tryNum = 1;
        while (nameTester.existsName(uniqueName)) {
        	tryNum++;
        	if (tryNum > 1000) {
        		throw new InternalException("endless loop in name creation");
        	}
        	uniqueName = name+separator+tryNum;
        }
        return uniqueName;
	}
	
	public String seoOptimize(String name) {
		String n = name.trim();
		
		StringBuilder sb = new StringBuilder();
		for (int i=0;i<n.length();i++) {
			char ch = n.charAt(i);
			// Letters and digits are kept, whitespace becomes '_' and every other character is
			// dropped, so "Hello World!" becomes "hello_world".
			if (Character.isLetterOrDigit(ch)) {
				char lower = Character.toLowerCase(ch);
				// The accented letters listed here get ASCII spellings, some as two letters,
				// appended before the check below.
				switch (lower) {
				case '\u00C6' : 
				case '\u00E6' : 
				case '\u00C4' : 
				case '\u00E4' :
					sb.append('a');
					sb.append('e');
					break;
				case '\u00C0' : 
				case '\u00C1' : 
				case '\u00C2' :
				case '\u00E0' : 
				case '\u00E1' : 
				case '\u00E2' :  
					sb.append('a');
					break;
				case '\u00DC' : 
				case '\u00FC' :
					sb.append('u');
					sb.append('e');
					break;
				case '\u00D9' : 
				case '\u00DA' : 
				case '\u00DB' : 
				case '\u00F9' : 
				case '\u00FA' : 
				case '\u00FB' :
					sb.append('u');
					break;
				case '\u00D6' : 
				case '\u00F6' :
					sb.append('o');
					sb.append('e');
					break;
				case '\u00D2' : 
				case '\u00D3' : 
				case '\u00D4' : 
				case '\u00F2' : 
				case '\u00F3' : 
				case '\u00F4' :
					sb.append('o');
					break;
				case '\u00CC' : 
				case '\u00CD' : 
				case '\u00CE' :
				case '\u00EC' : 
				case '\u00ED' : 
				case '\u00EE' :
					sb.append('i');
					break;
				case '\u00C8' : 
				case '\u00C9' : 
				case '\u00CA' :
				case '\u00E8' : 
				case '\u00E9' : 
				case '\u00EA' :
					sb.append('e');
					break;
				case '\u00C7' : 
				case '\u00E7' : 
					sb.append('c');
					break;
				case '\u00D1' : 
				case '\u00F1' : 
					sb.append('n');
					break;
				case '\u00DF' : 
					sb.append('s');
					sb.append('s');
					break;
				}
				
				// A non-ASCII letter is itself never appended, so non-ASCII letters not listed
				// above disappear.
				if (lower < 128) {
					sb.append(lower);
				}
			} else {
				if (Character.isWhitespace(ch)) {
					sb.append('_');
				}
			}
		}
		return sb.toString();
	}
	
	public String seoOptimizeAndMakeUnique(String name, NameTester nameTester) {
		String seoName = seoOptimize(name);
		return makeUnique(seoName, nameTester, "_");
	}
}
