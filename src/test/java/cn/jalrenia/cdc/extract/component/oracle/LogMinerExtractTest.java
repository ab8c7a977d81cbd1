/*
 * Runs the Oracle LogMiner extract, wired by conf/spring/oracle-extract.xml, against a JDBC
 * database reached through OracleStandInDriver. setUp registers a CDCServer with id cdc1, writes
 * conf/ora1/TableFilterConfig.xml from the example filter plus schema HR table E, and loads the
 * example extract.properties into props. connect stores the database URL in props and creates
 * schemas SCOTT and HR with tables T and U. run writes props out, runs a freshly loaded extract,
 * and decodes the .cdc files it leaves. The final test calls LobsUnit, FuntionUtil and
 * OracleEntryUtils directly.
 */
package cn.jalrenia.cdc.extract.component.oracle;

import cn.jalrenia.cdc.common.bean.ColumnInfo;
import cn.jalrenia.cdc.common.bean.TableInfo;
import cn.jalrenia.cdc.common.utils.ExtractUtils;
import cn.jalrenia.cdc.extract.Extract;
import cn.jalrenia.cdc.extract.component.oracle.bean.LobsUnit;
import cn.jalrenia.cdc.extract.component.oracle.bean.OracleMinerConfig;
import cn.jalrenia.cdc.extract.component.oracle.common.FuntionUtil;
import cn.jalrenia.cdc.extract.component.oracle.common.OracleEntryUtils;
import cn.jalrenia.cdc.protocol.CDCEntry;
import cn.jalrenia.cdc.server.CDCServer;
import cn.jalrenia.cdc.stubs.oracle.OracleStandInDriver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The Oracle extract as conf/spring/oracle-extract.xml wires it, run as ExtractJob runs it, against the stand-in.
 */
public class LogMinerExtractTest {
	@Rule
	public TemporaryFolder home = new TemporaryFolder();
	/**
	 * Shared by setUp, connect and run. Tests change it before calling run, and run writes it out
	 * each time.
	 */
	private final Properties props = new Properties();

	@Before
	public void setUp() throws Exception {
		CDCServer server = new CDCServer();
		server.setId("cdc1");
		StaticListableBeanFactory beans = new StaticListableBeanFactory();
		beans.addBean("CDCServer", server);
		CDCServer.BEAN_FACTORY = beans;
		File conf = home.newFolder("conf", "ora1");
		Files.writeString(new File(conf, "TableFilterConfig.xml").toPath(), Files.readString(new File("conf/example/oracle-TableFilterConfig.xml")
				.toPath()).replace("</FilterConfig>", "<schema name=\"HR\"><table name=\"E\"/></schema></FilterConfig>"));
		try (FileInputStream in = new FileInputStream("conf/example/oracle-extract.properties")) {
			props.load(in);
		}
		// Every test runs with a row maximum of 1.
		props.setProperty("cdc.extract.size.row.max", "1");
	}

	@Test
	public void committedDmlGivesEntriesAndSecondRunResumes() throws Exception {
		// Each test uses its own in-memory database name (ora1, ora2, ora3).
		Connection db = connect("jdbc:standin:oracle:mem:ora1");
		Statement st = db.createStatement();
		st.execute("create table HR.E(ID NUMBER(10) PRIMARY KEY)");
		db.setAutoCommit(false);
		st.executeUpdate("insert into SCOTT.T values (1, 'a')");
		st.executeUpdate("insert into SCOTT.U values (1)");
		st.executeUpdate("insert into HR.E values (7)");
		db.commit();
		st.executeUpdate("update SCOTT.T set NAME = 'b', ID = 3 where ID = 1");
		db.commit();
		st.executeUpdate("insert into SCOTT.T values (2, 'x')");
		db.rollback();
		st.executeUpdate("insert into SCOTT.U values (2)");
		db.commit();
		// HR.E is included through the added HR filter, and no SCOTT.U rows are expected. The
		// rolled-back insert of row 2 is absent. "*=" marks key columns.
		assertEquals(Arrays.asList("BEGIN", "SCOTT INSERT T [] [ID*=1, NAME=a]", "HR INSERT E [] [ID*=7]", "END",
				"BEGIN", "SCOTT UPDATE T [ID*=1, NAME=a] [ID*=3, NAME=b]", "END"), run());
		st.executeUpdate("delete from SCOTT.T where ID = 3");
		db.commit();
		// The second run resumes after the first, so only the later delete appears.
		assertEquals(Arrays.asList("BEGIN", "SCOTT DELETE T [ID*=3, NAME=b] []", "END"), run());
	}

