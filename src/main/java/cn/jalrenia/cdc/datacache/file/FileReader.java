/*
 * Reads back the records FileWriter produces, each a 4-byte big-endian length followed by that
 * many bytes of a protobuf-encoded Entry. Call open, optionally seekTo, then read in batches and
 * close. offset counts the records consumed since open, which resets it to zero.
 */
package cn.jalrenia.cdc.datacache.file;

import cn.jalrenia.cdc.protocol.CDCEntry.Entry;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FileReader {
	private boolean closed = true;
	private String fileName = null;
	private DataInputStream input = null;
	private long offset = 0;

	public FileReader() {
	}

	public void open(String fileName) throws IOException {
		if (fileName == null)
			throw new FileNotFoundException("fileName is null.");
		setFileName(fileName);
		setOffset(0);

		File file = new File(fileName);
		if (!file.exists())
			throw new FileNotFoundException(file.getAbsolutePath() + " not found.");
		input = new DataInputStream(new FileInputStream(file));
		closed = false;
	}

	/**
	 * Resets offset but keeps fileName, so getFileName still reports the last file opened.
	 */
	public void close() throws IOException {
		if (input != null) {
			input.close();
		}
		closed = true;
		offset = 0;
	}

	/**
	 * Positions are 1-based: seekTo(3) reads two lengths, skips each record's bytes, then sets
	 * offset to 2, and a value of 1 or less does nothing. It assumes a freshly opened stream,
	 * because offset is set rather than added to.
	 */
	public void seekTo(long entryOffest) throws IOException {
		if (entryOffest > 1) {
			long skipLenth;
			for (long i = 1; i < entryOffest; i++) {
				int length = input.readInt();
				for (skipLenth = length; skipLenth > 0;) {
					long skiped = input.skip(skipLenth);
					skipLenth -= skiped;
				}
			}
			setOffset(entryOffest - 1);
		}
	}

	/**
	 * Stops after batch records, or once no more than 4 bytes remain available, so a trailing
	 * length with no body is never read. Any IOException, including a protobuf parse failure, ends
	 * the batch and returns the entries parsed so far.
	 */
	public List<Entry> read(int batch) throws IOException {
		int count = 0;
		List<Entry> entrys = new ArrayList<Entry>();
		while (input.available() > 4 && count < batch) {
			try {
				int length = input.readInt();
				byte[] bytes = new byte[length];
				input.readFully(bytes);
				Entry entry = Entry.parseFrom(bytes);
				entrys.add(entry);
				count++;
				setOffset(getOffset() + 1);
			} catch (IOException e) {
				break;
			}
		}
		return entrys;
	}

	public boolean isClosed() {
		return closed;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getOffset() {
		return offset;
	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

}
