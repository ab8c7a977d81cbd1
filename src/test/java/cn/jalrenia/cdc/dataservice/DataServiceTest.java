/*
 * Runs the data service end to end. FileWriter writes change entries as .cdc files under data/e1,
 * DataService serves them on a free local port with a CDCMsgMetaManager rooted in the temporary
 * home, and DataServiceClient reads them back. setUp must run before any service is built, because
 * it writes conf/cdc.properties and points CDCConfiger at it. tearDown stops whatever service a
 * test left running. The tests cover login errors, subscription filtering and value typing, ack
 * and rollback cursors across restarts, the file-level list/get/ack calls, concurrent requests on
 * one client, and the writer's file switching.
 */
package cn.jalrenia.cdc.dataservice;

import static org.junit.Assert.*;

import cn.jalrenia.cdc.common.subcription.model.SubscriptionInfo;
import cn.jalrenia.cdc.config.CDCConfiger;
import cn.jalrenia.cdc.datacache.file.FileWriter;
import cn.jalrenia.cdc.dataservice.client.BatchMsgData;
import cn.jalrenia.cdc.dataservice.client.CDCDataClientException;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.dataservice.client.RowDataInfo;
import cn.jalrenia.cdc.dataservice.client.example.SubscriberExample;
import cn.jalrenia.cdc.dataservice.position.DataFilePosition;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.ErrorMsg;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.MsgType;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Request;
import cn.jalrenia.cdc.dataservice.protocol.DataServiceProtocol.Response;
import cn.jalrenia.cdc.dataservice.subscription.CDCMsgMetaManager;
import cn.jalrenia.cdc.protocol.CDCEntry;
import cn.jalrenia.cdc.protocol.CDCEntry.EventType;
import cn.jalrenia.cdc.protocol.ClientIdentity;

import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 数据服务与订阅客户端：以FileWriter写入的数据文件，经DataService与DataServiceClient端到端 */
public class DataServiceTest {
	/**
	 * Subscription for extract e1 that keeps only schema S, table T, with eight typed columns. A
	 * pulled row carries its values in this column order, so index 1 is ID and index 7 is NOTE in
	 * the assertions below. SECRET, which row() also writes, is not listed here.
	 */
	private static final String XML = "<subscriptionInfo extractId=\"e1\"><subFilterConfig schemaName=\"S\"><table name=\"T\">"
			+ "<column name=\"NAME\" type=\"String\"/><column name=\"ID\" type=\"Integer\"/><column name=\"PRICE\" type=\"Number\"/>"
			+ "<column name=\"AMOUNT\" type=\"BigNumber\"/><column name=\"DATA\" type=\"Binary\"/><column name=\"FLAG\" type=\"Boolean\"/>"
			+ "<column name=\"TS\" type=\"Date\"/><column name=\"NOTE\" type=\"String\"/></table></subFilterConfig></subscriptionInfo>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Temporary root that all conf, data and dataservice paths are built from.
	 */
	private String home;
	/**
	 * Set by startService and reused by connect and by the raw socket checks.
	 */
	private int port;
	private DataService service;

	@Before
	public void setUp() throws Exception {
		home = tmp.getRoot().getPath();
		// Both e1 and e10 are listed. subscribePullAckRollbackRestartUnsub subscribes a second
		// client to e10.
		FileUtils.writeStringToFile(new File(home, "conf/cdc.properties"), "cdc.extract.ids=e1,e10\n", "utf-8");
		CDCConfiger.setBaseConfigDir(home + "/conf");
		// Constructed only after setBaseConfigDir. The instance itself is discarded, so only what
		// its constructor does matters.
		new CDCConfiger();
		// data/e1 exists before any writer or service touches it.
		new File(home, "data/e1").mkdirs();
	}

	@After
	public void tearDown() {
		// Tests that already stopped their service, or never started one, fall through without a
		// second stop.
		if (service != null && service.isStart()) {
			service.stop();
		}
	}

