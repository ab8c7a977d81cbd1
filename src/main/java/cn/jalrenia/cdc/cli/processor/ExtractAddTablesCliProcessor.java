/*
 * Handles the addtable command: splits the argument into extract id, schema and table list, reads
 * that extract's filter configuration through the JMX client kept in the shared CliVariable, and
 * works out which tables are new. New tables go to the server through addTables2ExtractFilter,
 * while "*" on an existing schema that lists tables removes them all so the schema watches every
 * table again. Each outcome is printed as a row of table name, status and error message. A
 * connection must already be stored in CliVariable, or only a not-connected notice is printed.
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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 拉取实例添加表
 *
 */
public class ExtractAddTablesCliProcessor implements CliProcessor {
	/**
	 * Three columns with the first two left-aligned in 12 characters and the last unpadded, one
	 * row per line.
	 */
	public static final String FORMATTER = "%-12s  %-12s  %s\n";
	/**
	 * Built with an anonymous subclass initializer and holds the single option name "addtable".
	 */
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>(){
		private static final long serialVersionUID = 4675130034252826928L;

		{
			this.add("addtable");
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
		return "为抽取实例增加表，<args>格式为“`<抽取实例Id> <Schema> <Table[,Table1][,Table2]>`”，多个Table间用英文“,”符号隔开并且不允许有空格，例如：addtable `oracle schema table1,table2`，"
				+ "如果要添加一个Schema的所有表，请执行addtable `oracle schema *`";
	}

	@Override
	public int getOrder() {
		return 13;
	}

	@Override
	public boolean process(String optionValue) {
		// Indexes 0 to 2 are read below without a length check, so this relies on validOptionValue
		// having required exactly three parts.
		String[] params = splitOptionValue(optionValue);
		// addtable oracle SJY *
		// addtable oracle SJY TABLE_TEST1,TABLE_TEST2
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient client = cvar.getExtractClient();
		if(client != null) {
			ExtractConfig config = null;
			// A CDCException is printed and logged, and leaves config null, so it is also reported
			// as an unknown extract id below.
			try {
				config = client.getExtractConfig(params[0]);
			} catch(CDCException e) {
				CliOutput.printError(e.getMessage());
				CliOutput.writeError(e);
			}
			if(config != null) {
				FilterConfig filter = config.getFilterConfig();
				List<Schema> schemas = filter.getSchema();
				Schema target = null;
				// Schema names are matched exactly and case-sensitively, so "sjy" does not find
				// "SJY".
				for(Schema schema : schemas) {
					if(params[1].equals(schema.getName())) {
						target = schema;
						break;
					}
				}
				// Empty for "*", which means every table of the schema.
				Set<String> adds = getAddTableSet(params[2]);
				boolean addSchema = false;
				// For an unknown schema a new one is built already holding the requested tables
				// and appended to the list, and addSchema skips the duplicate check below because
				// no table can exist yet.
				if(target == null) {
					addSchema = true;
					target = new Schema();
					target.setName(params[1]);
					List<Table> tables = target.getTable();
					for(String name : adds) {
						Table table = new Table();
						table.setName(name);
						tables.add(table);
					}
					schemas.add(target);
				}
				
				// Taken after a new schema is filled, so for a new schema it is true only with
				// "*"; for an existing schema it means no table is listed yet and every table is
				// watched.
				boolean hasNoTable = target.getTable().isEmpty();
				List<String[]> result = new ArrayList<String[]>();
				List<String[]> resultExsit = new ArrayList<String[]>();
				
				List<Table> addTables = new ArrayList<Table>();
				if(!adds.isEmpty()) {
					List<Table> tables = target.getTable();
					// Names already configured become Fail rows and leave adds; with T1 configured
					// and "T1,T2" given, T1 is reported as existing and only T2 is sent.
					if(!addSchema && tables != null && !tables.isEmpty()) {
						for(Table table : tables) {
							if(adds.contains(table.getName())) {
								resultExsit.add(new String[] {
										table.getName(),
										"Fail",
										"Table名称已存在"
								});
								adds.remove(table.getName());
							}
						}
					}
					for(String add : adds) {
						Table table = new Table();
						table.setName(add);
						addTables.add(table);
						String[] ss = new String[3];
						ss[0] = table.getName();
						result.add(ss);
					}
				} else {
					// "*" is reported as one row named "*".
					String[] ss = new String[3];
					ss[0] = "*";
					result.add(ss);
				}
				
				try {
					// A new schema is sent even with an empty list, which is how "*" creates a
					// schema that watches all its tables.
					if(addSchema) {
						client.addTables2ExtractFilter(params[0], params[1], addTables);
						if(hasNoTable) {
							CliOutput.printInfo(new StringBuilder("系统新增的Schema[").append(params[1]).append("]将监测所有所属表").toString());
						}
					} else if(!addTables.isEmpty()) {
						// If the schema had no tables before, sending a list narrows it from all
						// tables to only the listed ones.
						client.addTables2ExtractFilter(params[0], params[1], addTables);
						// 由*转为指定表
						if(hasNoTable) {
							CliOutput.printInfo(new StringBuilder("系统将不再监控Schema[")
									.append(params[1])
									.append("]的所有表，仅监测[")
									.append(params[2])
									.append("]表").toString());
						}
					} else {
						// Reached when nothing new remains: "*" on a schema with listed tables
						// removes them all, while a request whose names all existed changes
						// nothing.
						if(resultExsit.isEmpty() && !hasNoTable) {
							client.remmoveTablesFromExtractFilter(params[0], params[1], target.getTable());
							CliOutput.printInfo(new StringBuilder("检测到*操作，当前Schema[")
									.append(params[1])
									.append("]配置的表已经全部删除").toString());
						}
					}
					// Only rows in result get a status here; duplicate rows already carry theirs.
					for(String[] rs : result) {
						rs[1] = "Success";
						rs[2] = "";
					}
				} catch(CDCException e) {
					// One server failure marks every row of this request as failed with the same
					// message.
					for(String[] rs : result) {
						rs[1] = "Fail";
						rs[2] = e.getMessage();
					}
					CliOutput.writeError(e);
				}
				// Duplicate-name failures are appended after, so they print last.
				result.addAll(resultExsit);
				CliOutput.printf(FORMATTER, "Table", "Status", "ErrorMessage");
				CliOutput.printf(FORMATTER, "---------", "---------", "--------------");
				for(String[] rs : result) {
					CliOutput.printf(FORMATTER, rs[0], rs[1], rs[2]);
				}
			} else {
				CliOutput.printInfo(new StringBuilder("未找到id为[").append(params[0]).append("]的抽取实例").toString());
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
		// Splitting is on single spaces, so a table list with spaces or doubled spaces gives more
		// than three parts and is rejected.
		if(params.length != 3) {
			throw new CliParseException("参数值不正确：{}({})", optionValue, "`<ExtractId> <Schema> <Tables(多个用英文\",\"隔开)>`");
		}
	}
	
	private String[] splitOptionValue(String optionValue) {
		if(optionValue != null && optionValue.length() > 0) {
			return optionValue.split(" ");
		} else {
			throw new CliParseException("参数值为空");
		}
	}
	
	private Set<String> getAddTableSet(String value) {
		// "*" counts only as the whole value; inside a list it is kept as a table name.
		if(value.equals("*")) {
			return Collections.emptySet();
		}
		String[] names = value.split(",");
		// Keeps first-seen order and drops duplicates and empty parts, so "A,,B,A" gives [A, B].
		Set<String> result = new LinkedHashSet<String>();
		for(String name : names) {
			if(name.length() > 0) {
				result.add(name);
			}
		}
		return result;
	}
}
