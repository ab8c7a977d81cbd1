/*
 * Names a spot in a data file by file name, an entry offset and a row offset, with both offsets 0
 * unless given. clone copies the three fields into a new instance, so a subscriber can hold read
 * and ack positions that change independently.
 */
package cn.jalrenia.cdc.dataservice.position;

public class DataFilePosition implements Cloneable{
	private String filename = null;
	/**
	 * Stays 0 for positions that only name a file, such as the ones CDCMsgMetaManager picks for a
	 * new subscription.
	 */
	private long entryOffset = 0;
	private long rowOffset = 0;
	public DataFilePosition() {
		
	}
	
	public DataFilePosition(String filename) {
		super();
		this.filename = filename;
	}

	public DataFilePosition(String filename, long entryOffset, long rowOffset) {
		super();
		this.filename = filename;
		this.entryOffset = entryOffset;
		this.rowOffset = rowOffset;
	}


	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public long getEntryOffset() {
		return entryOffset;
	}

	public void setEntryOffset(long entryOffset) {
		this.entryOffset = entryOffset;
	}

	public long getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(long rowOffset) {
		this.rowOffset = rowOffset;
	}

	@Override
	public String toString() {
		return new StringBuilder("{").append(filename).append(" : entry offset :").append(entryOffset).append(":row offset :").append(rowOffset).append("}")
				.toString();
	}



	@Override
	public Object clone() throws CloneNotSupportedException {
		return new DataFilePosition(filename,entryOffset, rowOffset);
	}
	
	
}
