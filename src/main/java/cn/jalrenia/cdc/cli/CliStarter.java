/*
 * Runs the interactive console. Any startup arguments are joined and re-split with the same
 * backquote rules used for typed lines, then executed as the first command. After that it loops:
 * print the prompt from CliVariable, read a line, split it with formatCommandLines, and pass the
 * tokens to CliManager until a processor asks to stop.
 */
package cn.jalrenia.cdc.cli;

import java.util.ArrayList;
import java.util.List;

/**
 * 集成DataExtract 和DATA Service.
 *
 */

public class CliStarter {
	/**
	 * 函数转义.
	 */
	public static final String FUNC_REPLACE = "@&$|@";
	/***
	 * 匹配3个或3个以上连续的“`”符号
	 */
	public static final String regex = ".*[`]{3}.*";

	public static void main(String[] args) {
		try {
			StringBuilder builder = new StringBuilder();
			// The shell has already split the arguments, so they are rejoined and split again so
			// backquoted values behave as they do when typed.
			if (args != null && args.length > 0) {
				for (String s : args) {
					builder.append(s).append(" ");
				}
				try {
					args = CliStarter.formatCommandLines(builder.toString());
				} catch (Exception e) {
					args = new String[0];
					CliOutput.printError(e.getMessage());
				}
				builder = null;
			}
			String cmd;
			boolean process = true;
			while (process) {
				process = CliManager.getInstance().process(args);
				// Cleared so the startup command is not run again on the next pass.
				args = null;
				if (process) {
					CliOutput.print(CliVariable.getInstance().getCliShow());
					// At the end of input Scanner throws rather than returning null, which lands
					// in the outer catch.
					cmd = CliInput.readLine();
					if (cmd != null) {
						try {
							args = CliStarter.formatCommandLines(cmd);
						} catch (Exception e) {
							args = new String[0];
							CliOutput.printError(e.getMessage());
						}
					}
				} else {
					break;
				}
			}
		} catch (Exception e) {
			CliOutput.printError(e.getMessage());
			CliOutput.writeError(e);
		}
		// The hook is only registered once the loop has ended.
		Runtime.getRuntime().addShutdownHook(new Thread(){
			@Override
			public void run(){
				CliInput.close();
			}
		});
	}

	/***
	 * 格式化一行命令, 在遵循shell特性的基础上，使用``来支持传递参数是shell的关键词或符号
	 * <p>
	 * 规则： 1.命令 允许有多个参数，每个参数以空格作为分割， 2.在参数值中若包含空格，则使用``符号
	 * 3.在参数值中包含``，请连续输入两次，例如： truncate table ``t_text``
	 * 4.在一行命令中可以包含多个参数值，例如：1 `12` 2 `34 5` 3
	 * 
	 * </p>
	 */
	public static String[] formatCommandLines(String line) {
		if (line == null) {
			return new String[0];
		}
		line = line.trim();
		if (line.length() == 0) {
			return new String[0];
		}
		// Three backquotes in a row are ambiguous between an escaped backquote and a closing
		// quote, so they are refused.
		if(line.matches(regex)){
			throw new CliParseException("命令不合法，禁止出现3个或3个以上连续的“`”符号\n");
		}
		
		// Escaped double backquotes are hidden behind a placeholder so that indexOf finds only
		// real quote marks; they come back as single backquotes at the end.
		line = line.replace("``", FUNC_REPLACE);

		List<String[]> cmdList = new ArrayList<String[]>();
		int startIdx = 0;
		int endIdx = line.indexOf('`');
		int length = 0;
		boolean start = true;
		// Segments alternate between unquoted text, split on whitespace, and quoted text, kept as
		// one value. Example: "a `b c` d" gives [a, "b c", d].
		while (endIdx > -1) {
			String[] item = null;
			if (start) {
				// An empty unquoted segment (before a leading quote or between two quotes) adds
				// no value.
				String seg = line.substring(startIdx, endIdx).trim();
				item = seg.length() == 0 ? new String[0] : seg.replaceAll("\\s+", " ").split(" ");
			} else {
				item = new String[] { line.substring(startIdx, endIdx).trim() };
			}
			length += item.length;
			cmdList.add(item);
			startIdx = endIdx + 1;
			endIdx = line.indexOf('`', startIdx);
			start = !start;
		}
		// An odd number of quote marks leaves a quoted segment open.
		if (!start) {
			throw new CliParseException("命令不完整，缺少结束的的“`”符号\n");
		}
		// Text after the last quote is split like any unquoted segment.
		if (startIdx < line.length()) {
			String[] item = line.substring(startIdx).trim().replaceAll("\\s+", " ").split(" ");
			cmdList.add(item);
			length += item.length;
		}
		String[] result = new String[length];
		int pos = 0;
		for (String[] seg : cmdList) {
			for (int i = 0; i < seg.length; i++) {
				seg[i] = seg[i].replace(FUNC_REPLACE, "`");
			}
			System.arraycopy(seg, 0, result, pos, seg.length);
			pos += seg.length;
		}
		return result;
	}
}
