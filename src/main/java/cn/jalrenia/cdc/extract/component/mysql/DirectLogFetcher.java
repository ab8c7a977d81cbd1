/*
 * Reads raw binlog events from a dump connection into the buffer inherited from LogFetcher. start
 * must hand over the socket before the first fetch. Each fetch then reads one event, throws on an
 * error packet, returns false on EOF, and skips the leading status byte so the decoder starts at
 * the event header.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import com.alibaba.otter.canal.parse.driver.mysql.socket.SocketChannel;
import com.taobao.tddl.dbsync.binlog.LogFetcher;

import java.io.IOException;

/**
 * 从dump连接读取binlog事件包, 每次fetch得到一个事件
 */
public class DirectLogFetcher extends LogFetcher {
	/** 读超时(毫秒), 须大于心跳周期 */
	private static final int READ_TIMEOUT = 30000;
	private SocketChannel channel;

	public DirectLogFetcher(int initialCapacity) {
		super(initialCapacity, DEFAULT_GROWTH_FACTOR);
	}

	public void start(SocketChannel channel) {
		this.channel = channel;
	}

	@Override
	public boolean fetch() throws IOException {
		int netlen = readPacket(0);
		int mark = buffer[0] & 0xff;
		if (mark == 0xff) { // 错误包: errno(2) '#' sqlstate(5) message
			throw new IOException("binlog dump error " + ((buffer[1] & 0xff) | (buffer[2] & 0xff) << 8) + ": " + new String(buffer, 9, netlen - 9));
		}
		if (mark == 0xfe) { // EOF: 非阻塞dump读完
			return false;
		}
		// 超过16M的事件分多个包传送
		for (int len = netlen; len == 0xffffff; netlen += len) {
			// A packet of exactly 0xFFFFFF bytes means another follows; each is appended at offset
			// netlen, so 0xFFFFFF plus a 10-byte packet gives netlen 0xFFFFFF + 10.
			len = readPacket(netlen);
		}
		// Byte 0 is the status marker, so the event begins at 1: a 20-byte packet gives limit 19.
		origin = 1;
		position = origin;
		limit = netlen - origin;
		return true;
	}

	private int readPacket(int off) throws IOException {
		byte[] header = new byte[4];
		channel.read(header, 0, 4, READ_TIMEOUT);
		// Length is 3 bytes little-endian; the fourth header byte, the sequence number, is not
		// checked.
		int len = (header[0] & 0xff) | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16;
		ensureCapacity(off + len);
		channel.read(buffer, off, len, READ_TIMEOUT);
		return len;
	}

	@Override
	public void close() throws IOException {
	}
}
