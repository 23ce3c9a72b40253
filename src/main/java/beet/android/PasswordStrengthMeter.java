/*
 * Scores a password from 0 to 100 and maps the score to one of five strength levels, an ARGB color
 * and a localized label. setPassword stores the text. getStrength calls getPasswordScore, which
 * first strips characters whose ASCII codes are adjacent to their predecessor's and then adds
 * points for length, mixed case, digits and special characters. getStrengthColor and
 * getStrengthText each recompute the strength on every call.
 */
package beet.android;

import android.content.Context;

import org.apache.http.util.EncodingUtils;

public class PasswordStrengthMeter 
{
	/**
	 * If setPassword is given null, getPasswordScore throws NullPointerException when it calls
	 * length().
	 */
	private String password = "";
	
	public static int ColorTooShort = 0xff6c6c6c;
	public static int ColorWeak = 0xffaa0033;
	public static int ColorFair = 0xffffcc33;
	public static int ColorGood = 0xff6699cc;
	public static int ColorStrong = 0xff008000;
	
	public static enum PasswordStrength
	{
		TooShort,Weak,Fair,Good,Strong;	
	}
	
	public void setPassword(String currentPassword)
	{
		if ( password != currentPassword )
		{
			password = currentPassword;
		}
	}
	

	public PasswordStrength getStrength()
	{
		int score;
		score = getPasswordScore();
		// Scores 0 to 24 stay TooShort; passwords under 8 characters score 0.
		PasswordStrength strength = PasswordStrength.TooShort;
		
		// Make sure the score is between 0 and 100:
		if (score > 100)
			score = 100;
		else if (score < 0)
			score = 0;
		
		// Determine complexity based on overall score:
		if (score >= 25 && score < 50)
			strength = PasswordStrength.Weak;
		else if (score >= 50 && score < 75)
			strength = PasswordStrength.Fair;
		else if (score >= 75 && score < 100)
			strength = PasswordStrength.Good;
		else if (score >= 100)
			strength = PasswordStrength.Strong;
		
		return strength;
	}
	
	public int getStrengthColor()
	{
		int result;
		
		switch ( getStrength() )
		{
		case TooShort:result = ColorTooShort;break;
		case Weak:result = ColorWeak;break;
		case Fair:result = ColorFair;break;
		case Good:result = ColorGood;break;
		case Strong:result = ColorStrong;break;
		default: result = ColorTooShort;break;
		}
		return result;
	}
	
	public String getStrengthText( Context context )
	{
		String result;
		
		switch ( getStrength() )
		{
		// The context must be non-null because it resolves the label resource.
		case TooShort:result = context.getString(R.string.SettingsDialog_Password_TooShort);break;
		case Weak:result = context.getString(R.string.SettingsDialog_Password_Weak);break;
		case Fair:result = context.getString(R.string.SettingsDialog_Password_Fair);break;
		case Good:result = context.getString(R.string.SettingsDialog_Password_Good);break;
		case Strong:result = context.getString(R.string.SettingsDialog_Password_Strong);break;
		default: result = context.getString(R.string.SettingsDialog_Password_TooShort);break;
		}
		return result;
	}
	
	public int getPasswordScore()
	{
		int nScore;
		if (password.length() < 8)
		{
			nScore = 0;
		}
		else
		{
			// For example, "Abcdefgh1!" is cleared to "Ab1!": c through h each follow a neighbour
			// one code apart. That gives 25 + 0 for length, +25 for mixed case, +25 for the digit
			// and +25 for "!", so 100, which is Strong.
			nScore = 25;
			String clearedPassword = removeConsecutiveCharacters(password); 
			String lowerPassword = clearedPassword.toLowerCase();
			String upperPassword = clearedPassword.toUpperCase(); 

			// length [5pts/char]
			nScore += Math.max(0, clearedPassword.length() - 8) * 5;

			// mixed case [25pts]
			if (!upperPassword.equals(clearedPassword) && !lowerPassword.equals(clearedPassword))
				nScore += 25;

			// numerics [25pts]
			if (!upperPassword.equals(lowerPassword) && password.matches(".*\\d.*"))
				nScore += 25;

			// special chars [25pts]
			if ( password.matches(".*[:+=<>.\\[!@#$%^&*?_~\\-\\(\\),\\]'].*"))
				nScore += 25;
			
			

			// Make sure the score is between 0 and 100:
			if (nScore > 100)
				nScore = 100;
			else if (nScore < 0)
				nScore = 0;
		}
		return nScore;
	}
    
    // Drops every character whose ASCII code is adjacent to the previous character's code
    public String removeConsecutiveCharacters( String input )
    {
    	String outputPassword = "";
        byte lastAscValue = 0;
        
        byte[] inputAscArray = EncodingUtils.getAsciiBytes(input);
        
        for ( int x = 0; x < inputAscArray.length; x++ )
        {
            // lastAscValue starts at 0, so the first character is kept unless its code is 0 or 1;
            // "abcd" becomes "a".
            if ( (inputAscArray[x] > lastAscValue + 1) || (inputAscArray[x] < lastAscValue - 1 ))
            {
            	// copy char
            	String copyChars = EncodingUtils.getAsciiString(new byte[] {inputAscArray[x] } );
            	outputPassword = outputPassword + copyChars;
            }      
            lastAscValue = inputAscArray[x];
        }
        return outputPassword;
    }

}
