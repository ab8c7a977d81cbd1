package cn.jalrenia.cdc.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import cn.jalrenia.cdc.extract.filter.ExtractFilterConfiger;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.extract.position.ExtractPosition;
import cn.jalrenia.cdc.extract.position.ExtractPositionManager;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

public class ConfigAndPositionTest {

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
		assertNull(manager.getLastPosition());
		ExtractPosition position = new ExtractPosition();
		position.setExtractId("e1");
		position.setPosition("{\"currentLogPosition\":{\"fileName\":\"mysql-bin.000001\",\"position\":4}}");
		manager.savePositionAndCleanUp(position);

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
		s.getTable().remove(other);
		assertEquals(0, s.getTable().size());
	}

	@Test
	public void sysConfigAddsAndRemovesExtractIds() throws Exception {
		File file = new File(dir, "cdc.properties");
		FileUtils.writeStringToFile(file, "cdc.extract.global.cronExpression=0 0,30 * * * ?\n", "UTF-8");
		CDCSysConfiger sys = new CDCSysConfiger(file.getPath());
		assertEquals("0 0,30 * * * ?", sys.getCronExpression("any"));
		sys.addOrUpdateExtract(config("a", "oracle-extract.xml"));
		sys.addOrUpdateExtract(config("b", null));
		sys.addOrUpdateExtract(config("a", ""));
		CDCSysConfiger reread = new CDCSysConfiger(file.getPath());
		assertArrayEquals(new String[] { "a", "b" }, reread.getExtractIds());
		assertEquals("oracle-extract.xml", reread.getSpringXml("a"));
		assertNull(reread.getSpringXml("b"));

		reread.removeExtract("a");
		reread.removeExtract("b");
		assertFalse(reread.existExtract("a"));
		reread.addOrUpdateExtract(config("c", null));
		assertArrayEquals(new String[] { "c" }, new CDCSysConfiger(file.getPath()).getExtractIds());
	}

	private static ExtractConfig config(String id, String spring) {
		ExtractConfig config = new ExtractConfig();
		config.setId(id);
		config.setSpringFilename(spring);
		return config;
	}
}