	@Test
	public void noLogFilesGivesNothing() throws Exception {
		// Redefines V$LOG to return no rows, so the run must write nothing.
		connect("jdbc:standin:oracle:mem:ora2").createStatement().execute("create or replace view V$LOG as"
				+ " select 1 GROUP#, 1 SEQUENCE#, 1 FIRST_CHANGE#, 'CURRENT' STATUS from dual where 1 = 0");
		assertEquals(Arrays.asList(), run());
	}

	@Test(timeout = 20000)
	public void failedStartStillLetsCleanUpEnd() throws Exception {
		// The driver class does not exist, so start must fail. The 20 s timeout makes the test
		// fail if stop and cleanUp in run's finally block never return.
		props.setProperty("cdc.extract.oracle.driver", "no.such.Driver");
		try {
			run();
			fail();
		} catch (RuntimeException e) {
			// cleanUp in run() returned: the source was marked stopped
		}
	}

	@Test
	public void rowThatCannotBeReadFailsTheRun() throws Exception {
		Connection db = connect("jdbc:standin:oracle:mem:ora3");
		db.setAutoCommit(false);
		db.createStatement().executeUpdate("insert into SCOTT.T values (1, 'a')");
		db.commit();
		// The insert is committed first, and the table is then dropped. Reading that row must then
		// throw instead of finishing the run.
		db.createStatement().execute("drop table SCOTT.T");
		try {
			run();
			fail();
		} catch (RuntimeException e) {
			// the table's info cannot be loaded: no transaction is written as complete without its row
		}
	}

	@Test
	public void lobChunksIntervalsAndZonedTimestamps() throws Exception {
		LobsUnit lobs = new LobsUnit("SCOTT.T");
		lobs.declare(1, "select C into loc_c from SCOTT.T where ID = 1 for update;");
		// Two chunks for the same locator are kept in order under a single LOB.
		lobs.addData(2, "buf_c := '00'; dbms_lob.write(loc_c, 2, 1, buf_c);", true);
		lobs.addData(3, "buf_c := '00'; dbms_lob.write(loc_c, 2, 3, buf_c);", true);
		assertEquals(Arrays.asList("00", "00"), lobs.getLobDatas().values().iterator().next());
		// TO_DSINTERVAL text is rewritten as an INTERVAL DAY TO SECOND literal.
		assertEquals("INTERVAL '+01 02:03:04' DAY(2) TO SECOND(0)", FuntionUtil.getFuntionStringValue("TO_DSINTERVAL('+01 02:03:04')"));
		TableInfo table = new TableInfo("SCOTT", "T");
		ColumnInfo ts = new ColumnInfo();
		ts.setColumnName("TS");
		ts.setColumnType(OracleMinerConstant.ORACLE_TYPES_TIMESTAMPTZ);
		table.addColumn(ts);
		OracleMinerConfig config = new OracleMinerConfig();
		config.setDatetimeFormat("yyyy/MM/dd HH:mm:ss");
		// The TIMESTAMPTZ values in SET and WHERE are reformatted with the configured date format
		// plus the offset written without a colon, e.g. "+08:00" becomes "+0800".
		CDCEntry.RowData row = OracleEntryUtils.parseUpdateStatement((net.sf.jsqlparser.statement.update.Update) ExtractUtils
				.parseStatement("update SCOTT.T set TS = '2020-01-02 03:04:05 +08:00' where TS = '2020-01-01 03:04:05 +08:00'"), table, config).build();
		assertEquals("2020/01/02 03:04:05 +0800", row.getAfterColumns(0).getValue());
		assertEquals("2020/01/01 03:04:05 +0800", row.getBeforeColumns(0).getValue());
	}

