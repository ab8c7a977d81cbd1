/*
 * Removes one or more named schemas from an extract instance's filter and prints a status row for
 * each schema. The argument is split on single spaces into an instance id and a comma list of
 * schema names; validOptionValue checks for exactly two tokens, and process reads both by index.
 * The instance's FilterConfig is fetched first, and each listed schema found in it is removed
 * through its own server call. A failure on one schema is recorded and the loop moves on to the
 * next, and listed names that never matched are reported as failures.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParseException;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ExtractRemoveSchemasCliProcessor implements CliProcessor {
	/**
	 * Three columns: schema name, status and error message.
	 */
	public static final String FORMATTER = "%-12s  %-12s  %s\n";
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
		private static final long serialVersionUID = 4675130034252826928L;

	{
		add("delschema");
	}};
	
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
		return "从抽取实例中移除schema，<args>格式为“`<抽取实例Id> <Schema[,Schema1][,Schema2]>`”，多个Schema间用英文“,”符号隔开并且不允许有空格，例如：delschema `oracle schema1,schema2`";
	}

	@Override
	public int getOrder() {
		return 11;
	}

	@Override
	public boolean process(String optionValue) {
		String[] params = splitOptionValue(optionValue);
		
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			ExtractConfig config = null;
			// A CDCException from the lookup is treated the same as an unknown id and leads to the
			// not-found message below.
			try {
				config = deClient.getExtractConfig(params[0]);
			} catch (CDCException e) {
				config = null;
			}
			if(config != null) {
				List<String[]> result = new ArrayList<String[]>();
				FilterConfig filter = config.getFilterConfig();
				if(filter != null && !filter.getSchema().isEmpty()) {
					// Duplicate names in the argument collapse here, so each name is attempted at
					// most once.
					Set<String> rems = getRemoveSchemaSet(params[1]);
					List<Schema> schemas = filter.getSchema();
					for (Schema schema : schemas) {
						if(rems.contains(schema.getName())) {
							try {
								deClient.remmoveSchemaFromExtractFilter(params[0], schema.getName());
								result.add(new String[]{schema.getName(), "Success", ""});
					        } catch (CDCException e) {
					            result.add(new String[]{schema.getName(), "Fail", e.getMessage()});
					            CliOutput.writeError(e);
					        }
							// Dropping matched names leaves only unknown ones in rems for the
							// failure rows below. For example, "oracle s1,s3" against schemas s1
							// and s2 removes s1 and reports s3 as not existing.
							rems.remove(schema.getName());
						}
					}
					
					Iterator<String> iter = rems.iterator();
		            while(iter.hasNext()) {
		        		result.add(new String[]{iter.next(), "Fail", "Schema名称不存在"});
		        	}
					
					CliOutput.printf(FORMATTER, "Schema", "Status", "ErrorMessage");
					CliOutput.printf(FORMATTER, "---------", "---------", "--------------");
					for(String[] rs : result) {
						CliOutput.printf(FORMATTER, rs[0], rs[1], rs[2]);
					}
				} else {
					CliOutput.printInfo(new StringBuilder().append("id为[").append(params[0]).append("]的抽取实例的FilterConfig没有数据").toString());
				}
			} else {
				CliOutput.printInfo(new StringBuilder().append("未找到id为[").append(params[0]).append("]的抽取实例").toString());
			}
		} else {
			CliOutput.printInfo("尚未连接CDCServer");
		}
		CliOutput.println();
		return true;
	}

	@Override
    public void validOptionValue(String optionValue) {
		String[] params = splitOptionValue(optionValue);
		if(params.length != 2) {
			throw new CliParseException("参数值不正确：{}({})", optionValue, "`<ExtractId> <Schemas(多个用英文“,”隔开)>`");
		}
	}

	private String[] splitOptionValue(String optionValue) {
		if(optionValue == null || optionValue.length() <= 0) {
			throw new CliParseException("参数值为空");
		}
		// No trimming is done, so each token is exactly the text between single spaces.
		return optionValue.split(" ");
	}
	
	private Set<String> getRemoveSchemaSet(String value) {
		String[] schemas = value.split(",");
		Set<String> result = new LinkedHashSet<String>();
        for(String schema : schemas) {
        	// Empty pieces from leading, trailing or doubled commas are skipped, and insertion
        	// order is kept for the report.
        	if(schema.length() > 0) {
        		result.add(schema);
        	}
        }
        return result;
	}
}
