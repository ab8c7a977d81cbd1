/*
 * Mutable record of one log file: its name, sequence number and the first and last SCN it covers,
 * set at construction and changeable later through setters.
 */
package cn.jalrenia.cdc.extract.component.oracle.bean;

public class LogFileInfo {
	private long firstSCN;
	private long lastSCN;
	private String fileName;
	private int seqNum;
	public LogFileInfo(long firstSCN, long lastSCN, String fileName, int seqNum) {
		this.firstSCN = firstSCN;
		this.lastSCN = lastSCN;
		this.fileName = fileName;
		this.seqNum = seqNum;
	}
	public long getFirstSCN() {
		return firstSCN;
	}
	public void setFirstSCN(long firstSCN) {
		this.firstSCN = firstSCN;
	}
	public long getLastSCN() {
		return lastSCN;
	}
	public void setLastSCN(long lastSCN) {
		this.lastSCN = lastSCN;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public int getSeqNum() {
		return seqNum;
	}
	public void setSeqNum(int seqNum) {
		this.seqNum = seqNum;
	}
}
