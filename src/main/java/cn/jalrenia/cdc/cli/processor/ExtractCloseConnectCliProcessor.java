/*
 * Handles the eclose command by closing the JMX client held in the shared CliVariable and clearing
 * it, so later commands report that no CDCServer is connected.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 关闭CDCServer连接
 *
 */
public class ExtractCloseConnectCliProcessor implements CliProcessor {
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>(){
		private static final long serialVersionUID = 4675130034252826928L;

		{
			this.add("eclose");
		}
	};
	
	@Override
	public Collection<String> getOptionNames() {
		return OPTIONS_NAMES;
	}
	
	@Override
	public boolean hasArgs() {
		return false;
	}
	
	@Override
	public int getOrder() {
		return 2;
	}
	
	@Override
	public String getDescription() {
		return "断开CDCServer";
	}
	
	@Override
	public boolean process(String optionValue) {
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient deClient = cvar.getExtractClient();
		if(deClient != null) {
			try {
				// Host and port are read before close() so the success message can name the
				// connection afterwards.
				String message = new StringBuilder("关闭抽取实例管理连接[")
						.append(deClient.getIp())
						.append(":")
						.append(deClient.getPort())
						.append("]成功").toString();
				deClient.close();
				// Cleared only after close() returns; if close throws, the old client stays stored
				// and only the error is printed and logged.
				cvar.setExtractClient(null);
				CliOutput.printInfo(message);
			} catch (Exception e) {
				CliOutput.printError(new StringBuilder("关闭抽取实例管理连接失败：").append(e.getMessage()).toString());
				CliOutput.writeError(e);
			}
		} else {
			CliOutput.printInfo("尚未连接CDCServer");
		}
		CliOutput.println();
		return true;
	}
	
	@Override
	public void validOptionValue(String optionValue) {}
}
