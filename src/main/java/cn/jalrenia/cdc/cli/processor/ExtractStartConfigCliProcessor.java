/*
 * Starts one extract instance by id after checking the server's running info. The id is looked up
 * in the list of extracts reported by the connected server. startExtract is called only when the
 * instance is found and not already running; otherwise an info line says why nothing was started.
 * The client comes from the shared CliVariable singleton.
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
 * 根据抽取实例ID启动抽取实例处理器
 */
public class ExtractStartConfigCliProcessor implements CliProcessor {
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>() {
		private static final long serialVersionUID = 4675130034252826928L;

	{
		add("start");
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
		return "根据抽取实例ID启动抽取实例，<args>参数值填写“抽取实例Id(ExtractId)”，例如：start oracle";
	}

	@Override
	public int getOrder() {
		return 8;
	}

	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			ExtractInfo target = null;
			List<ExtractInfo> extractInfos = deClient.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
			if(extractInfos != null && !extractInfos.isEmpty()) {
				for (ExtractInfo ei : extractInfos) {
					// The whole argument is compared with each id exactly, with no trimming or
					// case folding.
					if(optionValue.equals(ei.getId())) {
						target = ei;
						break;
					}
				}
			}
			if(target != null) {
				// A running instance is not started again, so repeating the command only prints
				// that it is already started.
				if(!target.isRunning()) {
					deClient.startExtract(optionValue);
					CliOutput.printInfo("启动抽取实例成功");
				} else {
					CliOutput.printInfo(new StringBuilder().append("抽取实例[").append(target.getId()).append("]已启动").toString());
				}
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
	 * Accepts any value without checks; an id that is not in the list is reported by process
	 * instead.
	 */
	@Override
    public void validOptionValue(String optionValue) {
		
	}

}
