/*
 * Keeps one ConsumePosition in a memory-mapped file named consumed.pos inside a data directory.
 * init must run first: it creates the directory when it can, opens the file read-write and maps
 * its first positionDataSize bytes, which the other methods then use. The record is a 4-byte
 * length followed by that many bytes from ConsumePosition.toBytes, always starting at offset 0, so
 * each save replaces the previous record and getLastPosition reads it back.
 */
package cn.jalrenia.cdc.dataservice.position;

import cn.jalrenia.cdc.extract.ExtractException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @className:ConsumePositionManager
 * @classDescription:ConsumePositionManager
 */
public class ConsumePositionManager {
	private static final Logger logger = LoggerFactory.getLogger(ConsumePositionManager.class);
	public static String DATA_FILE_NAME = "consumed.pos";
	private MappedByteBuffer buffer = null;
	private RandomAccessFile positionFile = null;
	/**
	 * With 512 bytes mapped, the JSON after the 4-byte length can take at most 508 bytes.
	 */
	private int positionDataSize = 512;

	public void init(String dataDir) throws FileNotFoundException, IOException {
		File file = new File(dataDir);
		if (!file.exists()) {
			try {
				FileUtils.forceMkdir(file);
			} catch (IOException e) {
				// The failure is only logged; if the directory is still missing, opening the file
				// below throws FileNotFoundException.
				logger.warn("Data directory[{}] does not exist, and can't create it,cause by:{}", dataDir,
						ExceptionUtils.getFullStackTrace(e));
			}
		}
		positionFile = new RandomAccessFile(
				new StringBuilder(file.getAbsolutePath()).append(File.separator).append(DATA_FILE_NAME).toString(),
				"rw");
		buffer = positionFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, positionDataSize);
	}

	public ConsumePosition getLastPosition() {
		// 从头开始读取
		this.buffer.position(0);
		int capacity = this.buffer.getInt();
		// A zero length prefix means no position has been saved.
		if (capacity == 0) {
			return null;
		}
		byte[] bytes = new byte[capacity];
		this.buffer.get(bytes);
		return ConsumePosition.parse(bytes);
	}

	/**
	 * 记录消费位点
	 * 
	 * @param position
	 * @throws ExtractException
	 */
	public void savePosition(ConsumePosition position) throws ExtractException {
		// 从头开始写入
		this.buffer.clear();
		// clear() reset the position to 0, so the write starts at the length field. Bytes from a
		// longer earlier record stay after the new one but are never read, because the length
		// bounds the read.
		byte[] bytes = position.toBytes();
		this.buffer.putInt(bytes.length);
		this.buffer.put(bytes);
		logger.debug("Save Position:{}", position.toString());
	}

	public void cleanUp() {
		if (this.positionFile != null) {
			try {
				this.positionFile.close();
			} catch (IOException e) {
				logger.error("Close position file error.", e);
			}
		}
	}
}
