/*
 * Turns a pre-split token array into (option name, value) pairs using the registered processors,
 * and formats a data-service client's address for the prompt. A token is only consumed as a value
 * when the preceding option declares that it takes one.
 */
package cn.jalrenia.cdc.cli;

import cn.jalrenia.cdc.dataservice.client.DataServiceClient;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 命令解析器.
 *
 */
public class CliParser {
	/**.
	 * 解析命令
	 * @param cmdLines 命令行
	 * @param processors 可用命令
	 * @return 参数名与参数值列表
	 */
	public static List<String[]> parse(String[] cmdLines, Map<String,CliProcessor> processors) {
		List<String[]> cli = new ArrayList<String[]>();
		if (cmdLines == null || cmdLines.length == 0) {
			return cli;
		}
		int index = 0;
		// Example: with "a" taking a value and "b" not, [a, x, b] yields [[a, x], [b, null]].
		while (index < cmdLines.length) {
			String cmd = cmdLines[index++];
			CliProcessor processor = processors.get(cmd);
			if (processor == null) {
				throw new CliParseException("无法识别的参数：{}", cmd);
			}
			String optValue = null;
			if (processor.hasArgs()) {
				if (index >= cmdLines.length) {
					throw new CliParseException("参数[{}]缺少参数值", cmd);
				}
				optValue = cmdLines[index++];
				// The processor may reject the value here, before any command runs.
				processor.validOptionValue(optValue);
			}
			cli.add(new String[]{cmd, optValue});
		}
		return cli;
	}

	/**
	 * 获取client的主机名和端口,形如 host:6666
	 * 
	 * @return String
	 */
	public static String getHostAndPort(DataServiceClient client) {
		// Addresses that are not socket addresses show this placeholder with no port.
		String host = "unkonwn";
		String port = "";
		SocketAddress address = client.getAddress();
		if (address instanceof InetSocketAddress) {
			InetSocketAddress addr = (InetSocketAddress) client.getAddress();
			host = addr.getHostName();
			// Only the part of the host name before the first '-' is kept.
			int idx = host.indexOf('-');
			if (idx > -1) {
				host = host.substring(0, idx);
			}
			port = new StringBuilder(":").append(addr.getPort()).toString();
		}
		// Gives e.g. "host:6666".
		return new StringBuilder(String.valueOf(host)).append(port).toString();
	}
}
