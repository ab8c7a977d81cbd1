/*
 * Writes command-line messages to standard output, prefixing errors with a fixed label, while
 * writeError sends the exception message and stack trace to the logger instead of the console.
 */
package cn.jalrenia.cdc.cli;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令行输出
 */
public class CliOutput {

	private final static Logger logger = LoggerFactory.getLogger(CliOutput.class);

	/**
	 * Flushes because the text has no line end and could otherwise sit in the stream buffer, as
	 * with a prompt.
	 */
	public static void print(String msg) {
		System.out.print(msg);
		System.out.flush();
	}

	public static void println() {
		System.out.println();
	}

	public static void println(String msg) {
		System.out.println(msg);
	}

	public static void printf(String format, Object... args) {
		System.out.printf(format, args);
	}

	public static void printInfo(String msg) {
		System.out.println(msg);
	}

	public static void printError(String msg) {
		System.out.println("错误：" + msg);
	}

	/**
	 * 异常详情写入日志
	 */
	public static void writeError(Throwable e) {
		logger.error(e.getMessage(), e);
	}
}
