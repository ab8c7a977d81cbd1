/*
 * Keeps CDC configuration in static state: system settings in cdc.properties under the config
 * root, per-extract properties and table-filter XML in a subdirectory named by the extract id, and
 * cached data under the data root. Per-extract configers load lazily into two Guava caches, which
 * create missing directories and empty files on first use and keep entries until deleteExtract
 * invalidates them. Adding or updating writes the system entry, then the extract properties, then
 * the filter file; deleting removes the system entry, the cache entries and both directories. The
 * constructor must run before anything uses sysConfiger.
 */
package cn.jalrenia.cdc.config;

import cn.jalrenia.cdc.extract.filter.ExtractFilterConfiger;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.server.CDCServerException;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import javax.xml.bind.JAXBException;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.FileUtils;

/**
 * 配置管理类
 */
public class CDCConfiger {
	/**
	 * 固化信息，采集配置文件固定名称
	 */
	private static String EXTRACT_CONF_FILENAME = "extract.properties";

	/**
	 * 固化信息，采集过虑配置文件名称
	 */
	private static String EXTRACT_FILTER_FILENAME = "TableFilterConfig.xml";

	/**
	 * 配置文件目录
	 */
	private static String baseConfigDir = "./conf";

	/**
	 * 数据目录
	 */
	private static String baseDataDir = "./data";

	/**
	 * 系统配置文件，完整路径
	 */
	private static String sysConfigFilename = null;

	/**
	 * 系统配置
	 */
	private static CDCSysConfiger sysConfiger = null;

	/**
	 * Extract对象配置缓存
	 */
	private static Cache<String, CDCExtractConfiger> extractConfigers = CacheBuilder.newBuilder().build();

	/**
	 * Filter configurations are cached per extract id until the extract is deleted.
	 */
	private static Cache<String, ExtractFilterConfiger> exractFilters = CacheBuilder.newBuilder().build();

	/**
	 * Builds the path from baseConfigDir as it stands now and replaces the static sysConfiger, so
	 * each new instance reloads the system settings for every caller.
	 */
	public CDCConfiger() throws ConfigurationException {
		//初始化时读取系统配置
		sysConfigFilename = baseConfigDir + File.separator + "cdc.properties";
		sysConfiger = new CDCSysConfiger(sysConfigFilename);
	}

	/**
	 * 获取采集配置文件地址
	 * @param id extractId
	 * @return 地址
	 */
	private static String getExtractConfigDir(String id) {
		return resolveExtractDir(baseConfigDir, id);
	}

	/**
	 * 获取数据存储目录
	 * @param id
	 * @return
	 */
	private static String getExtractDataDir(String id) {
		return resolveExtractDir(baseDataDir, id);
	}

