/*
 * Runs the MySQL-protocol extract against a private mariadbd process started once for the whole
 * class. The server gets a row-format binlog, a free loopback port, user cdc, and tables in schema
 * shop. Each test builds a DataExtract through load, which writes conf/<id> files and loads
 * conf/spring/mysql-extract.xml. run starts the extract on a thread, waits until its saved
 * position reaches the server's binlog end, stops it, and turns the written .cdc files into
 * strings. The database is shared, so binlog content builds up across tests. Each test keeps its
 * own position and data dir by using its own extract id.
 */
package cn.jalrenia.cdc.extract.component.mysql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.jalrenia.cdc.common.AbstractCDC;
import cn.jalrenia.cdc.datacache.CDCCacheException;
import cn.jalrenia.cdc.datacache.DataWriter;
import cn.jalrenia.cdc.datacache.file.FileReader;
import cn.jalrenia.cdc.extract.DataExtract;
import cn.jalrenia.cdc.extract.component.DefaultExtractSink;
import cn.jalrenia.cdc.extract.component.ExtractSinkUnProcessException;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.extract.position.ExtractPositionManager;
import cn.jalrenia.cdc.protocol.CDCEntry;
import cn.jalrenia.cdc.server.CDCServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 经conf/spring/mysql-extract.xml装配的DataExtract读取私有MariaDB实例(需安装mariadb-server)的binlog
 */
public class MysqlExtractSourceTest {
	private static File home;
	private static Process mariadbd;
	private static int port;

	@BeforeClass
	public static void startMariaDB() throws Exception {
		home = Files.createTempDirectory("cdc-mysql").toFile();
		// A free loopback port is found by binding port 0 and releasing it.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		String data = home + "/db";
		// Initializing the data directory must exit with status 0 before the server is launched.
		assertEquals(0, new ProcessBuilder("mariadb-install-db", "--no-defaults", "--user=root", "--datadir=" + data,
				"--auth-root-authentication-method=normal").inheritIO().start().waitFor());
		// Row-format binary logging is enabled so row events carry column values. The socket path
		// is what sql() connects through.
		mariadbd = new ProcessBuilder("mariadbd", "--no-defaults", "--user=root", "--datadir=" + data, "--port=" + port,
				"--bind-address=127.0.0.1", "--socket=" + home + "/db.sock", "--log-bin=" + data + "/mysql-bin",
				"--binlog-format=ROW", "--server-id=1", "--log-error=" + home + "/db.err").start();
		waitFor(() -> sql("select 1").equals("1"));
		// Removes anonymous accounts, then creates cdc with select and replication privileges.
		// orders covers decimal, text, unsigned int and varbinary columns; other is outside every
		// filter; lv is used by startLevels.
		sql("delete from mysql.global_priv where user = ''; flush privileges; create user cdc@'%' identified by 'cdc'; grant select, replication slave, replication client on *.* to cdc@'%';"
				+ "create database shop; create table shop.orders (id int primary key, name varchar(20), amount decimal(10,2), note text, qty int unsigned, code varbinary(4));"
				+ "create table shop.other (id int primary key); create table shop.lv (id int primary key)");
		StaticListableBeanFactory beans = new StaticListableBeanFactory();
		CDCServer server = new CDCServer();
		server.setId("test");
		beans.addBean("CDCServer", server);
		// Publishes a CDCServer with id "test" through the static BEAN_FACTORY. cdc.home roots
		// every conf and data path.
		CDCServer.BEAN_FACTORY = beans;
		System.setProperty("cdc.home", home.getAbsolutePath());
	}

	@AfterClass
	public static void stopMariaDB() throws Exception {
		// Waits for the process to end before its data directory is deleted.
		mariadbd.destroy();
		mariadbd.waitFor();
		FileUtils.deleteQuietly(home);
	}

	@Test
	public void rowChangesOfFilteredTableAndResume() throws Exception {
		DataExtract extract = load("m1", "orders", "cdc.extract.start.level=1");
		// "!=" marks a key column and "*" an updated one. An insert has an empty before list and a
		// delete an empty after list. The unsigned 4000000000 and the varbinary in hex come
		// through unchanged. The shop.other insert is filtered, leaving only its bare B, E pair.
		assertEquals(Arrays.asList("B", "INSERT orders  id!=1,name=a,amount=1.50,note=null,qty=4000000000,code=41FF0010", "E",
				"B", "UPDATE orders id!=1,name=a,amount=1.50,note=null,qty=4000000000,code=41FF0010 id!=1,name=b*,amount=1.50,note=x*,qty=4000000000,code=41FF0010", "E",
				"B", "DELETE orders id!=1,name=b,amount=1.50,note=x,qty=4000000000,code=41FF0010 ", "E", "B", "E"),
				run(extract, "insert into shop.orders values (1, 'a', 1.5, null, 4000000000, 0x41FF0010); update shop.orders set name = 'b', note = 'x';"
						+ "delete from shop.orders; insert into shop.other values (1)"));
		// Loading m1 again resumes from its saved position, so only this new row with nulls
		// appears.
		sql("insert into shop.orders values (2, 'c', 2.25, null, null, null)");
		assertEquals(Arrays.asList("B", "INSERT orders  id!=2,name=c,amount=2.25,note=null,qty=null,code=null", "E"),
				run(load("m1", "orders", "cdc.extract.start.level=1"), null));
	}

