/*
 * Reads console lines from one shared standard-input Scanner. Reads fail with a parse exception
 * once close has been called.
 */
package cn.jalrenia.cdc.cli;

import java.util.Scanner;

/**
 * Cli 输入.
 *
 */
public class CliInput {
	/**
	 * 输入控制器.
	 */
	private static final Scanner scan = new Scanner(System.in);
	private static boolean isClosed = false;

	/**
	 * 读取一行命令.
	 * 
	 * @return 输入的命令
	 */
	public static String readLine() {
		if (isClosed) {
			throw new CliParseException("System.in已经被关闭");
		}
		return scan.nextLine();
	}

    public static synchronized void close() {
        isClosed = true;
        scan.close();
    }
}
