/*
 * Formats a Timestamp with a SimpleDateFormat pattern in which each S stands for one nanosecond
 * digit. The constructor records where the S characters sit and strips them. format then reinserts
 * the leading nanosecond digits at those positions.
 */
package cn.jalrenia.cdc.common;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Timestamp 格式化，模式中的 S 按纳秒位填充，最多 9 位
 */
public class TimestampDataFormat {
	
	private SimpleDateFormat formatter = null;
	private List<Integer> charIndexes;
	private DecimalFormat decimalFormatter = new DecimalFormat("000000000");
	public TimestampDataFormat(String pattern){
		charIndexes = new ArrayList<Integer>();
		int length = pattern.length();
		for(int i = 0; i < length; i++){
			char target = pattern.charAt(i);
			if(target == 'S'){
				// Positions refer to the original pattern. They line up with the output only while
				// every other pattern letter renders as exactly as many characters as it occupies.
				charIndexes.add(i);
			}
		}
		if(charIndexes.size() > 9){
			throw new IllegalArgumentException("超过毫秒精度范围：" + charIndexes.size() + "，最大精度：9");
		}
		pattern = pattern.replace("S", "");
		formatter = new SimpleDateFormat(pattern);
	}
	public static void main(String args[]){
		long start = System.nanoTime();
		Timestamp ts = Timestamp.valueOf("2014-08-21 12:30:00.02569878");
		System.out.println(new TimestampDataFormat("yyyy-MM-dd HH:mm:ss.SSSSSSSSS").format(ts));
		long total = System.nanoTime() - start;
		System.out.println("累计用时：" + (double)(total/1000)/1000 +  "毫秒");
	}
	public String format(Timestamp ts){
		String data = formatter.format(ts);
		if(charIndexes.isEmpty()){
			return data;
		}else{
			StringBuilder buff = new StringBuilder(data);
			// The nanos are zero-padded to nine digits: 25698780 becomes 025698780, so the first S
			// takes 0.
			String nanos = decimalFormatter.format(ts.getNanos());
			int nanoIndex = 0;
			for(Iterator<Integer> iter = charIndexes.iterator(); iter.hasNext();){
				int pos = iter.next();
				char target = nanos.charAt(nanoIndex++);
				// Inserting in ascending order works because each earlier insert puts back the
				// characters that come before the next index.
				buff.insert(pos, target);
			}
			return buff.toString();
		}
		
	}
}
