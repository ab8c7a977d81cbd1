/*
 * Handles the delconf command: looks the id up among the extracts in the server's running info
 * and, only if present, deletes that extract and unsubscribes from it. Unknown ids and a missing
 * connection each print a message and change nothing.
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
 * 根据抽取实例ID删除抽取配置
 *
 */
public class ExtractDelConfigCliProcessor implements CliProcessor {
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>(){
		private static final long serialVersionUID = 4675130034252826928L;

		{
			this.add("delconf");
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
		return "根据抽取实例ID删除抽取配置，<args>参数值填写“抽取实例Id(ExtractId)”，例如：delconf oracle";
	}

	@Override
	public int getOrder() {
		return 7;
	}

	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			boolean delete = false;
			List<ExtractInfo> extractInfos = deClient.getCDCServerRunningInfo().getExtractServerInfo().getExtracts();
			if(extractInfos != null && !extractInfos.isEmpty()) {
				for(ExtractInfo ei : extractInfos) {
					// Ids are compared exactly and case-sensitively; a null or empty extract list
					// leaves delete false.
					if(optionValue.equals(ei.getId())) {
						delete = true;
						break;
					}
				}
			}
			if(delete) {
				// Deletion is requested before unsubscribing, and the success message prints once
				// both calls return without throwing.
				deClient.deleteExtract(optionValue);
				deClient.unsubscribe(optionValue);
				CliOutput.printInfo("删除抽取配置信息成功");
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
	 * Accepts any value; existence is checked only in process.
	 */
	@Override
	public void validOptionValue(String optionValue) {}
}
