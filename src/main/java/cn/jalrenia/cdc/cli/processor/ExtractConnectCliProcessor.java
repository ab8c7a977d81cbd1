/*
 * Handles the econn command: parses host, port, user and password, closes any client stored in the
 * shared CliVariable, then builds and connects a new JMXCDCClient. On success the new client is
 * stored for the other commands; on failure the stored client is set to null, so the previous
 * connection is gone either way.
 */
package cn.jalrenia.cdc.cli.processor;

import cn.jalrenia.cdc.cli.CliOutput;
import cn.jalrenia.cdc.cli.CliParseException;
import cn.jalrenia.cdc.cli.CliProcessor;
import cn.jalrenia.cdc.cli.CliVariable;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 连接CDCserver
 *
 */
public class ExtractConnectCliProcessor implements CliProcessor {
	public static final Set<String> OPTIONS_NAMES = new LinkedHashSet<String>(){
		private static final long serialVersionUID = 4675130034252826928L;

		{
			this.add("econn");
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
		return "连接CDCServer，<args>格式为“`<主机地址> <端口> <用户名> <密码>`”，此时需要添加“`”符号，例如：econn `localhost 11112 user passwd`";
	}

	@Override
	public int getOrder() {
		return 1;
	}

	@Override
	public boolean process(String optionValue) {
		// Runs of whitespace are collapsed first so "localhost   11112" still splits into separate
		// parts.
		String[] params = splitOptionValue(optionValue.replaceAll("\\s+", " "));
		CliVariable cvar = CliVariable.getInstance();
		JMXCDCClient client = cvar.getExtractClient();
		if(client != null) {
			// The old connection is closed before the new one is tried, so a failed econn leaves
			// no connection at all.
			client.close();
			client = null;
		}
		// parseInt relies on validOptionValue having already checked the port.
		client = new JMXCDCClient(params[0], Integer.parseInt(params[1]), params[2], params[3]);
		try {
			client.connect();
			cvar.setExtractClient(client);
			CliOutput.printInfo(new StringBuilder("成功连接到服务器[").append(params[0]).append(":").append(params[1]).append("]").toString());
		} catch (Exception e) {
			cvar.setExtractClient(null);	
			CliOutput.printError(new StringBuilder("无法建立抽取实例连接：").append(e.getMessage()).toString());
			CliOutput.writeError(e);
		}
		
		CliOutput.println();
		return true;
	}
	
	@Override
	public void validOptionValue(String optionValue) {
		// Requires exactly four parts and a port from 1 to 65535, so "h 70000 u p" and "h abc u p"
		// are both rejected with a CliParseException.
		String[] params = splitOptionValue(optionValue.replaceAll("\\s+", " "));
		if(params.length != 4) {
			throw new CliParseException("参数值不匹配：{}({})", optionValue, "`<主机地址> <端口> <用户名> <密码>`");
		}
		int port = 0;
		try {
			port = Integer.parseInt(params[1]);
		} catch(NumberFormatException e) {
			throw new CliParseException("端口非有效数字：{}({})", params[1], "1~65535");
		}
		if(port < 1 || port > 65535) {
			throw new CliParseException("端口不在有效范围内：{}({})", params[1], "1~65535");
		}
	}
	
	private String[] splitOptionValue(String optionValue) {
		if(optionValue != null && optionValue.length() > 0) {
			return optionValue.split(" ");
		} else {
			throw new CliParseException("参数值为空");
		}
	}
}
