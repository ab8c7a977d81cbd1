/*
 * Carries an extract id and its position text, and turns the pair into bytes and back. toBytes
 * joins the two with a newline in UTF-8, and parse splits at that first newline.
 */
package cn.jalrenia.cdc.extract.position;

import java.nio.charset.StandardCharsets;

/**
 * 抽取位置：抽取Id及其位置(Oracle为SCN，MySQL为EntryPosition的JSON)<br>
 * 序列化格式为 UTF-8 的 "extractId\nposition"
 */
public class ExtractPosition {

	private String extractId;

	private String position;

	public String getExtractId() {
		return extractId;
	}

	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public byte[] toBytes() {
		// A null field is written as the text "null" by string concatenation, and parse reads it
		// back as that text, not as null.
		return (extractId + "\n" + position).getBytes(StandardCharsets.UTF_8);
	}

	public static ExtractPosition parse(byte[] bytes) {
		// A limit of 2 splits only at the first newline, so a position that itself contains
		// newlines stays whole; input with no newline gives a null position.
		String[] parts = new String(bytes, StandardCharsets.UTF_8).split("\n", 2);
		ExtractPosition position = new ExtractPosition();
		position.setExtractId(parts[0]);
		position.setPosition(parts.length > 1 ? parts[1] : null);
		return position;
	}

	@Override
	public String toString() {
		return "ExtractPosition[extractId=" + extractId + ", position=" + position + "]";
	}
}
