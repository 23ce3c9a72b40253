/*
 * Checked exception carrying a numeric error code alongside its message. RpcClient raises it for a
 * reply's nonzero error field, and RpcContext raises MISSING_PARAMETER for an absent required
 * parameter.
 */
package bamboo.web.rpc;

public class RpcException extends Exception {
	public static final int OTHER = 1;
	public static final int INVALID_COMMAND = 2;
	public static final int MISSING_PARAMETER = 3;
	public static final int INVALID_NUMBER = 4;
	public static final int UNKNOWN_OBJECT_ID = 5;
	public static final int ILLEGAL_LANGUAGE_CODE = 6;
	public static final int ILLEGAL_COUNTRY_CODE = 7;
	public static final int INVALID_CURRENCY = 8;
	public static final int SERVER_BUSY = 9;
	public static final int INVALID_CONTENT = 10;
	public static final int INCOMPATIBLE_COMMANDS = 11;
	public static final int LOGIN_FAILURE = 12;
	public static final int NOT_AUTHORIZED = 13;
	public static final int HTTP_FAILURE = 14;
	public static final int ILLEGAL_CONSTANT = 15;
	public static final int UPLOAD_LIMIT_EXCEEDED = 16;
	public static final int INVALID_LIST = 17;

	/**
	 * Codes 1 to 17 are the constants above, but the field accepts any int, because the
	 * constructors do not check it.
	 */
	private int errorNumber;

	public RpcException(int errorNumber, String message, Exception e) {
		this(errorNumber, message);
		initCause(e);
	}

	public RpcException(int errorNumber, String message) {
		super(message);
		this.errorNumber = errorNumber;
	}

	public int getErrorNumber() {
		return errorNumber;
	}

}
