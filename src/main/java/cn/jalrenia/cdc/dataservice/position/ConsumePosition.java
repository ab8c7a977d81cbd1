/*
 * Holds a consumer's read position and acknowledged position as two DataFilePosition values, and
 * turns the pair into UTF-8 JSON bytes and back with Gson. ConsumePositionManager stores the
 * toBytes output in its mapped file and rebuilds it with parse.
 */
package cn.jalrenia.cdc.dataservice.position;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

/**
 * 当前消费位点
 * @className:ConsumePosition
 * @classDescription:ConsumePosition
 */
public class ConsumePosition {
	// 读取的点
	private DataFilePosition readPosition = null;
	// 确认点
	private DataFilePosition ackPosition = null;
	/**
	 * Gson builds instances through this no-arg constructor when parsing, so a JSON key that is
	 * absent leaves its field null.
	 */
	public ConsumePosition() {
		
	}
	
	public ConsumePosition(DataFilePosition readPosition, DataFilePosition ackPosition) {
		super();
		this.readPosition = readPosition;
		this.ackPosition = ackPosition;
	}






	public static ConsumePosition parse(byte[] bytes) {
		Gson gson = new Gson();
		String json = null;
		try {
			json = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
			json = new String(bytes);
		}
		return gson.fromJson(json, ConsumePosition.class);
	}
	public DataFilePosition getReadPosition() {
		return readPosition;
	}

	public void setReadPosition(DataFilePosition readPosition) {
		this.readPosition = readPosition;
	}



	public DataFilePosition getAckPosition() {
		return ackPosition;
	}



	public void setAckPosition(DataFilePosition ackPosition) {
		this.ackPosition = ackPosition;
	}

	/**
	 * 序列化为utf-8编码的json字节
	 */
	public byte[] toBytes() {
		Gson gson = new Gson();
		try {
			// The JSON holds just readPosition and ackPosition, each with filename, entryOffset
			// and rowOffset, which is the shape parse reads back.
			return gson.toJson(this).getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			return gson.toJson(this).getBytes();
		}
	}

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
