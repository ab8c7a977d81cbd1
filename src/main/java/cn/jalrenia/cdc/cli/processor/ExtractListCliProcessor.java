/*
 * Prints a table of every extract instance known to the connected CDC server, one row per instance
 * with its id, cron expression, auto-start flag and running state. The instance list comes from
 * the server's running info, while the auto-start flag needs a separate getExtractConfig call for
 * each id. The client is taken from the shared CliVariable singleton. With no client, or with an
 * empty list, a single info line is printed instead of the table.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 获取抽取列表处理器
 */
public class ExtractListCliProcessor implements CliProcessor {
	/**
	 * Four left-aligned columns padded to widths 12, 24 and 12, with the last one unpadded; the
	 * header, dash line and rows all use it so they line up.
	 */
	public static final String FORMATTER = "%-12s  %-24s  %-12s  %s\n";
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
		private static final long serialVersionUID = 4675130034252826928L;

	{
		add("elist");
	}};
	
	@Override
    public Collection<String> getOptionNames() {
		return OPTIONS_NAMES;
	}

	@Override
    public boolean hasArgs() {
		// The command takes no argument, so process never reads optionValue.
		return false;
	}

	@Override
	public String getDescription() {
		return "获取抽取列表，返回的数据包括“抽取实例Id(ExtractId)”、“抽取实例调度表达式(ExtractCronExpression)”和“抽取实例运行状态(RunningStaus)”三个参数";
	}

	@Override
	public int getOrder() {
		return 3;
	}

	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			List<ExtractInfo> extractInfos = deClient.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
			if(extractInfos != null && !extractInfos.isEmpty()) {
				CliOutput.printf(FORMATTER, "ExtractId", "ExtractCronExpression", "AutoStart", "RunningStaus");
				CliOutput.printf(FORMATTER, "---------", "---------------------", "---------", "------------");
				
				ExtractConfig config;
				for (ExtractInfo ei : extractInfos) {
					config = deClient.getExtractConfig(ei.getId());
					CliOutput.printf(FORMATTER, ei.getId(), ei.getCronExpression(), String.valueOf(config.isAutoStart()), (ei.isRunning() ? "Running" : "Stop" ));
				}
			} else {
				CliOutput.printInfo("没有数据抽取信息");
			}
		} else {
			CliOutput.printInfo("尚未连接CDCServer");
		}
		CliOutput.println();
		return true;
	}

	@Override
    public void validOptionValue(String optionValue) {
    	
    }

}
