/*
 * Names three quantifier modes: greedy, reluctant and possessive.
 */
package bamboo.regex.jdk;

public enum QuantifierMode {

  GREEDY,

  RELUCTANT,

  POSSESSIVE
}