	@Test
	public void startLevels() throws Exception {
		sql("insert into shop.lv values (1)");
		// Sleeps past one second so the date captured next is later than row 1's event and not
		// later than row 2's. The position is captured after row 2, so a start from it sees only
		// row 3.
		Thread.sleep(1100);
		String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		sql("insert into shop.lv values (2)");
		String position = sql("show master status").replaceAll("^(\\S+)\\s+(\\d+).*", "$1:$2");
		sql("insert into shop.lv values (3)");
		// The level 0 run with DDL enabled reads back far enough to include lv's DDL entry,
		// reported as ALTER, and all three inserts. rows() drops the B/E markers.
		assertEquals(Arrays.asList("ALTER lv  ", "INSERT lv  id!=1", "INSERT lv  id!=2", "INSERT lv  id!=3"),
				rows(run(load("l0", "lv", "cdc.extract.start.level=0\ncdc.extract.ddl=true"), null)));
		assertEquals(Arrays.asList("INSERT lv  id!=3"),
				rows(run(load("l2", "lv", "cdc.extract.start.level=2\ncdc.extract.start.position=" + position), null)));
		assertEquals(Arrays.asList("INSERT lv  id!=2", "INSERT lv  id!=3"),
				rows(run(load("l3", "lv", "cdc.extract.start.level=3\ncdc.extract.start.date=" + date), null)));
	}

	@Test
	public void connectAgainAfterDisconnect() throws Exception {
		DataExtract extract = load("r1", "orders", "cdc.extract.start.level=1");
		// The position manager is initialized before the source connects, and cleanUp releases it
		// at the end.
		extract.getPositionManager().init(new File(home, "data/r1").getPath());
		MysqlExtractSource source = (MysqlExtractSource) extract.getPipes().get(0);
		source.initialize();
		source.connect();
		source.reconnect();
		assertTrue(source.isConnected());
		source.disconnect();
		source.connect();
		assertTrue(source.isConnected());
		source.disconnect();
		extract.getPositionManager().cleanUp();
	}

	/**
	 * 第一个写出器写入后管道停止, 第二个写出器未收到该Entry: 不算处理成功, 不保存位点
	 */
	@Test
	public void sinkStoppedBeforeTheSecondWriterSavesNoPosition() throws Exception {
		DataExtract extract = new DataExtract();
		extract.setPositionManager(new ExtractPositionManager());
		extract.getPositionManager().init(new File(home, "data/s1").getPath());
		DefaultExtractSink sink = new DefaultExtractSink();
		sink.setExtract(extract);
		sink.setRetryPeriod(0);
		List<CDCEntry.Entry> written = new ArrayList<>();
		// The first writer records what it gets. The second stops the sink and then throws, so the
		// entry reaches only one writer.
		sink.setWriters(Arrays.asList(new Writer(written::add), new Writer(e -> {
			sink.stop();
			throw new CDCCacheException("full");
		})));
		sink.start();
		CDCEntry.Entry entry = CDCEntry.Entry.newBuilder().setHeader(CDCEntry.Header.newBuilder().setExtractId("s1")
				.setPosition("p1").setEntryType(CDCEntry.EntryType.TRANSACTIONBEGIN)).build();
		try {
			sink.process(Arrays.asList(entry));
			fail();
		} catch (ExtractSinkUnProcessException e) {
			assertEquals(Arrays.asList(entry), written);
			// The entry did reach the first writer, yet no last position may be recorded.
			assertNull(extract.getLastExtractPostion());
		} finally {
			extract.getPositionManager().cleanUp();
		}
	}

	/**
	 * Adapts a Consumer to DataWriter so each test can decide what a write does.
	 */
	private static class Writer extends AbstractCDC implements DataWriter {
		private final Consumer<CDCEntry.Entry> write;

		Writer(Consumer<CDCEntry.Entry> write) {
			this.write = write;
		}

		@Override
		public void write(CDCEntry.Entry entry) {
			write.accept(entry);
		}
	}

