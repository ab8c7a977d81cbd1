package cn.jalrenia.cdc.cli;

/**
 * 命令行错误.
 *
 */
public class CliParseException extends RuntimeException {
	private static final long serialVersionUID = -3129731500091944768L;
	private static final String MICRO = "{}";
	public CliParseException() {
		super();
	}

	/**.
	 * 异常
	 * @param message 错误信息
	 * @param cause 原因
	 * @param args 参数
	 */
	public CliParseException(String message, Throwable cause, Object... args) {
		super(initMessage(message, args), cause);
	}

	/**.
	 * 异常
	 * @param message 错误信息
	 * @param cause 原因
	 */
	public CliParseException(String message, Throwable cause) {
		super(message, cause);
	}

	/**.
	 * 异常
	 * @param message 错误信息
	 */
	public CliParseException(String message) {
		super(message);
	}

	/**.
	 * 异常
	 * @param message 错误信息
	 * @param args 参数
	 */
	public CliParseException(String message, Object... args) {
		super(initMessage(message, args));
	}

	/**.
	 * 异常
	 * @param cause 原因
	 */
	public CliParseException(Throwable cause) {
		super(cause);
	}

	/**.
	 * 初始化参数
	 * @param message 信息
	 * @param args 参数
	 * @return 错误信息
	 */
	private static String initMessage(String message, Object... args) {
		// Each "{}" is replaced in turn by the next argument, and extra arguments are ignored. For
		// example, "a[{}] b[{}]" with args ("x") gives "a[x] b[]".
		if (args != null && args.length > 0) {
			StringBuilder builder = new StringBuilder();
			int startIdx = 0;
			int endIdx = message.indexOf(MICRO);
			int pos = 0;
			while (endIdx > -1 && pos < args.length) {
				builder.append(message.substring(startIdx,endIdx))
				.append(String.valueOf(args[pos++]));
				startIdx = endIdx + MICRO.length();
				endIdx = message.indexOf(MICRO, startIdx);
			}
			// Leftover placeholders are removed from the whole result, including any "{}" inside
			// argument values. A null argument prints as "null".
			message = builder.append(message.substring(startIdx)).toString().replace(MICRO,"");
		}
		return message;
	}
}
