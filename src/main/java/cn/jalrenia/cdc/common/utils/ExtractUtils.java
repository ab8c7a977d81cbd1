/*
 * Static helpers for extraction: loading a JDBC driver, splitting table names, parsing SQL with
 * JSqlParser, hex encoding, and releasing memory-mapped buffers.
 */
package cn.jalrenia.cdc.common.utils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.statement.Statement;

/**
 * 抽取公用方法
 */
public class ExtractUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * 加载JDBC驱动
	 */
	public static void loadJdbcDriver(String driverClass) throws ClassNotFoundException {
		// Loading the class runs its static initializer, which is where a JDBC driver registers
		// itself with DriverManager.
		Class.forName(driverClass);
	}

	/**
	 * 拆分完整表名 SCHEMA.TABLE 为 {SCHEMA, TABLE}
	 */
	public static String[] getSplitTableName(String wholeTableName) {
		// Limit 2 splits only at the first dot: "A.B.C" gives {"A", "B.C"}, and a name without a
		// dot gives a one-element array.
		return wholeTableName.split("\\.", 2);
	}

	/**
	 * 解析SQL语句
	 */
	public static Statement parseStatement(String sql) throws JSQLParserException {
		return CCJSqlParserUtil.parse(sql);
	}

	/**
	 * 字节数组转为十六进制字符串
	 */
	public static String byte2hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// High nibble first; masking with 0xF drops sign extension, so byte -1 gives "FF" and
			// {0x0A, -1} gives "0AFF".
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}

	/**
	 * 释放内存映射，之后不能再读写该缓冲区
	 */
	public static void clean(MappedByteBuffer buffer) throws Exception {
		if (buffer == null) {
			return;
		}
		// Calls Unsafe.invokeCleaner by reflection, which unmaps at once instead of waiting for
		// garbage collection; it exists only on Java 9 and later.
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		unsafeClass.getMethod("invokeCleaner", ByteBuffer.class).invoke(theUnsafe.get(null), buffer);
	}
}
