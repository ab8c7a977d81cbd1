/*
 * Runs a CDCServer inside the test in a temporary home with copied configuration and free loopback
 * ports, then drives it through CLI commands given to CliManager.process, with printed output
 * captured and checked. Interactive commands read their answers from one scripted System.in, set
 * before the server starts and consumed in order. The tests therefore rely on NAME_ASCENDING order
 * (a_, then the b_ tests alphabetically, then c_), and later tests reuse extracts, files and
 * connections left by earlier ones. c_ shuts the server down over JMX, so it must run last.
 */
package cn.jalrenia.cdc.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.jalrenia.cdc.alarm.LogAlarmHandler;
import cn.jalrenia.cdc.cli.CliManager;
import cn.jalrenia.cdc.cli.CliStarter;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.subcription.model.SubscriptionInfo;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * 服务在测试内启动(主目录为临时目录，JMX在空闲的回环端口)，命令行经 CliManager.process 管理它
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CDCServerCliTest {

	private static File home;
	private static CDCServer server;
	private static int mngPort;
	private static int dataPort;

	@BeforeClass
	public static void startServer() throws Exception {
		home = Files.createTempDirectory("cdc-home").toFile();
		File conf = new File(home, "conf");
		// Only these four files are copied from the working directory's conf; cdc.properties is
		// written separately below so its ports can be changed.
		for (String name : new String[] { "cdc-server.xml", "jmx.access", "jmx.password", "spring/oracle-extract.xml" }) {
			FileUtils.copyFile(new File("conf", name), new File(conf, name));
		}
		// The literal values 11112 and 11111 in the copied cdc.properties are replaced with free
		// ports, which the management (JMX) and data-service connections then use.
		mngPort = freePort();
		String props = FileUtils.readFileToString(new File("conf/cdc.properties"), StandardCharsets.UTF_8)
				.replace("=11112", "=" + mngPort).replace("=11111", "=" + (dataPort = freePort()));
		FileUtils.writeStringToFile(new File(conf, "cdc.properties"), props, StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(home, "e.properties"), "k1=v1\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(home, "f.xml"),
				"<FilterConfig><schema name=\"shop\"><table name=\"orders\"/></schema></FilterConfig>", StandardCharsets.UTF_8);
		String ora = FileUtils.readFileToString(new File("conf/example/oracle-extract.properties"), StandardCharsets.UTF_8)
				.replace("mem:ora", "mem:cli");
		FileUtils.writeStringToFile(new File(home, "o1.properties"), ora, StandardCharsets.UTF_8);
		// o2 differs only in naming a driver class that cannot be loaded, so its run fails and
		// raises the alarm asserted for extract o2.
		FileUtils.writeStringToFile(new File(home, "o2.properties"), ora.replace("=cn.jalrenia.cdc.stubs.oracle.OracleStandInDriver", "=no.such.Driver"), StandardCharsets.UTF_8);
		// addconf 与 updateconf 的交互输入
		String input = "e1\n0/10 * * * * ?\n3\n" + home + "/e.properties\n" + home + "/f.xml\nfalse\n"
				+ "e1\n0/20 * * * * ?\n2\n`\n```\n\n\n\n\n" + "nosuch\n``\n";
		// Each of o1 and o2 gets one answer block (id, one-second cron, 1, properties file, filter
		// file, false); the two addconf calls in the schedule test consume them in this order.
		for (String id : new String[] { "o1", "o2" }) {
			input += id + "\n0/1 * * * * ?\n1\n" + home + "/" + id + ".properties\nconf/example/oracle-TableFilterConfig.xml\nfalse\n";
		}
		// sublist 查看客户端详情后退出
		input += "c9\n`\n";
		// Stdin must be replaced before startServer, and the blocks above must stay in the same
		// order as the interactive commands that run in test-name order, or later prompts read the
		// wrong answers.
		System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
		server = CDCServer.startServer(home.getPath());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// close runs even after c_ has shut the server down; stop is called only if the server
		// still reports it is running.
		run("close");
		if (server.isStart()) {
			server.stop();
		}
		FileUtils.deleteQuietly(home);
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the OS pick a free port, which is closed again before being returned
		// so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * System.out is swapped to collect the command's output and restored in finally, so a failing
	 * command does not leave stdout redirected for later tests.
	 */
	private static String run(String line) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			CliManager.getInstance().process(CliStarter.formatCommandLines(line));
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void a_econnWithWrongPasswordIsRefused() throws Exception {
		// A refused connection must leave the CLI unconnected, which the following elist checks; a
		// non-numeric port is rejected with its own message.
		assertTrue(run("econn `127.0.0.1 " + mngPort + " admin wrong`").contains("无法建立抽取实例连接"));
		assertTrue(run("elist").contains("尚未连接CDCServer"));
		assertTrue(run("econn `127.0.0.1 abc admin admin`").contains("端口非有效数字"));
	}

	@Test
	public void b_extractConfigLifecycle() throws Exception {
		assertTrue(run("econn `127.0.0.1 " + mngPort + " admin admin`").contains("成功连接到服务器"));
		assertTrue(run("addconf").contains("增加抽取配置成功"));
		// The elist row is matched as id, cron, auto-start flag and state, with any whitespace
		// between columns.
		assertTrue(run("elist").matches("(?s).*e1\\s+0/10 \\* \\* \\* \\* \\?\\s+false\\s+Stop.*"));
		String conf = run("conf e1");
		assertTrue(conf, conf.contains("mysql-extract.xml") && conf.contains("k1 = v1") && conf.contains("orders"));
		assertTrue(run("conf nosuch").contains("nosuch"));

		// addtable and deltable change conf/e1/TableFilterConfig.xml on disk, which is read
		// directly to check that t3 remains and t2 is gone.
		run("addtable `e1 shop t2,t3`");
		run("deltable `e1 shop t2`");
		String filter = FileUtils.readFileToString(new File(home, "conf/e1/TableFilterConfig.xml"), StandardCharsets.UTF_8);
		assertTrue(filter, filter.contains("\"t3\"") && !filter.contains("\"t2\""));
		run("delschema `e1 shop`");
		assertFalse(run("conf e1").contains("shop"));

		// Reads the second e1 block: new cron 0/20 and type 2, then backtick and blank answers;
		// the asserts expect the earlier extract xml and k1 property to remain.
		String u = run("updateconf"); assertTrue(u, u.contains("更新抽取配置成功"));
		conf = run("conf e1");
		assertTrue(conf, conf.contains("0/20 * * * * ?") && conf.contains("mysql-extract.xml") && conf.contains("k1 = v1"));
		// 服务端未返回配置时，重新输入抽取名称而不是进入第2步
		JMXCDCClient connected = CliVariable.getInstance().getExtractClient();
		// A stub client that reports a connection but returns no config makes updateconf consume
		// "nosuch" and "``"; the real client is restored right after so later commands use it.
		CliVariable.getInstance().setExtractClient(new JMXCDCClient() {
			@Override
			public boolean isConnect() { return true; }
			@Override
			public ExtractConfig getExtractConfig(String id) { return null; }
		});
		u = run("updateconf");
		CliVariable.getInstance().setExtractClient(connected);
		assertFalse(u, u.contains("2.请输入调度表达式"));

		assertTrue(run("delconf e1").contains("删除抽取配置信息成功"));
		assertTrue(run("elist").contains("没有数据抽取信息"));
		// delconf must also remove the extract's directory under conf.
		assertFalse(new File(home, "conf/e1").exists());
		assertTrue(run("nosuchcmd").contains("无法识别"));
	}

	@Test
	public void b_startStatusStopRunTheExtractOnItsSchedule() throws Exception {
		Class.forName("cn.jalrenia.cdc.stubs.oracle.OracleStandInDriver");
		try (Connection db = DriverManager.getConnection("jdbc:standin:oracle:mem:cli", "cdc", "cdc")) {
			db.createStatement().execute("create schema SCOTT");
			db.createStatement().execute("create table SCOTT.T(ID NUMBER(10) PRIMARY KEY, NAME VARCHAR2(20))");
			db.createStatement().executeUpdate("insert into SCOTT.T values (1, 'a')");
		}
		// The appender collects events logged by LogAlarmHandler's logger, where the failing o2
		// run is expected to appear.
		ListAppender<ILoggingEvent> alarms = new ListAppender<ILoggingEvent>();
		alarms.start();
		((Logger) LoggerFactory.getLogger(LogAlarmHandler.class)).addAppender(alarms);
		run("addconf");
		run("addconf");
		assertTrue(run("start o1").contains("启动抽取实例成功"));
		assertTrue(run("start o2").contains("启动抽取实例成功"));
		File data = new File(home, "data/o1");
		// Polls up to 100 × 100 ms = 10 s until data/o1 holds a .cdc file and an alarm has
		// arrived; list returns null while the directory does not exist yet.
		for (int i = 0; i < 100 && (data.list((d, n) -> n.endsWith(".cdc")) == null || data.list((d, n) -> n.endsWith(".cdc")).length == 0 || alarms.list.isEmpty()); i++) {
			Thread.sleep(100);
		}
		assertTrue(run("status o1").contains("Running"));
		assertEquals(1, data.list((d, n) -> n.endsWith(".cdc")).length);
		assertTrue(alarms.list.get(0).getFormattedMessage().contains("extract:[o2]"));
		assertTrue(run("stop o1").contains("停止抽取实例成功"));
		assertTrue(run("status o1").contains("Stop"));
		run("stop o2");
	}

	/**
	 * stopAllExtracts 后 startAllExtracts 重新调度自启动的抽取：调度表达式无效的 x1 被跳过，x2 照常按时运行
	 */
	@Test
	public void b_stopAllThenStartAllExtractsSkipsAFailingId() throws Exception {
		for (String id : new String[] { "x1", "x2" }) {
			// Copies o1's config, so this test depends on the schedule test having added o1
			// earlier in name order; autoStart makes startAllExtracts pick both copies.
			cn.jalrenia.cdc.mng.common.ExtractConfig config = server.getExtractConfig("o1");
			config.setId(id);
			config.setCronExpression(id.equals("x1") ? "no cron" : "0/1 * * * * ?");
			config.setAutoStart(true);
			server.addExtract(config);
		}
		cn.jalrenia.cdc.extract.ExtractScheduler scheduler = CDCServer.BEAN_FACTORY.getBean(cn.jalrenia.cdc.extract.ExtractScheduler.class);
		scheduler.stopAllExtracts();
		scheduler.startAllExtracts();
		// extract.pos for x2 is taken as proof that x2 ran despite x1's invalid cron; waits at
		// most 5 s.
		File pos = new File(home, "data/x2/extract.pos");
		for (int i = 0; i < 50 && !pos.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(pos.exists());
		server.deleteExtract("x1");
		server.deleteExtract("x2");
	}

	@Test
	public void b_subscriberCommands() throws Exception {
		// A real subscriber named c9 subscribes to o1 for column ID of SCOTT.T and then
		// disconnects; the subscription must still be listed through sconn afterwards.
		DataServiceClient subscriber = new DataServiceClient("c9", new InetSocketAddress("127.0.0.1", dataPort), "cdc", "cdc", 5000);
		subscriber.connect();
		subscriber.sub(SubscriptionInfo.fromByteArray(("<subscriptionInfo extractId=\"o1\"><subFilterConfig schemaName=\"SCOTT\">"
				+ "<table name=\"T\"><column name=\"ID\" type=\"Integer\"/></table></subFilterConfig></subscriptionInfo>").getBytes(StandardCharsets.UTF_8)));
		subscriber.disconnect();
		assertTrue(run("sconn `c9 127.0.0.1 " + dataPort + " cdc wrong`").contains("无法建立数据服务连接"));
		assertTrue(run("sconn `c9 127.0.0.1 " + dataPort + " cdc cdc`").contains("成功连接到服务器"));
		// sublist reads "c9" and a backtick from stdin to show that client's details, so these are
		// the last answers in the script.
		String list = run("sublist o1");
		assertTrue(list, list.contains("schema : SCOTT") && list.contains("        ID"));
		run("unsub o1");
		assertTrue(run("sublist o1").contains("没有订阅者信息"));
		assertTrue(run("sclose").length() > 0);
		assertTrue(run("sublist o1").contains("尚未连接数据服务"));
	}

	@Test
	public void c_shutdownOverJmxStopsTheServer() throws Exception {
		JMXCDCClient client = new JMXCDCClient("127.0.0.1", mngPort, "admin", "admin");
		client.connect();
		assertTrue(client.getCDCServerRunningInfo().getDataServiceInfo().isRunning());
		client.shutdown();
		client.close();
		// Shutdown is asynchronous; polls up to 300 × 100 ms = 30 s for the server to report it
		// has stopped.
		for (int i = 0; i < 300 && server.isStart(); i++) {
			Thread.sleep(100);
		}
		assertFalse(server.isStart());
		// The data service must be stopped too; its flag is mapped to 0 or 1 so a failure shows
		// the number.
		assertEquals(0, CDCServer.BEAN_FACTORY.getBean(cn.jalrenia.cdc.dataservice.DataService.class).isStart() ? 1 : 0);
	}
}
