/*
 * Keeps the last extract position in a 512-byte memory-mapped file named extract.pos inside a data
 * directory. init must run before any read or write, because it opens the file and maps the buffer
 * those calls use. Records are a 4-byte length followed by that many bytes from
 * ExtractPosition.toBytes. cleanUp unmaps and closes, after which init must run again.
 */
package cn.jalrenia.cdc.extract.position;

import cn.jalrenia.cdc.common.utils.ExtractUtils;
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
 * 日志处理位置管理，采用本地文件保持位置
 * 
 *
 */
public class ExtractPositionManager implements PositionManager {
	private final static Logger logger = LoggerFactory.getLogger(ExtractPositionManager.class);
	public static String DATA_FILE_NAME = "extract.pos";
	private MappedByteBuffer buffer = null;
	private RandomAccessFile positionFile = null;
	/**
	 * Size of the mapped region; with the 4-byte length prefix, a serialized position may use at
	 * most 508 bytes.
	 */
	private int positionDataSize = 512;
	public void init(String dataDir) throws FileNotFoundException, IOException {
		File file = new File(dataDir);
		if(!file.exists()) {
			try {
				FileUtils.forceMkdir(file);
			} catch (IOException e) {
				// Only logs; opening the file below then throws if the directory is still missing.
				logger.warn("Data directory[{}] does not exist, and can't create it,cause by:{}", dataDir, ExceptionUtils.getFullStackTrace(e));	
			}
		}

		// The null check lets init be called again without remapping an open file.
		if(positionFile == null) {
			positionFile = new RandomAccessFile(file.getAbsolutePath() + File.separator + DATA_FILE_NAME, "rw");
			buffer = positionFile.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, positionDataSize);
		}
		
	}
	@Override
	public ExtractPosition getLastPosition() {
		buffer.position(0);
		// A stored length of zero is taken to mean no position was saved.
		int length = buffer.getInt();
		if(length == 0) {
			return null;
		}else {
			byte[] bytes = new byte[length];
			buffer.get(bytes);
			return ExtractPosition.parse(bytes);	
		}	
	}
	@Override
	public void savePosition(ExtractPosition position) throws ExtractException {
		// clear only resets the position to 0; stale bytes after a shorter record remain but are
		// skipped because reads follow the length prefix.
		buffer.clear();
		byte[] bytes = position.toBytes();
		buffer.putInt(bytes.length);
		// A payload over 508 bytes throws BufferOverflowException from the mapped buffer.
		buffer.put(bytes);
		logger.debug("Save Position:{}", position.toString());
	}
	
	/**
	 * 保存并且清理资源
	 * @param position
	 * @throws ExtractException 
	 */
	public void savePositionAndCleanUp(ExtractPosition position) throws ExtractException {
		savePosition(position);
		cleanUp();
	}
	
	/**
	 * 清理资源
	 */
	public void cleanUp() {
		if(positionFile != null) {
			try {
				// Unmaps before the channel and file are closed; buffer is nulled so later reads
				// fail instead of touching a released mapping.
				ExtractUtils.clean(buffer);
				buffer = null;
			}catch (Exception e) {
				logger.error("Close position file error.", e);
			}	
			try {
				positionFile.getChannel().close();
			}catch (IOException e) {
				logger.error("Close position file error.", e);
			}
			try {
				positionFile.close();
				positionFile = null;
			}catch (IOException e) {
				logger.error("Close position file error.", e);
			}
		}
	}
}
