/*
 * Holds Oracle mining settings on top of SourceConfig: whether online logs are used, whether
 * mining is continuous, the start level with the SCN or date it starts from, and whether updates
 * need a LOB column. The start setters validate their input and depend on the stored level, so
 * setStartLevel must run before setStartScn or setStartDate, or those values are silently ignored.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

import cn.jalrenia.cdc.extract.component.SourceConfig;
import cn.jalrenia.cdc.extract.component.oracle.exception.UnsupportedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class OracleMinerConfig extends SourceConfig {
	
	/**
	 * 支持的启动级别
	 */
	private static final int[] SUPPORTED_START_LEVEL = new int[] { 0, 1, 2, 3 };

	/**
	 * 是否使用在线日志
	 */
	private boolean useOnlineLog = true;
	
	/**
	 * 是否持续挖矿
	 */
	private boolean continuousMine = false;
	
	/**
	 * 开始级别，2-SCN，3-时间
	 */
	private int startLevel;
	
	private long startScn;
	
	private String startDate;
	
	private Date startDateValue; 
	
	/**
	 * 更新语句时是否必须有lob字段
	 */
	private boolean updateWithLob;
	
	public boolean isUseOnlineLog() {
		return useOnlineLog;
	}

	public void setUseOnlineLog(boolean useOnlineLog) {
		this.useOnlineLog = useOnlineLog;
	}

	public boolean isContinuousMine() {
		return continuousMine;
	}

	public void setContinuousMine(boolean continuousMine) {
		this.continuousMine = continuousMine;
	}

	public int getStartLevel() {
		return startLevel;
	}

	/**
	 * Any level outside 0, 1, 2 and 3 throws UnsupportedException naming the valid values, and the
	 * stored level stays unchanged.
	 */
	public void setStartLevel(int startLevel) {
		boolean throwExe = true;
		for (int level : SUPPORTED_START_LEVEL) {
			if (startLevel == level) {
				throwExe = false;
				break;
			}
		}
		if (throwExe) {
			throw new UnsupportedException("不支持的启动级别(cdc.extract.oracle.start.level)：" + startLevel + "，有效值为" + Arrays.toString(SUPPORTED_START_LEVEL));
		}
		this.startLevel = startLevel;
	}

	public long getStartScn() {
		return startScn;
	}

	public void setStartScn(long startScn) {
		// Ignored unless the level is 2; a negative SCN throws, while zero is accepted.
		if(startLevel != 2) {
			return;
		}
		if(startScn < 0) {
			throw new UnsupportedException("开始SCN(cdc.extract.oracle.start.scn)不能为负数");
		}
		this.startScn = startScn;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		// Ignored unless the level is 3. An empty or null value starts from the current time and
		// stores it formatted as yyyy-MM-dd HH:mm:ss; otherwise the text must parse in that
		// pattern and must not lie after the current time.
		if(startLevel != 3) {
			return;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(StringUtils.isNotEmpty(startDate)) {
			try {
				// The text is stored before parsing, so on a parse failure startDate holds the new
				// text while startDateValue keeps its old value.
				this.startDate = startDate;
				startDateValue = sdf.parse(startDate);
			} catch (ParseException e) {
				throw new UnsupportedException("日期格式不正确，正确的日期格式：yyyy-MM-dd HH:mm:ss，目标日期格式：" + startDate);
			}
			if(startDateValue.getTime() > System.currentTimeMillis()) {
				throw new UnsupportedException("传递的目标日期(" + startDate + ")需要早于系统当前日期");
			}
		} else {
			startDateValue = new Date();
			this.startDate = sdf.format(startDateValue);
		}
		
	}

	public Date getStartDateValue() {
		return startDateValue;
	}
	
	public boolean isUpdateWithLob() {
		return updateWithLob;
	}

	public void setUpdateWithLob(boolean updateWithLob) {
		this.updateWithLob = updateWithLob;
	}
}