	/**
	 * Writes the address, credentials and extra properties, plus a filter limited to shop.<table>.
	 * cdc.extract.id is set before the context is loaded, and the loaded extract is initialized
	 * before it is returned.
	 */
	private static DataExtract load(String id, String table, String properties) throws Exception {
		File conf = new File(home, "conf/" + id);
		conf.mkdirs();
		Files.write(new File(conf, "extract.properties").toPath(), ("cdc.extract.address=127.0.0.1:" + port
				+ "\ncdc.extract.username=cdc\ncdc.extract.password=cdc\n" + properties).getBytes(StandardCharsets.UTF_8));
		Files.write(new File(conf, "TableFilterConfig.xml").toPath(), ("<FilterConfig><schema name=\"shop\"><table name=\""
				+ table + "\"/></schema></FilterConfig>").getBytes(StandardCharsets.UTF_8));
		System.setProperty("cdc.extract.id", id);
		DataExtract extract = (DataExtract) new FileSystemXmlApplicationContext(
				"file:" + new File("conf/spring/mysql-extract.xml").getAbsolutePath()).getBean("extract");
		extract.initialize();
		return extract;
	}

	/**
	 * 如ExtractJob般运行一次: 执行sql, 等到位点追上主库后在等待事件时停止(不算失败), 返回本次写出的Entry摘要
	 */
	private static List<String> run(DataExtract extract, String sql) throws Exception {
		// Holds a RuntimeException thrown by start on the job thread, so it can be asserted on the
		// test thread.
		AtomicReference<RuntimeException> failure = new AtomicReference<>();
		Thread job = new Thread(() -> {
			try {
				extract.start();
			} catch (RuntimeException e) {
				failure.set(e);
			}
		});
		job.start();
		if (sql != null) {
			// Waits for a Binlog Dump thread in the process list, so the extract is connected
			// before the statements run.
			waitFor(() -> sql("show processlist").contains("Binlog Dump"));
			sql(sql);
		}
		// master[0] is the current binlog file and master[1] its end offset.
		String[] master = sql("show master status").split("\\s+");
		waitFor(() -> {
			ExtractPosition position = extract.getLastExtractPostion();
			// The last extract position is matched as text against the "fileName" and "position"
			// fields it contains.
			return position != null && position.getPosition().contains("\"fileName\":\"" + master[0] + "\",\"position\":" + master[1] + ",");
		});
		// Stop, then join, so no write can happen while the files are being read.
		extract.stop();
		job.join();
		assertNull(failure.get());
		List<String> entries = new ArrayList<>();
		File[] files = new File(home, "data/" + extract.getId()).listFiles((dir, name) -> name.endsWith(".cdc"));
		Arrays.sort(files);
		for (File file : files) {
			FileReader reader = new FileReader();
			reader.open(file.getPath());
			for (CDCEntry.Entry entry : reader.read(Integer.MAX_VALUE)) {
				assertEquals(CDCEntry.DBType.MYSQL, entry.getHeader().getSourceType());
				// Non-row entries become "B" for a transaction begin and "E" for anything else.
				if (entry.getHeader().getEntryType() != CDCEntry.EntryType.ROWDATA) {
					entries.add(entry.getHeader().getEntryType() == CDCEntry.EntryType.TRANSACTIONBEGIN ? "B" : "E");
				}
				for (CDCEntry.RowData row : entry.getRowChange().getRowDatasList()) {
					assertEquals("shop", entry.getHeader().getSchemaName());
					entries.add(String.join(" ", row.getEventType().name(), row.getTableName(), columns(row.getBeforeColumnsList()), columns(row.getAfterColumnsList())));
				}
			}
			reader.close();
			// Each file is deleted after reading, so the next run with the same id returns only
			// new entries.
			assertTrue(file.delete());
		}
		return entries;
	}

	private static String columns(List<CDCEntry.Column> columns) {
		// Example: a non-key updated column name with value b renders as "name=b*", and a key id
		// of 1 renders as "id!=1".
		return columns.stream().map(c -> c.getName() + (c.getIsKey() ? "!=" : "=") + (c.getIsNull() ? "null" : c.getValue())
				+ (c.getUpdated() ? "*" : "")).collect(Collectors.joining(","));
	}

	private static List<String> rows(List<String> entries) {
		// Keeps row strings and drops the one-character B/E markers.
		return entries.stream().filter(e -> e.length() > 1).collect(Collectors.toList());
	}

	private static String sql(String sql) throws Exception {
		// -N and -B give tab-separated rows without headers. stderr is merged, so a failing
		// statement comes back as output text rather than an exception.
		Process process = new ProcessBuilder("mariadb", "--no-defaults", "-uroot", "-S", home + "/db.sock", "-N", "-B", "-e", sql)
				.redirectErrorStream(true).start();
		// Output is read fully before waitFor, so a full pipe cannot block the client process.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
		process.waitFor();
		return out;
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 100 checks 200 ms apart, about 20 s, followed by one final asserted check.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Thread.sleep(200);
		}
		assertTrue(condition.call());
	}
}