	/**
	 * 拼接采集目录，并确认其位于根目录之下
	 * @param baseDir 根目录
	 * @param id extractId
	 * @return 目录
	 */
	private static String resolveExtractDir(String baseDir, String id) {
		Path base = Paths.get(baseDir).toAbsolutePath().normalize();
		Path target = base.resolve(id).normalize();
		// Rejects ids that leave or equal the root: with base ./conf, id ../x normalizes to a
		// sibling of conf, and an empty id or . normalizes to conf itself, so both throw
		// IllegalArgumentException.
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IllegalArgumentException("Invalid extract id: " + id);
		}
		// The accepted path keeps the root as given, not normalized, so id A1 under ./conf gives
		// ./conf/A1 with the platform separator.
		return baseDir + File.separator + id;
	}

	/**
	 * 获取配置文件根目录
	 * @return
	 */
	public static String getBaseConfigDir() {
		return baseConfigDir;
	}

	/**
	 * 设置配置文件根目录
	 * @param baseConfigDir
	 */
	public static void setBaseConfigDir(String baseConfigDir) {
		// Only paths resolved later use the new root; configers already cached keep their files
		// under the old one.
		CDCConfiger.baseConfigDir = baseConfigDir;
	}

	/**
	 * 获取数据缓存根目录
	 * @return
	 */
	public static String getBaseDataDir() {
		return baseDataDir;
	}

	/**
	 * 设置数据缓存根目录
	 * @param baseDataDir
	 */
	public static void setBaseDataDir(String baseDataDir) {
		CDCConfiger.baseDataDir = baseDataDir;
	}

	/**
	 * 获取采集过滤表配置
	 * @return 采集系统过滤表配置
	 */
	public static Cache<String, ExtractFilterConfiger> getExractFilters() {
		return exractFilters;
	}

	/**
	 * A replacement cache holds none of the loaded filter configers, so later lookups read them
	 * again from disk.
	 */
	public static void setExractFilters(Cache<String, ExtractFilterConfiger> exractFilters) {
		CDCConfiger.exractFilters = exractFilters;
	}

	/**
	 * 获取系统配置
	 * @return 系统配置
	 */
	public static CDCSysConfiger getSysConfiger() {
		return sysConfiger;
	}

	/**
	 * 获取当前采集配置缓存
	 * @return  采集配置缓存
	 */
	public static Cache<String, CDCExtractConfiger> getExtractConfigers() {
		return extractConfigers;
	}

	public static CDCExtractConfiger getCDCExtractConfiger(final String id) throws ExecutionException {
		// The loader runs once per id and the result stays cached until deleteExtract. An invalid id's
		// IllegalArgumentException arrives unchecked, not as ExecutionException.
		return extractConfigers.get(id, new Callable<CDCExtractConfiger>() {
			@Override
			public CDCExtractConfiger call() throws Exception {
				String dir = getExtractConfigDir(id);
				// Creating the directory and an empty extract.properties lets CDCExtractConfiger
				// open the file on first use; createNewFile leaves an existing file as it is.
				FileUtils.forceMkdir(new File(dir));
				String filename = dir + File.separator + EXTRACT_CONF_FILENAME;
				File file = new File(filename);
				file.createNewFile();
				return new CDCExtractConfiger(filename);
			}
		});
	}

	/**
	 * Uses the same caching as getCDCExtractConfiger, so an invalid id also surfaces as an
	 * unchecked Guava exception.
	 */
	public static ExtractFilterConfiger getExtractFilterConfiger(final String id) throws ExecutionException {
		return exractFilters.get(id, new Callable<ExtractFilterConfiger>() {
			@Override
			public ExtractFilterConfiger call() throws Exception {
				String dir = getExtractConfigDir(id);
				FileUtils.forceMkdir(new File(dir));
				String filename = dir + File.separator + EXTRACT_FILTER_FILENAME;
				File file = new File(filename);
				ExtractFilterConfiger filterConfiger =
						new ExtractFilterConfiger(filename);
				// A missing file is created empty and left unloaded, so the configer keeps its
				// constructed state; an existing file is loaded.
				if (!file.exists()) {
					file.createNewFile();
				}
				else {

					filterConfiger.load();
				}
				return filterConfiger;
			}
		});
	}

	/**
	 * Each step saves before the next one runs, so a failure partway leaves the earlier writes on
	 * disk; unlike updateExtract, this sets and saves the filter config even when it is null.
	 */
	public static void addExtract(ExtractConfig extractConfig) throws CDCServerException {
		try {
			sysConfiger.addOrUpdateExtract(extractConfig);
			CDCExtractConfiger extractConfiger =
					getCDCExtractConfiger(extractConfig.getId());
			extractConfiger.updateExtractProperries(extractConfig);
			ExtractFilterConfiger filterConfiger =
					getExtractFilterConfiger(extractConfig.getId());
			filterConfiger.setFilterConfig(extractConfig.getFilterConfig());
			filterConfiger.save();
		} catch (ExecutionException e) {
			throw new CDCServerException(e);
		} catch (ConfigurationException e) {
			throw new CDCServerException(e);
		} catch (JAXBException e) {
			throw new CDCServerException(e);
		}

	}

	public static void updateExtract(ExtractConfig extractConfig) throws CDCServerException {
		try {
			sysConfiger.addOrUpdateExtract(extractConfig);
			CDCExtractConfiger extractConfiger =
					getCDCExtractConfiger(extractConfig.getId());
			extractConfiger.updateExtractProperries(extractConfig);
			ExtractFilterConfiger filterConfiger =
					getExtractFilterConfiger(extractConfig.getId());
			// A null filter config leaves the cached and saved filter unchanged, so an update may
			// carry only properties.
			if(extractConfig.getFilterConfig() != null) {
				filterConfiger.setFilterConfig(extractConfig.getFilterConfig());
				filterConfiger.save();
			}
		} catch (ExecutionException e) {
			throw new CDCServerException(e);
		} catch (ConfigurationException e) {
			throw new CDCServerException(e);
		} catch (JAXBException e) {
			throw new CDCServerException(e);
		}

	}

	public static void deleteExtract(String id) throws CDCServerException {
		try {
			// Must be read before removeExtract drops the id from cdc.extract.ids.
			boolean exist = sysConfiger.existExtract(id);
			sysConfiger.removeExtract(id);
			CDCExtractConfiger extractConfiger =
					extractConfigers.getIfPresent(id);
			// 配置未缓存(如重启后)的采集同样删除其目录；缓存随之清除，同id再添加时重新读取
			extractConfigers.invalidate(id);
			exractFilters.invalidate(id);
			// An id that is neither listed nor cached leaves both directories untouched.
			if(extractConfiger != null || exist) {
				// An invalid id throws IllegalArgumentException here, unchecked, after the system
				// entry and the caches are already cleared.
				String dir = getExtractConfigDir(id);
				File confDir = new File(dir);
				if (confDir.exists()) {
					FileUtils.forceDelete(confDir);
				}
				dir = getExtractDataDir(id);
				File dataDir = new File(dir);
				if (dataDir.exists()) {
					FileUtils.forceDelete(dataDir);
				}
			}
		} catch (IOException e) {
			throw new CDCServerException(e);
		} catch (ConfigurationException e) {
			throw new CDCServerException(e);
		}

	}

	/**
	 * 添加表
	 *
	 * @param extractId
	 * @param schema
	 * @param tables
	 * @throws CDCServerException
	 */
	public static void addTables2ExtractFilter(String extractId, String schema, List<Table> tables) throws CDCServerException {
		// schema must be non-null. Every schema entry with that name gets the tables and a save;
		// with no match, a new entry is appended and saved, and null tables still create or keep
		// the entry.
		try {
			ExtractFilterConfiger filterConfig =
					getExtractFilterConfiger(extractId);
			// Changes go to the list held by the cached filter model, and save then writes that
			// list out.
			List<Schema> schemas = filterConfig.getFilterConfig().getSchema();
			boolean schemaFound = false;
			for (Schema sma : schemas) {
				if (schema.equals(sma.getName())) {
					if (tables != null) {
						sma.getTable().addAll(tables);
					}
					schemaFound = true;
					filterConfig.save();
				}
			}
			if (!schemaFound) {
				Schema sma = new Schema();
				sma.setName(schema);
				if (tables != null) {
					sma.getTable().addAll(tables);
				}
				schemas.add(sma);
				filterConfig.save();
			}
		} catch (ExecutionException e) {
			throw new CDCServerException(e);
		} catch (JAXBException e) {
			throw new CDCServerException(e);
		}

	}

	/**
	 * 移除表
	 * @param extractId
	 * @param schema
	 * @param tables
	 * @throws CDCServerException
	 */
	public static void remmoveTableFromExtractFilter(String extractId, String schema, List<Table> tables) throws CDCServerException {
		// tables must be non-null; each remove drops one entry equal to the given Table, and a
		// matching schema is saved even if nothing was removed.
		try {
			ExtractFilterConfiger filterConfig =
					getExtractFilterConfiger(extractId);
			List<Schema> schemas = filterConfig.getFilterConfig().getSchema();
			for (Schema sma : schemas) {
				if (schema.equals(sma.getName())) {
					for(Table t: tables) {
						sma.getTable().remove(t);
					}

					filterConfig.save();
				}
			}
		} catch (ExecutionException e) {
			throw new CDCServerException(e);
		} catch (JAXBException e) {
			throw new CDCServerException(e);
		}

	}

	/**
	 * 移除schema，同时相当于该schema的所有表移除
	 *
	 * @param extractId
	 * @param schema
	 * @throws CDCServerException
	 */
	public static void remmoveSchemaFromExtractFilter(String extractId, String schema) throws CDCServerException {
		try {
			ExtractFilterConfiger filterConfig =
					getExtractFilterConfiger(extractId);
			List<Schema> schemas = filterConfig.getFilterConfig().getSchema();
			for (Schema sma : schemas) {
				if (schema.equals(sma.getName())) {
					// Breaking right after the removal keeps the for-each from advancing over the
					// changed list, which could throw ConcurrentModificationException; only the
					// first schema with that name is removed.
					schemas.remove(sma);
					filterConfig.save();
					break;
				}
			}
		} catch (ExecutionException e) {
			throw new CDCServerException(e);
		} catch (JAXBException e) {
			throw new CDCServerException(e);
		}

	}
}