	/** 如服务端装配：ip、端口、用户、密码、数据目录及元数据管理 */
	private void startService(DataService.DataMsgStrategy strategy) throws Exception {
		// Binding port 0 yields a free port, which is released before the service binds it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		service = new DataService();
		service.setIp("127.0.0.1");
		service.setPort(port);
		service.setUsername("cdc");
		service.setPassword("pwd");
		service.setDataDir(home + "/data");
		CDCMsgMetaManager meta = new CDCMsgMetaManager();
		meta.setDataServiceDir(home + "/dataservice");
		meta.setDataDir(home + "/data");
		service.setMetaManager(meta);
		// Short expiry and check period, so the disconnected-client cleanup awaited in
		// subscribePullAckRollbackRestartUnsub falls within that test's 50 × 100 ms polling loop.
		service.setClientDisconnectExpriedClearTime(100);
		service.setTimeExpriedCheckThreadPeriod(100);
		service.setDataMsgStrategy(strategy);
		service.start();
		// Retries a bare TCP connect up to 52 times, 100 ms apart, and rethrows on the last
		// failure, so no test talks to a listener that is not yet accepting.
		for (int i = 0;; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (Exception e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
	}

	private DataServiceClient connect(String password) {
		// Fixed client id c1 with a 5000 timeout. The password is a parameter so a test can log in
		// with a wrong one.
		DataServiceClient client = new DataServiceClient("c1", new InetSocketAddress("127.0.0.1", port), "cdc", password, 5000);
		client.connect();
		return client;
	}

	/**
	 * Each call starts and stops its own FileWriter. subscribePullAckRollbackRestartUnsub and
	 * fileApi expect two calls to leave two separate .cdc files.
	 */
	private void writeFile(CDCEntry.Entry... entries) {
		FileWriter writer = new FileWriter();
		writer.setDataDir(home + "/data/e1");
		writer.start();
		for (CDCEntry.Entry entry : entries) {
			writer.write(entry);
		}
		writer.stop();
	}

	private static CDCEntry.Entry entry(String schema, CDCEntry.RowData... rows) {
		return CDCEntry.Entry.newBuilder()
				.setHeader(CDCEntry.Header.newBuilder().setExtractId("e1").setSchemaName(schema).setEntryType(CDCEntry.EntryType.ROWDATA))
				.setRowChange(CDCEntry.RowChange.newBuilder().addAllRowDatas(Arrays.asList(rows))).build();
	}

	/**
	 * A null value becomes isNull=true with an empty string, because protobuf builder setters do
	 * not accept null.
	 */
	private static CDCEntry.Column col(String name, int sqlType, String value) {
		return CDCEntry.Column.newBuilder().setName(name).setSqlType(sqlType).setIsNull(value == null).setValue(value == null ? "" : value).build();
	}

	/** 插入、更新取新值，删除取旧值 */
	private static CDCEntry.RowData row(String table, EventType type, int id) {
		// Values are chosen per SQL type: a DECIMAL beyond long range, hex text for the BLOB, "Y"
		// for the CHAR flag, and a null NOTE.
		List<CDCEntry.Column> cols = Arrays.asList(col("ID", Types.INTEGER, String.valueOf(id)), col("SECRET", Types.VARCHAR, "x"),
				col("NAME", Types.VARCHAR, "n" + id), col("PRICE", Types.DOUBLE, "1.5"), col("AMOUNT", Types.DECIMAL, "12345678901234567890.12"),
				col("DATA", Types.BLOB, "0aff"), col("FLAG", Types.CHAR, "Y"), col("TS", Types.TIMESTAMP, "2024-01-02 03:04:05"),
				col("NOTE", Types.VARCHAR, null));
		CDCEntry.RowData.Builder b = CDCEntry.RowData.newBuilder().setTableName(table).setEventType(type);
		return (type == EventType.DELETE ? b.addAllBeforeColumns(cols) : b.addAllAfterColumns(cols)).build();
	}

	/** 每行：操作类型、表名、ID */
	private static List<String> rows(BatchMsgData batch) {
		// Formats each row as "operType table ID". For example, row("T", INSERT, 1) is expected
		// back as "1 T 1", with update as 2 and delete as 3.
		List<String> rows = new ArrayList<String>();
		for (RowDataInfo row : batch.getDatas()) {
			rows.add(row.getOperType() + " " + row.getTablename() + " " + row.getColumnValues().get(1));
		}
		return rows;
	}

	@Test
	public void wrongPasswordAndPullWithoutSubscription() throws Exception {
		startService(DataService.DataMsgStrategy.DELETE);
		try {
			connect("bad");
			fail();
		} catch (CDCDataClientException e) {
			// A wrong password fails connect itself with the server's 401 text.
			assertEquals("401:The password is not correct for username[cdc].", e.getMessage());
		}
		DataServiceClient client = connect("pwd");
		// Login succeeds, but pulling before sub is refused.
		client.handShark();
		try {
			client.getMsgBatch("e1", 10);
			fail();
		} catch (CDCDataClientException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("did not Subscribe,please Subscribe first."));
		}
		client.disconnect();
		// 无法解析的登录请求：应答只含异常信息，不含服务端堆栈
		try (Socket s = new Socket("127.0.0.1", port)) {
			// The server sends one length-prefixed frame first; it is read and discarded before
			// the test speaks. Frames are a 4-byte big-endian length followed by protobuf bytes.
			DataInputStream in = new DataInputStream(s.getInputStream());
			in.readFully(new byte[in.readInt()]);
			// A single 0xFF body cannot be parsed as an authentication message.
			byte[] req = Request.newBuilder().setType(MsgType.CLIENTAUTHENTICATION).setBody(ByteString.copyFrom(new byte[] { -1 })).build().toByteArray();
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(req.length);
			out.write(req);
			byte[] resp = new byte[in.readInt()];
			in.readFully(resp);
			String msg = ErrorMsg.parseFrom(Response.parseFrom(resp).getBody()).getErrorMessage();
			// No line in the error text may look like a stack frame ("\tat ").
			assertTrue(msg, msg.startsWith("something goes wrong in server") && !msg.contains("\tat "));
		}
	}

	@Test
	public void subscribePullAckRollbackRestartUnsub() throws Exception {
		startService(DataService.DataMsgStrategy.DELETE);
		DataServiceClient client = connect("pwd");
		client.sub(SubscriptionInfo.fromByteArray(XML.getBytes("utf-8")));
		// Client c2 subscribes to e10 and leaves, so the e1 listing must contain c1 alone.
		DataServiceClient other = new DataServiceClient("c2", new InetSocketAddress("127.0.0.1", port), "cdc", "pwd", 5000);
		other.connect();
		other.sub(SubscriptionInfo.fromByteArray(XML.replace("\"e1\"", "\"e10\"").getBytes("utf-8")));
		other.disconnect();
		assertEquals(Collections.singletonList("c1"), client.getClientIdsByExtractId("e1"));
		assertEquals("S", client.getClientSubInfosByExtractId("e1").get(0).getFilterConfig().getSchemaName());
		// The first file holds T insert 1, T2 insert 9 (other table), T update 2, and a schema S2
		// insert 8; the second holds T delete 3 and T insert 4. Only S.T rows pass the
		// subscription, so the pull sequence is 1, 2, 3, 4.
		writeFile(entry("S", row("T", EventType.INSERT, 1), row("T2", EventType.INSERT, 9), row("T", EventType.UPDATE, 2)),
				entry("S2", row("T", EventType.INSERT, 8)));
		writeFile(entry("S", row("T", EventType.DELETE, 3), row("T", EventType.INSERT, 4)));
		File[] files = new File(home, "data/e1").listFiles((d, n) -> n.endsWith(".cdc"));
		// Sorted by name. The test treats files[0] as the first file written.
		Arrays.sort(files);

		// A batch of 2 yields exactly insert 1 and update 2, because the T2 and S2 rows in between
		// are filtered out.
		BatchMsgData batch = client.getMsgBatch("e1", 2);
		assertEquals(Arrays.asList("1 T 1", "2 T 2"), rows(batch));
		List<Object> values = batch.getDatas().get(0).getColumnValues();
		List<String> types = new ArrayList<String>();
		for (Object value : values) {
			types.add(value == null ? null : value.getClass().getSimpleName());
		}
		// The subscription types map to Java classes: Integer to Long, Number to Double, BigNumber
		// to BigDecimal, Binary "0aff" to byte[] {10, -1}, Boolean from "Y" to true, Date to
		// Timestamp, and a null NOTE stays null.
		assertEquals(Arrays.asList("String", "Long", "Double", "BigDecimal", "byte[]", "Boolean", "Timestamp", null), types);
		assertEquals("[n1, 1, 1.5, 12345678901234567890.12, [10, -1], true, 2024-01-02 03:04:05.0, null]",
				Arrays.deepToString(values.toArray()));
		client.ackMsg(batch.getBatchId(), "e1");

		// Batch 3 is pulled but not acked. After rollbackMsg, the same row is delivered again and
		// then acked.
		assertEquals(Arrays.asList("3 T 3"), rows(client.getMsgBatch("e1", 1)));
		client.rollbackMsg("e1");
		batch = client.getMsgBatch("e1", 1);
		assertEquals(Arrays.asList("3 T 3"), rows(batch));
		client.ackMsg(batch.getBatchId(), "e1");
		client.disconnect();
		// 断开连接的客户端，其读取器在超期后被清理
		ClientIdentity id = new ClientIdentity("e1", "c1");
		// Polls up to 5 s for the reader of (e1, c1) to be removed. Passing false keeps the lookup
		// from creating a new one.
		for (int i = 0; i < 50 && service.getDataMsgService(id, false) != null; i++) {
			Thread.sleep(100);
		}
		assertNull(service.getDataMsgService(id, false));

		// 重启后从最后确认处继续；所有订阅者都已读过的数据文件被删除
		service.stop();
		// With the DELETE strategy and c1 as the only subscriber, files[0] (fully acked) is
		// expected to go. files[1] still holds the unread insert 4.
		startService(DataService.DataMsgStrategy.DELETE);
		for (int i = 0; i < 50 && files[0].exists(); i++) {
			Thread.sleep(100);
		}
		assertFalse(files[0].exists());
		assertTrue(files[1].exists());
		client = connect("pwd");
		// Reading resumes after the last ack at delete 3, leaving only insert 4.
		assertEquals(Arrays.asList("1 T 4"), rows(client.getMsgBatch("e1", 10)));
		client.unSub("e1");
		assertEquals(Collections.emptyList(), client.getClientIdsByExtractId("e1"));
		// Unsubscribing also removes the stored subscription record file for e1 and c1.
		assertFalse(new File(home, "dataservice/e1~-c1.sub").exists());
		client.disconnect();
	}

	@Test
	public void subscriberExample() throws Exception {
		// Data is written before the service starts, so it is already on disk at first read.
		writeFile(entry("S", row("T", EventType.INSERT, 1)));
		startService(DataService.DataMsgStrategy.DELETE);
		File xml = new File(home, "sub.xml");
		FileUtils.writeStringToFile(xml, XML, "utf-8");
		// Arguments in order: ip, port, username, password, client id, subscription XML path.
		SubscriberExample.main(new String[] { "127.0.0.1", String.valueOf(port), "cdc", "pwd", "c1", xml.getPath() });
		// 示例已确认全部数据
		assertNull(connect("pwd").getMsgBatch("e1", 10));
	}

	@Test
	public void fileApi() throws Exception {
		writeFile(entry("S", row("T", EventType.INSERT, 1)));
		writeFile(entry("S", row("T", EventType.INSERT, 2)));
		// NONE strategy: files stay on disk, so handing them out and restarting can be observed.
		startService(DataService.DataMsgStrategy.NONE);
		// This constructor takes the extract id instead of a client id.
		DataServiceClient client = new DataServiceClient(new InetSocketAddress("127.0.0.1", port), "cdc", "pwd", "e1", 5000);
		client.connect();
		List<String> files = client.list();
		// One file per writeFile call.
		assertEquals(2, files.size());
		// 以clientId构造的客户端，抽取id由setExtractId给出
		DataServiceClient byId = new DataServiceClient("c1", new InetSocketAddress("127.0.0.1", port), "cdc", "pwd", 5000);
		byId.setExtractId("e1");
		byId.connect();
		assertEquals(files, byId.list());
		byId.disconnect();
		// get hands out the first file. rollback makes the next get return the same file again.
		assertEquals(files.get(0), client.get());
		client.rollback();
		assertEquals(files.get(0), client.get());
		// 未确认的文件在重启后再次取到
		service.stop();
		startService(DataService.DataMsgStrategy.NONE);
		client = new DataServiceClient(new InetSocketAddress("127.0.0.1", port), "cdc", "pwd", "e1", 5000);
		client.connect();
		// Because nothing was acked before the stop, the restarted service starts again from the
		// first file.
		assertEquals(files.get(0), client.get());
		client.ack(files.get(0));
		// Acking leaves a marker file named after the data file plus ".ovr".
		assertTrue(new File(files.get(0) + ".ovr").exists());
		assertEquals(files.get(1), client.get());
		client.rollback();
		assertEquals(files.get(1), client.get());
		// After the last file is handed out, get returns null.
		assertNull(client.get());
		client.disconnect();
	}

	/** 同一实例停止后再启动；绑定端口失败后停止 */
	@Test
	public void restartAndStopAfterFailedBind() throws Exception {
		startService(DataService.DataMsgStrategy.NONE);
		service.stop();
		// The same instance is started again. The connect retry absorbs the time until its
		// listener accepts, up to 52 attempts.
		service.start();
		DataServiceClient client = null;
		for (int i = 0; client == null; i++) {
			try {
				client = connect("pwd");
			} catch (CDCDataClientException e) {
				if (i > 50) throw e;
				Thread.sleep(100);
			}
		}
		client.disconnect();
		service.stop();
		// Shares the first service's meta manager. Its port is held open by busy, so the bind
		// inside start fails.
		DataService other = new DataService();
		other.setDataDir(home + "/data");
		other.setMetaManager(service.getMetaManager());
		try (ServerSocket busy = new ServerSocket(0)) {
			other.setPort(busy.getLocalPort());
			other.start();
			other.stop();
		}
		assertFalse(other.isStart());
	}

	/** 同一客户端两个线程并发请求各得其应答；服务端不应答时按soTimeout超时 */
	@Test(timeout = 30000)
	public void concurrentRequestsAndReadTimeout() throws Exception {
		startService(DataService.DataMsgStrategy.NONE);
		DataServiceClient client = connect("pwd");
		// Collects failures from both threads. One thread sends 100 handShark calls while the main
		// thread sends 100 listing requests on the same client, and the test passes only if
		// neither loop throws.
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread t = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) client.handShark();
			} catch (Throwable e) {
				errors.add(e);
			}
		});
		t.start();
		try {
			for (int i = 0; i < 100; i++) client.getClientIdsByExtractId("e1");
		} catch (Throwable e) {
			errors.add(e);
		}
		t.join();
		assertEquals(Collections.emptyList(), errors);
		try (ServerSocket silent = new ServerSocket(0)) {
			try {
				// The socket accepts at the OS level but never answers, so the 300 timeout makes
				// connect fail with a SocketTimeoutException as its cause.
				new DataServiceClient("c1", new InetSocketAddress("127.0.0.1", silent.getLocalPort()), "cdc", "pwd", 300).connect();
				fail();
			} catch (CDCDataClientException e) {
				assertTrue(e.getCause() instanceof SocketTimeoutException);
			}
		}
	}

	/** 未配类型的列；并发确认；超过映射大小的订阅不破坏已存的订阅记录 */
	@Test
	public void subscriberRecords() throws Exception {
		startService(DataService.DataMsgStrategy.NONE);
		DataServiceClient client = connect("pwd");
		// NOTE is given no type here. The pulled row still has eight values, with NOTE as null.
		client.sub(SubscriptionInfo.fromByteArray(XML.replace("<column name=\"NOTE\" type=\"String\"/>", "<column name=\"NOTE\"/>").getBytes("utf-8")));
		writeFile(entry("S", row("T", EventType.INSERT, 1)));
		List<Object> values = client.getMsgBatch("e1", 10).getDatas().get(0).getColumnValues();
		assertEquals(8, values.size());
		assertNull(values.get(7));

		// 订阅记录过半映射大小时，并发确认的写入不得交叠
		StringBuilder cols = new StringBuilder();
		// Builds 100 extra columns. At i == 24, with 25 columns, it subscribes once with that
		// larger record; the full 100-column version is tried at the end.
		for (int i = 0; i < 100; i++) {
			cols.append("<column name=\"C").append(i).append("\" type=\"String\"/>");
			if (i == 24) {
				client.sub(SubscriptionInfo.fromByteArray(XML.replace("</table>", cols + "</table>").getBytes("utf-8")));
			}
		}
		CDCMsgMetaManager meta = (CDCMsgMetaManager) service.getMetaManager();
		ClientIdentity id = new ClientIdentity("e1", "c1");
		List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
		// Two threads each call updateCursor 2000 times for (e1, c1) directly on the meta manager.
		// The test passes only if neither throws.
		Runnable acks = () -> {
			try {
				for (int i = 0; i < 2000; i++) meta.updateCursor(id, new DataFilePosition("a.cdc"));
			} catch (Throwable e) {
				errors.add(e);
			}
		};
		Thread t = new Thread(acks);
		t.start();
		acks.run();
		t.join();
		assertEquals(Collections.emptyList(), errors);
		try {
			// The 100-column subscription must be refused with CDCDataClientException. After a
			// restart, the stored record must still list c1.
			client.sub(SubscriptionInfo.fromByteArray(XML.replace("</table>", cols + "</table>").getBytes("utf-8")));
			fail();
		} catch (CDCDataClientException e) {
		}
		client.disconnect();
		service.stop();
		startService(DataService.DataMsgStrategy.NONE);
		assertEquals(Collections.singletonList("c1"), connect("pwd").getClientIdsByExtractId("e1"));
	}

	/** 到期的数据文件被归档，且不再为该id新开空文件；一条记录分几次读到时仍读全 */
	@Test
	public void dataFileSwitchesOnExpiryAndReadsRecordsInPieces() throws Exception {
		FileWriter writer = new FileWriter();
		writer.setDataDir(home + "/data/e1");
		// Switch period 300 ms, checked every 50 ms.
		writer.setSwitchFilePeriod(300);
		writer.setSwitchFilePeriodTimeUnit("MILLISECONDS");
		writer.setCheckSwitchFilePeriod(50);
		writer.setCheckSwitchFilePeriodTimeUnit("MILLISECONDS");
		writer.start();
		writer.write(entry("S", row("T", EventType.INSERT, 1)));
		writer.write(entry("S", row("T", EventType.INSERT, 2)));
		File dir = new File(home, "data/e1");
		// Waits up to 5 s for the first .cdc file, then 500 ms more, which is longer than the
		// switch period. Exactly one file may be in the directory, meaning no new empty file was
		// opened after the switch.
		for (int i = 0; i < 50 && dir.list((d, n) -> n.endsWith(".cdc")).length == 0; i++) {
			Thread.sleep(100);
		}
		Thread.sleep(500);
		String[] names = dir.list();
		writer.stop();
		assertEquals(1, names.length);

		cn.jalrenia.cdc.datacache.file.FileReader reader = new cn.jalrenia.cdc.datacache.file.FileReader();
		reader.open(new File(dir, names[0]).getPath());
		// Replaces FileReader's private input stream with one whose array reads return at most 16
		// bytes. read(10) must still assemble both whole entries.
		java.lang.reflect.Field input = reader.getClass().getDeclaredField("input");
		input.setAccessible(true);
		input.set(reader, new java.io.DataInputStream(new java.io.FilterInputStream((java.io.InputStream) input.get(reader)) {
			@Override
			public int read(byte[] b, int off, int len) throws java.io.IOException {
				return super.read(b, off, Math.min(len, 16));
			}
		}));
		assertEquals(2, reader.read(10).size());
		reader.close();
	}
}
