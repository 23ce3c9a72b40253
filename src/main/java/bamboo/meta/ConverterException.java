/*
 * Signals a failure while converting playlist or metadata input, tagged with one of three
 * localized error types and an optional reason string kept as the first parameter.
 */
package bamboo.meta;

import bamboo.core.TypedException;
import bamboo.core.i18n.LocalStrings;

public class ConverterException extends TypedException {
  public ConverterException(Type t) {
    super(t);
  }
  
  public ConverterException(Type t, Exception ex) {
    super(t, ex.getMessage());
    initCause(ex);
  }
  
  public ConverterException(Type t, String reason) {
    super(t, reason);
  }

  /**
   * Reads the first parameter, which the reason and cause constructors supply.
   */
  public String getReason() {
    return (String)getParams()[0];
  }
  
  @LocalStrings(section = "ConverterException")
  public static enum Type {
    /**
     * Unknown input format
     */
    UNKNOWN_FORMAT,
    
    /**
     * Parsing error
     */
    PARSE_ERROR,
    
    /**
     * Input is not a valid Bamboo JSON.
     */
    INVALID_JSON;
  }
}
