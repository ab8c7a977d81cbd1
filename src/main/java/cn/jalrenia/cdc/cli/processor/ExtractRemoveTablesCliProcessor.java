/*
 * Removes tables from one schema of an extract instance's filter and prints a status row for each
 * table. The argument is three tokens split on single spaces: instance id, schema name, and either
 * a comma list of table names or "*". validOptionValue checks the token count, and process reads
 * the tokens by index. The schema is located in the instance's FilterConfig, and the matched
 * tables are removed in one batch server call whose outcome is written to every matched row. Names
 * that matched no table are added afterwards as failures.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParseException;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.filter.FilterConfig;
import cn.jalrenia.cdc.extract.filter.Schema;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ExtractRemoveTablesCliProcessor implements CliProcessor {
	public static final String FORMATTER = "%-12s  %-12s  %s\n";
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
		private static final long serialVersionUID = 4675130034252826928L;

	{
		add("deltable");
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
		return "从抽取实例中移除表，<args>格式为“`<抽取实例Id> <Schema> <Table[,Table1][,Table2]>`”，多个Table间用英文“,”符号隔开并且不允许有空格，例如：deltable `oracle schema table1,table2`";
	}

	@Override
	public int getOrder() {
		return 12;
	}

	@Override
	public boolean process(String optionValue) {
		String[] params = splitOptionValue(optionValue);
		
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient client = cvar.getExtractClient();
		if(client != null) {
			ExtractConfig config = null;
			// A CDCException while fetching the config is handled like an unknown instance id.
			try {
				config = client.getExtractConfig(params[0]);
			} catch (CDCException e) {
				config = null;
			}
			if(config!=null) {
				FilterConfig filter = config.getFilterConfig();
				if(filter != null && !filter.getSchema().isEmpty()) {
					List<Schema> schemas = filter.getSchema();
					Schema target = null;
					// Only the first schema whose name is exactly equal is used.
					for (Schema schema : schemas) {
						if(params[1].equals(schema.getName())) {
							target = schema;
							break;
						}
					}
					if(target != null) {
						List<Table> tables = target.getTable();
						if(tables != null && !tables.isEmpty()) {
							List<String[]> result = new ArrayList<String[]>();
							List<Table> removeTables = new ArrayList<Table>();
							// For a list such as "oracle s t1,t9" against tables t1 and t2,
							// removeTables ends as [t1], rems as {t9}, and result holds one row
							// for t1.
							Set<String> rems = getRemoveTableSet(params[2]);
							// an empty set means "*": remove every table of the schema
							boolean removeAll = rems.isEmpty();
							if(!rems.isEmpty()) {
								for (Table table : tables) {
									if(rems.contains(table.getName())) {
										removeTables.add(table);
										rems.remove(table.getName());
										// Status and message stay null until the batch call below
										// sets them for all rows together.
										result.add(new String[]{table.getName(), null, null});
									}
								}
							} else {
								// For "*" the report shows a single row named "*" instead of one
								// row per table.
								result.add(new String[]{"*", null, null});
	            			}
							
							try{
								// If names were given but none matched, removeTables is empty and
								// removeAll is false, so no server call is made and only the
								// failure rows are printed.
								if(!removeTables.isEmpty()) {
									client.remmoveTablesFromExtractFilter(params[0], params[1], removeTables);
			                    } else if(removeAll) {
			                    	client.remmoveTablesFromExtractFilter(params[0], params[1], tables);
			                    }
								for(String[] rs : result) {
									rs[1] = "Success";
									rs[2] = "";
								}
			                } catch (CDCException e) {
			                	// The removal is one call, so a failure marks every row as failed
			                	// with the same message.
			                	for(String[] rs : result) {
									rs[1] = "Fail";
									rs[2] = e.getMessage();
								}
			                    CliOutput.writeError(e);
			                }
							
							// These rows are added after the status loops so they keep their own
							// "Fail" status.
							Iterator<String> iter = rems.iterator();
		            		while(iter.hasNext()) {
		            			result.add(new String[]{iter.next(), "Fail", "Table名称不存在"});
		            		}
							
							CliOutput.printf(FORMATTER, "Table", "Status", "ErrorMessage");
							CliOutput.printf(FORMATTER, "---------", "---------", "--------------");
							for(String[] rs : result) {
								CliOutput.printf(FORMATTER, rs[0], rs[1], rs[2]);
							}
							
						} else {
							CliOutput.printInfo(new StringBuilder().append("名称为[").append(params[1]).append("]的Schema没有数据").toString());
						}
					} else {
						CliOutput.printInfo(new StringBuilder().append("名称为[").append(params[1]).append("]的Schema不存在").toString());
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
		if(params.length != 3) {
			throw new CliParseException("参数值不正确：{}({})", optionValue, "`<ExtractId> <Schema> <Tables(多个用英文\",\"隔开)>`");
		}
	}

	private String[] splitOptionValue(String optionValue) {
		if(optionValue == null || optionValue.length() <= 0) {
			throw new CliParseException("参数值为空");
		}
		return optionValue.split(" ");
	}
	
	private Set<String> getRemoveTableSet(String value) {
		// Only the exact value "*" means all tables. In a list such as "t1,*", the "*" is taken as
		// a table name.
		if(value.equals("*")) {
			return Collections.emptySet();
		}
		String[] names = value.split(",");
		Set<String> result = new LinkedHashSet<String>();
        for(String name : names) {
        	if(name.length() > 0) {
        		result.add(name);
        	}
        }
        return result;
	}
}
