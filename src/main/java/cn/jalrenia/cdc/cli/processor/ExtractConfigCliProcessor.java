/*
 * Handles the conf command: fetches the extract configuration for the given id and prints it as a
 * two-column listing. Fixed fields come first, then each property, then each filter schema
 * followed by its tables indented beneath it. A missing connection, a failed lookup or an unknown
 * id each print a single message instead.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * 抽取配置
 *
 */
public class ExtractConfigCliProcessor implements CliProcessor {
	/**
	 * First column is padded to 22 characters, wide enough for "ExtractCronExpression".
	 */
	public static final String FORMATTER = "%-22s  %s\n";
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>(){
		private static final long serialVersionUID = 4675130034252826928L;

		{
			this.add("conf");
		}
	};
	
	@Override
	public Collection<String> getOptionNames() {
		return OPTIONS_NAMES;
	}
	
	@Override
	public boolean hasArgs() {
		return true;
	}
	
	@Override
	public String getDescription() {
		return "根据抽取实例ID获取抽取配置，<args>参数值填写“抽取实例Id(ExtractId)”，例如：conf oracle";
	}

	@Override
	public int getOrder() {
		return 4;
	}

	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient client = cvar.getExtractClient();
		if(client != null) {
			ExtractConfig config = null;
			try {
				// A CDCException is printed and logged, leaves config null and is also reported as
				// not found.
				config = client.getExtractConfig(optionValue);
			} catch(CDCException e) {
				CliOutput.printError(e.getMessage());
				CliOutput.writeError(e);
			}
			if(config != null) {
				CliOutput.printf(FORMATTER, "ExtractInfo", "ExtractValue");
				CliOutput.printf(FORMATTER, "----------------------", "---------------------");
				CliOutput.printf(FORMATTER, "ExtractId", config.getId());
				CliOutput.printf(FORMATTER, "ExtractCronExpression", config.getCronExpression());
				CliOutput.printf(FORMATTER, "SpringConfigFile", config.getSpringFilename());
				CliOutput.printf(FORMATTER, "AutoStart", String.valueOf(config.isAutoStart()));
				// Properties
				String title = "Properties";
				Properties props = config.getProperties();
				// Null properties print "<空>", but an empty set prints nothing, not even the
				// title.
				if(props != null) {
					Enumeration<Object> keys = props.keys();
					while (keys.hasMoreElements()) {
						Object key = keys.nextElement();
						String out = new StringBuilder().append(key).append(" = ").append(props.get(key)).toString();
						// Clearing title after the first row keeps the label from repeating.
						if(title != null) {
							CliOutput.printf(FORMATTER, title, out);
							title = null;
						} else {
							CliOutput.printf(FORMATTER, "", out);
						}
					}
				} else {
					CliOutput.printf(FORMATTER, title, "<空>");
				}
				// FilterConfig
				title = "FilterConfig";
				FilterConfig filter = config.getFilterConfig();
				// As with properties, a null filter prints "<空>" while an empty schema list prints
				// no rows at all.
				if(filter != null) {
					List<Schema> schemas = filter.getSchema();
					for(Schema schema : schemas) {
						String out = new StringBuilder().append("schema : ")
								.append(schema.getName())
								.toString();
						// The charset is shown only when set, e.g. "schema : SJY(charset=UTF-8)".
						if(schema.getCharset() != null) {
							out = new StringBuilder(out).append("(charset=").append(schema.getCharset()).append(")").toString();
						}
						if(title != null) {
							CliOutput.printf(FORMATTER, title, out);
							title = null;
						} else {
							CliOutput.printf(FORMATTER, "", out);
						}
						// Each table prints with a blank first column and four leading spaces so
						// it reads as belonging to the schema above.
						List<Table> tables = schema.getTable();
						for(Table table : tables) {
							out = new StringBuilder().append("    ")
									.append(table.getName())
									.toString();
							if(table.getCharset() != null) {
								out = new StringBuilder(out).append("(charset=").append(table.getCharset()).append(")").toString();
							}
							CliOutput.printf(FORMATTER, "", out);
						}
					}
				} else {
					CliOutput.printf(FORMATTER, title, "<空>");
				}
			} else {
				CliOutput.printInfo(new StringBuilder("未找到id为[").append(optionValue).append("]的抽取配置信息").toString());
			}
		} else {
			CliOutput.printInfo("尚未连接CDCServer");
		}
		CliOutput.println();
		return true;
	}
	
	/**
	 * Accepts any value, so the raw id is passed unchecked to getExtractConfig.
	 */
	@Override
	public void validOptionValue(String optionValue) {}
}
