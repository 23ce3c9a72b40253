package bamboo.regex;

/**
 * A regular expression that matches one character out of a class.
 */
public interface CharClass extends Regex {

}
