/*
 * Turns the text of an Oracle function call into a plain value or a literal. Checks run in a fixed
 * order. Date and timestamp conversions and HEXTORAW yield the text between the first pair of
 * single quotes, EMPTY_BLOB and EMPTY_CLOB yield null, and XMLType yields its quoted body. The two
 * interval conversions are rewritten as INTERVAL literals, and any other input, including null, is
 * returned unchanged.
 */
package cn.jalrenia.cdc.extract.component.oracle.common;

public class FuntionUtil {
	private static final String TO_DATE_INDEX = "TO_DATE";
	private static final String TO_TIMESTAMP_INDEX = "TO_TIMESTAMP";
	private static final String HEXTORAW_INDEX = "HEXTORAW";
	private static final String EMPTY_BLOB_INDEX = "EMPTY_BLOB";
	private static final String EMPTY_CLOB_INDEX = "EMPTY_CLOB";
	private static final char INDEX_CHAR = '\'';
	private static final String XMLTYPE_START = "XMLType('";
	private static final String XMLTYPE_END = "')";
	private static final String TO_YMINTERVAL = "TO_YMINTERVAL('";
	private static final String TO_DSINTERVAL = "TO_DSINTERVAL('";
	private static final String INTERVAL_START = "INTERVAL ";
	
	/**
	 * 解析Oracle函数中的实际值
	 */
	public static String getFuntionStringValue(String function){
		if(function != null){
			if(function.indexOf(TO_DATE_INDEX) > -1 || function.indexOf(TO_TIMESTAMP_INDEX) > -1){
				// The name may appear anywhere in the text. The value is cut from the first single
				// quote to the next one, so a format mask given as a second argument is dropped.
				int start = function.indexOf(INDEX_CHAR) + 1;
				int end = function.indexOf(INDEX_CHAR, start);
				return function.substring(start, end);
			}else if(function.indexOf(HEXTORAW_INDEX) > -1){
				// Example: "HEXTORAW('0A1B')" has quotes at 9 and 14, returning 0A1B.
				int start = function.indexOf(INDEX_CHAR);
				int end = function.indexOf(INDEX_CHAR, start + 1);
				return function.substring(start + 1, end);
			}else if(function.startsWith(EMPTY_BLOB_INDEX) || function.startsWith(EMPTY_CLOB_INDEX)){
				return null;
			}else if(function.indexOf(XMLTYPE_START) > -1){	// 提取XML
				int start = function.indexOf(XMLTYPE_START) + XMLTYPE_START.length();
				// The last "')" ends the body, so quotes inside the XML do not cut it short.
				// Without a closing "')", the input is returned unchanged.
				int end = function.lastIndexOf(XMLTYPE_END);
				if(end > -1){
					return function.substring(start, end);
				}
			}else if(function.indexOf(TO_YMINTERVAL) > -1){	// 提取年月间隔类型
				int start = function.indexOf(TO_YMINTERVAL) + TO_YMINTERVAL.length();
				int end = function.indexOf(INDEX_CHAR, start);
				String value = function.substring(start, end);
				// Example: "+02-03" has its last '-' at 3, giving a year precision of 2 and the
				// literal INTERVAL '+02-03' YEAR(2) TO MONTH. Using lastIndexOf means a leading
				// minus sign is not taken as the separator.
				int yearLength = value.lastIndexOf('-') - 1;
				
				function = new StringBuilder(INTERVAL_START).append(INDEX_CHAR)
						.append(value).append(INDEX_CHAR).append(" YEAR(").append(yearLength)
						.append(") TO MONTH").toString();
			}else if(function.indexOf(TO_DSINTERVAL) > -1){	// 提取天到秒间隔类型
				int start = function.indexOf(TO_DSINTERVAL) + TO_DSINTERVAL.length();
				int end = function.indexOf(INDEX_CHAR, start);
				String value = function.substring(start, end);
				// For example, "+01 02:03:04.500000" has its space at 3, giving a day precision of
				// 2. Its '.' is at 12 in a length of 19, giving a second precision of 19 - 12 - 1
				// = 6. Without a '.', as in "+01 02:03:04", the second precision is 0.
				int dayLength = value.indexOf(' ') - 1;
				int secondLength = value.indexOf('.') < 0 ? 0 : value.length() - value.indexOf('.') - 1;
				
				function = new StringBuilder(INTERVAL_START).append(INDEX_CHAR)
						.append(value).append(INDEX_CHAR).append(" DAY(").append(dayLength)
						.append(") TO SECOND(").append(secondLength).append(")").toString();
			}
		}
		
		return function;
	}
}
