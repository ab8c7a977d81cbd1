/*
 * Shows whether one extract instance is running. The id is first checked against the extract list
 * in the connected server's running info. Only a found id is passed to getExtractRunningInfo,
 * whose result gives the printed Running or Stop status. With no client, or an unknown id, a
 * single info line is printed instead.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;
import cn.jalrenia.cdc.mng.common.ExtractInfo;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 根据抽取实例ID获取运行信息处理器
 */
public class ExtractStatusInfoConfigCliProcessor implements CliProcessor {
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
		private static final long serialVersionUID = 4675130034252826928L;

	{
		add("status");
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
		return "根据抽取实例ID获取运行信息，<args>参数值填写“抽取实例Id(ExtractId)”，例如：status oracle";
	}

	@Override
	public int getOrder() {
		return 10;
	}

	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			// Only presence is recorded here. The status comes from a separate per-instance query
			// below rather than from the list entry.
			boolean found = false;
			List<ExtractInfo> extractInfos = deClient.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
			if(extractInfos != null && !extractInfos.isEmpty()) {
				for (ExtractInfo ei : extractInfos) {
					if(optionValue.equals(ei.getId())) {
						found = true;
						break;
					}
				}
			}
			if(found) {
				ExtractInfo ei = deClient.getExtractRunningInfo(optionValue);
				// Prints a single line such as "Status : Running" from the freshly fetched info.
				CliOutput.println(new StringBuilder().append("Status : ").append(ei.isRunning() ? "Running" : "Stop" ).toString());
			} else {
				CliOutput.printInfo(new StringBuilder().append("未找到id为[").append(optionValue).append("]的抽取实例").toString());
			}
		} else {
			CliOutput.printInfo("尚未连接CDCServer");
		}
		CliOutput.println();
		return true;
	}

	/**
	 * No validation is done; any value reaches process, where an unmatched id gives the not-found
	 * message.
	 */
	@Override
    public void validOptionValue(String optionValue) {
    	
    }

}
