/*
 * Wraps one canal MysqlConnector for a configured source. Queries run through a new executor on
 * that connector, while a binlog dump is started by writing a dump packet straight to its channel.
 * seek shows the order the dump needs: session settings first, then a decoding context built from
 * the master's checksum, then the dump command, then a DirectLogFetcher reading the same channel
 * until EOF, a file change or a refusal from the sink. fork returns an unconnected copy with the
 * same config.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import com.alibaba.otter.canal.parse.driver.mysql.MysqlConnector;
import com.alibaba.otter.canal.parse.driver.mysql.MysqlQueryExecutor;
import com.alibaba.otter.canal.parse.driver.mysql.MysqlUpdateExecutor;
import com.alibaba.otter.canal.parse.driver.mysql.packets.HeaderPacket;
import com.alibaba.otter.canal.parse.driver.mysql.packets.client.BinlogDumpCommandPacket;
import com.alibaba.otter.canal.parse.driver.mysql.packets.server.ResultSetPacket;
import com.alibaba.otter.canal.parse.driver.mysql.utils.PacketManager;
import com.taobao.tddl.dbsync.binlog.LogContext;
import com.taobao.tddl.dbsync.binlog.LogDecoder;
import com.taobao.tddl.dbsync.binlog.LogEvent;
import com.taobao.tddl.dbsync.binlog.event.FormatDescriptionLogEvent;

import java.io.IOException;

/**
 * MySQL/MariaDB连接: 查询及binlog dump
 */
public class MysqlConnection {
	private final MySqlSourceConfig config;
	private final MysqlConnector connector;

	/**
	 * connect must be called before any query or dump.
	 */
	public MysqlConnection(MySqlSourceConfig config) {
		this.config = config;
		this.connector = new MysqlConnector(config.getInetSocketAddress(), config.getUsername(), config.getPassword());
	}

	public MysqlConnector getConnector() {
		return connector;
	}

	public void connect() throws IOException {
		connector.connect();
	}

	public void reconnect() throws IOException {
		connector.reconnect();
	}

	public void disconnect() throws IOException {
		connector.disconnect();
	}

	public boolean isConnected() {
		return connector.isConnected();
	}

	/**
	 * 相同配置的新连接(未连接)
	 */
	public MysqlConnection fork() {
		return new MysqlConnection(config);
	}

	/**
	 * Each call creates a new executor on the shared connector.
	 */
	public ResultSetPacket query(String sql) throws IOException {
		return new MysqlQueryExecutor(connector).query(sql);
	}

	/**
	 * dump前的会话设置: 告知主库可处理的checksum; MariaDB以BEGIN查询代替GTID事件(能力2); 心跳周期10秒(纳秒)
	 */
	public void updateSettings() throws IOException {
		MysqlUpdateExecutor executor = new MysqlUpdateExecutor(connector);
		// The master reads these session variables when the dump starts, so they must be set
		// before sendBinlogDump.
		executor.update("set @master_binlog_checksum = @@global.binlog_checksum");
		executor.update("set @mariadb_slave_capability = 2");
		// 10000000000 ns is 10 s, a third of the 30 s read timeout in DirectLogFetcher, so an idle
		// master still sends data before a read times out.
		executor.update("set @master_heartbeat_period = 10000000000");
	}

	public BinlogFormat getBinlogFormat() throws IOException {
		// Takes the Value column of the single matching row; a value other than STATEMENT, ROW or
		// MIXED makes valueOf throw IllegalArgumentException.
		return BinlogFormat.valueOf(query("show variables like 'binlog_format'").getFieldValues().get(1));
	}

	/**
	 * 主库binlog的checksum算法, 供LogContext解码
	 */
	public int getBinlogChecksum() throws IOException {
		String alg = query("select @@global.binlog_checksum").getFieldValues().get(0);
		// Any other algorithm, NONE included, is treated as no checksum.
		return "CRC32".equalsIgnoreCase(alg) ? LogEvent.BINLOG_CHECKSUM_ALG_CRC32 : LogEvent.BINLOG_CHECKSUM_ALG_OFF;
	}

	public void sendBinlogDump(String binlogFileName, Long binlogPosition) throws IOException {
		// Flags 0 asks for a blocking dump that waits for new events instead of ending at the end
		// of the log.
		sendBinlogDump(binlogFileName, binlogPosition, 0);
	}

	private void sendBinlogDump(String binlogFileName, Long binlogPosition, int flags) throws IOException {
		BinlogDumpCommandPacket packet = new BinlogDumpCommandPacket();
		packet.binlogFileName = binlogFileName;
		packet.binlogPosition = binlogPosition;
		packet.slaveServerId = config.getSlaveId();
		byte[] body = packet.toBytes();
		body[5] |= flags; // 标志位的低字节(命令1字节 + 位置4字节之后)
		HeaderPacket header = new HeaderPacket();
		header.setPacketBodyLength(body.length);
		// The replies to this packet are read by DirectLogFetcher, not by a query executor.
		PacketManager.writePkg(connector.getChannel(), header.toBytes(), body);
		// 断开时KILL主库的dump线程
		connector.setDumping(true);
	}

	/**
	 * 从指定位置读取binlog文件, 只解码事务边界及查询事件, 读完该文件或func返回false时结束
	 */
	public void seek(String binlogFileName, Long binlogPosition, SinkFunction<LogEvent> func) throws IOException {
		updateSettings();
		// Binlog version 4 with the master's checksum, so the decoder knows whether events carry a
		// trailing checksum.
		LogContext context = new LogContext(new FormatDescriptionLogEvent(4, getBinlogChecksum()));
		// The non-blocking flag makes the master send EOF at the end of the log, which makes fetch
		// return false and ends the loop.
		sendBinlogDump(binlogFileName, binlogPosition, BinlogDumpCommandPacket.BINLOG_DUMP_NON_BLOCK);
		// The initial buffer matches the socket receive buffer and grows for larger events.
		DirectLogFetcher fetcher = new DirectLogFetcher(connector.getReceiveBufferSize());
		fetcher.start(connector.getChannel());
		LogDecoder decoder = new LogDecoder();
		// Types not registered here, such as row events, come back undecoded.
		decoder.handle(LogEvent.ROTATE_EVENT);
		decoder.handle(LogEvent.FORMAT_DESCRIPTION_EVENT);
		decoder.handle(LogEvent.QUERY_EVENT);
		decoder.handle(LogEvent.XID_EVENT);
		while (fetcher.fetch()) {
			LogEvent event = decoder.decode(fetcher, context);
			// Stops on a null event, when a rotate moves the context to another file, or when func
			// returns false.
			if (event == null || !binlogFileName.equals(context.getLogPosition().getFileName()) || !func.sink(event)) {
				break;
			}
		}
	}

	/**
	 * Constant names match the server's binlog_format values, which getBinlogFormat relies on.
	 */
	public enum BinlogFormat {
		STATEMENT, ROW, MIXED;

		public boolean isRow() {
			return this == ROW;
		}
	}
}
