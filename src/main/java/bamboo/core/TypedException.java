/*
 * Checked exception that carries an enum constant naming the error, plus its parameters. Handlers
 * can branch on the enum rather than parse the message.
 */
package bamboo.core;

import bamboo.core.helpers.StringHelpers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class TypedException extends Exception {

	private static final Logger log = LoggerFactory.getLogger(TypedException.class);

	private final Enum<? extends Enum<?>> errorType;
	private final Object[] params;

	public TypedException(Enum<? extends Enum<?>> errorType, Object... params) {
		// The message is the constant's string run through changeToLowerCaseConvention. The params
		// stay unformatted.
		super(StringHelpers.changeToLowerCaseConvention(errorType.toString(), true));
		this.errorType = errorType;
		this.params = params;
	}

	public Enum<? extends Enum<?>> getErrorType() {
		return errorType;
	}

	public Object[] getParams() {
		return params;
	}

}
