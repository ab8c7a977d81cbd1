/*
 * Builds the console help text from the registered command processors. It makes a one-line usage
 * summary and one aligned detail row per processor, then prints both followed by the fixed quoting
 * notice.
 */
package cn.jalrenia.cdc.cli;

import java.util.Collection;
import java.util.List;

/**
 * 帮助信息.
 *
 */

public class CliHelpFormatter {
	/**
	 * 注意.
	 */
	private static final String NOTICE = "注意：\n"
			+ "1.在“CDC >”状态下无需输入CDCCli，直接输入“参数 参数值”即可使用\n"
			+ "2.如果在参数值中含有空格，则需要使用“`”符号，例如：`127.0.0.1 11111 user passwd`，它仅表示一个值\n"
			+ "3.如在参数值中包含“`”符号，请连续输入两次，命令行中禁止出现3个或3个以上连续的“`”符号，如有需要，请用空格隔开，例如：\n"
			+ "    `truncate table ``t_text``` 是不合法的，正确的写法如下：\n"
			+ "    `truncate table ``t_text`` `\n";
	/**.
	 * 帮助.
	 * @param cliProcessorList 命令处理器
	 */
	public void printHelp(List<CliProcessor> cliProcessorList) {
		// With no processors nothing is printed at all, not even the notice.
		if (cliProcessorList == null || cliProcessorList.isEmpty()) {
			return;
		}
		StringBuilder usage = new StringBuilder("用法：CDCCli");
		StringBuilder detail = new StringBuilder();
		StringBuilder temp = new StringBuilder();
		for (CliProcessor processor : cliProcessorList) {
			Collection<String> optNames = processor.getOptionNames();
			if (optNames.size() > 1) {
				temp.append("(");
			}
			for (String optName : optNames) {
				temp.append(optName).append(" | ");
			}
			if (optNames.size() > 1) {
				temp.append(")");
			}
			// Each name was written with a trailing " | ", so the trailing one must be trimmed;
			// temp stays empty only when a processor reports no names.
			if (temp.length() > 0) {
				if (optNames.size() > 1) {
					// Trims the " | " just before the closing bracket, e.g. "(a | b | )" becomes
					// "(a | b)".
					temp.delete(temp.length() - 4, temp.length() - 1);
				} else {
					// A single name has no bracket, so its last three characters go, e.g. "exit |
					// " becomes "exit".
					temp.delete(temp.length() - 3, temp.length());
				}
				if (processor.hasArgs()) {
					temp.append(" <args>");
				}
				usage.append(" [").append(temp.toString()).append("]");
			}
			String desc = processor.getDescription();
			desc = desc == null ? "" : desc;
			// The detail row reuses temp, so it also carries the " <args>" marker; temp is cleared
			// below for the next processor.
			detail.append(String.format("   %-15s    %s", temp.toString(), desc)).append("\n");
			temp.delete(0, temp.length());
		}
		CliOutput.println(usage.toString());
		CliOutput.println(detail.toString());
		CliOutput.println(NOTICE);
	}
}
