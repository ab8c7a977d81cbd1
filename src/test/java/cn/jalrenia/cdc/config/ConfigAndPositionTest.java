/*
 * Checks the persistent configuration pieces against a temporary directory: position save and
 * reload, filter XML round trips, extract ids kept in cdc.properties, deletion of an extract's
 * directories and cached config, and the independence of an ExpireHashMap clone. Each test writes
 * real files and rereads them through a fresh object, so what is asserted comes from disk rather
 * than from memory.
 */
package cn.jalrenia.cdc.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jalrenia.cdc.common.bean.ExpireHashMap;

import cn.jalrenia.cdc.extract.filter.ExtractFilterConfiger;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.extract.position.ExtractPositionManager;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class ConfigAndPositionTest {

	/**
	 * JUnit creates a new instance for each test, so each test gets its own directory, removed
	 * after it runs.
	 */
	private final File dir = createDir();

	private static File createDir() {
		try {
			return Files.createTempDirectory("cdc-conf").toFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@After
	public void deleteDir() {
		FileUtils.deleteQuietly(dir);
	}

	@Test
	public void positionIsSavedAndReadBackByANewManager() throws Exception {
		ExtractPositionManager manager = new ExtractPositionManager();
		manager.init(dir.getPath());
		// An empty directory holds no position yet, so null is expected.
		assertNull(manager.getLastPosition());
		ExtractPosition position = new ExtractPosition();
		position.setExtractId("e1");
		position.setPosition("{\"currentLogPosition\":{\"fileName\":\"mysql-bin.000001\",\"position\":4}}");
		manager.savePositionAndCleanUp(position);

		// A second manager on the same directory must find the saved position, proving it was
		// written to disk.
		ExtractPositionManager again = new ExtractPositionManager();
		again.init(dir.getPath());
		ExtractPosition read = again.getLastPosition();
		again.cleanUp();
		assertEquals("e1", read.getExtractId());
		assertEquals(position.getPosition(), read.getPosition());
	}

	@Test
	public void filterXmlKeepsSchemasTablesAndCharset() throws Exception {
		String file = new File(dir, "TableFilterConfig.xml").getPath();
		FilterConfig config = new FilterConfig();
		Schema schema = new Schema();
		schema.setName("shop");
		schema.setCharset("GBK");
		Table table = new Table();
		table.setName("orders");
		table.setCharset("UTF-8");
		schema.getTable().add(table);
		config.getSchema().add(schema);
		// The filter is saved to XML and reloaded by a separate configer, so schema, table and
		// charset values must survive the round trip.
		ExtractFilterConfiger configer = new ExtractFilterConfiger(file);
		configer.setFilterConfig(config);
		configer.save();

		ExtractFilterConfiger loaded = new ExtractFilterConfiger(file);
		loaded.load();
		Schema s = loaded.getFilterConfig().getSchema().get(0);
		assertEquals("shop", s.getName());
		assertEquals("GBK", s.getCharset());
		assertEquals("UTF-8", s.getTable().get(0).getCharset());
		// deltable 按名称移除经JMX传来的表
		Table other = new Table();
		other.setName("orders");
		// The removal succeeds only because Table.equals compares names, not charset or identity.
		s.getTable().remove(other);
		assertEquals(0, s.getTable().size());
	}

	@Test
	public void sysConfigAddsAndRemovesExtractIds() throws Exception {
		File file = new File(dir, "cdc.properties");
		FileUtils.writeStringToFile(file, "cdc.extract.global.cronExpression=0 0,30 * * * ?\n", "UTF-8");
		CDCSysConfiger sys = new CDCSysConfiger(file.getPath());
		// An id with no own setting falls back to the global cron expression.
		assertEquals("0 0,30 * * * ?", sys.getCronExpression("any"));
		sys.addOrUpdateExtract(config("a", "oracle-extract.xml"));
		sys.addOrUpdateExtract(config("b", null));
		// Updating "a" with an empty Spring file name keeps the earlier oracle-extract.xml, as the
		// reread below asserts.
		sys.addOrUpdateExtract(config("a", ""));
		CDCSysConfiger reread = new CDCSysConfiger(file.getPath());
		// Ids keep the order of first addition, and updating "a" adds no duplicate.
		assertArrayEquals(new String[] { "a", "b" }, reread.getExtractIds());
		assertEquals("oracle-extract.xml", reread.getSpringXml("a"));
		assertNull(reread.getSpringXml("b"));

		reread.removeExtract("a");
		reread.removeExtract("b");
		assertFalse(reread.existExtract("a"));
		reread.addOrUpdateExtract(config("c", null));
		// After every id is removed, adding "c" leaves only "c" in the file.
		assertArrayEquals(new String[] { "c" }, new CDCSysConfiger(file.getPath()).getExtractIds());
	}

	@Test
	public void deletedExtractLosesItsDirsAndCachedConfig() throws Exception {
		// cdc.properties lists d1, so CDCConfiger knows the extract without any of its
		// configuration having been loaded.
		FileUtils.writeStringToFile(new File(dir, "conf/cdc.properties"), "cdc.extract.ids=d1\n", "UTF-8");
		CDCConfiger.setBaseConfigDir(dir + "/conf");
		CDCConfiger.setBaseDataDir(dir + "/data");
		new CDCConfiger();
		// 重启后尚未读取过配置的采集
		assertTrue(new File(dir, "conf/d1").mkdirs() && new File(dir, "data/d1").mkdirs());
		// Delete must remove both the conf and data directories even though nothing of d1 was
		// loaded.
		CDCConfiger.deleteExtract("d1");
		assertFalse(new File(dir, "conf/d1").exists() || new File(dir, "data/d1").exists());

		ExtractConfig c = config("d2", null);
		c.setProperties(new Properties());
		FilterConfig filter = new FilterConfig();
		filter.getSchema().add(new Schema());
		c.setFilterConfig(filter);
		CDCConfiger.addExtract(c);
		CDCConfiger.deleteExtract("d2");
		c.setFilterConfig(null);
		// Re-adding d2 after its delete, with no filter, must give a null filter, so the cached
		// filter from before the delete is not reused.
		CDCConfiger.updateExtract(c);
		assertNull(CDCConfiger.getExtractFilterConfiger("d2").getFilterConfig());
	}

	@Test
	public void expireMapCloneKeepsItsOwnTimes() {
		ExpireHashMap<String, String> map = new ExpireHashMap<String, String>();
		map.setExpireTime(60000);
		map.put("a", "1");
		// The clone must keep its own entries: removing "a" from the copy leaves it in the
		// original map.
		ExpireHashMap<String, String> copy = (ExpireHashMap<String, String>) map.clone();
		copy.remove("a");
		assertEquals("1", map.get("a"));
	}

	private static ExtractConfig config(String id, String spring) {
		ExtractConfig config = new ExtractConfig();
		config.setId(id);
		config.setSpringFilename(spring);
		return config;
	}
}