	private Connection connect(String url) throws Exception {
		// Loading the class lets it register with DriverManager before getConnection is called.
		Class.forName(OracleStandInDriver.class.getName());
		props.setProperty("cdc.extract.oracle.url", url);
		Connection db = DriverManager.getConnection(url, "scott", "tiger");
		Statement st = db.createStatement();
		st.execute("create schema SCOTT");
		st.execute("create schema HR");
		st.execute("create table SCOTT.T(ID NUMBER(10) CONSTRAINT T_PK PRIMARY KEY, NAME VARCHAR2(20))");
		st.execute("create table SCOTT.U(ID NUMBER(10) PRIMARY KEY)");
		return db;
	}

	/** One run as ExtractJob does it, on a context loaded afresh; gives the entries written. */
	private List<String> run() throws Exception {
		// Writes props each run, so changes made after setUp reach the freshly loaded context.
		try (FileOutputStream out = new FileOutputStream(new File(home.getRoot(), "conf/ora1/extract.properties"))) {
			props.store(out, null);
		}
		System.setProperty("cdc.home", home.getRoot().getPath());
		System.setProperty("cdc.extract.id", "ora1");
		// A new context per call means each run starts from the stored position with no objects
		// left over from the last run.
		FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext("file:" + new File("conf/spring/oracle-extract.xml").getAbsolutePath());
		Extract extract = (Extract) context.getBean("extract");
		extract.initialize();
		try {
			extract.start();
		} finally {
			extract.stop();
			extract.cleanUp();
			context.close();
		}
		List<String> entries = new ArrayList<String>();
		File[] files = new File(home.getRoot(), "data/ora1").listFiles((d, name) -> name.endsWith(".cdc"));
		Arrays.sort(files);
		for (File file : files) {
			try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
				// Each record is a 4-byte length followed by that many bytes of an Entry. Reading
				// stops when the file has no bytes left.
				while (in.available() > 0) {
					byte[] bytes = new byte[in.readInt()];
					in.readFully(bytes);
					entries.addAll(describe(CDCEntry.Entry.parseFrom(bytes)));
				}
			}
			// Deleted so the next run returns only what it wrote.
			file.delete();
		}
		return entries;
	}

	private static List<String> describe(CDCEntry.Entry entry) {
		// Every entry, including begin and end, must carry a 16-character transaction id.
		assertEquals(16, entry.getHeader().getTransactionId().length());
		List<String> lines = new ArrayList<String>();
		switch (entry.getHeader().getEntryType()) {
		case TRANSACTIONBEGIN:
			lines.add("BEGIN");
			break;
		case TRANSACTIONEND:
			lines.add("END");
			break;
		default:
			for (CDCEntry.RowData row : entry.getRowChange().getRowDatasList()) {
				lines.add(entry.getHeader().getSchemaName() + " " + row.getEventType() + " " + row.getTableName() + " "
						+ columns(row.getBeforeColumnsList()) + " " + columns(row.getAfterColumnsList()));
			}
		}
		return lines;
	}

	private static List<String> columns(List<CDCEntry.Column> columns) {
		List<String> texts = new ArrayList<String>();
		for (CDCEntry.Column column : columns) {
			// Key columns render as "*=". Values are printed as stored, without a null marker.
			texts.add(column.getName() + (column.getIsKey() ? "*=" : "=") + column.getValue());
		}
		return texts;
	}
}
