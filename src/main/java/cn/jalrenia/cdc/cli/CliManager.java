/*
 * Holds the single registry of console command processors and dispatches parsed command lines to
 * them. At class load the constructor instantiates a fixed list of processor classes, maps every
 * option name to its processor, and sorts the processors by their order value. process hands the
 * raw tokens to CliParser with that name map, then runs each resulting command in turn. The
 * returned flag tells the console loop whether to keep reading commands.
 */
package cn.jalrenia.cdc.cli;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CDC命令行管理器.
 *
 */

public class CliManager {
	/**.
	 * Processor所在包
	 */
	public static final String PROCESSOR_PACKAGE = "cn.jalrenia.cdc.cli.processor";
	/**.
	 * 单例
	 */
	private static final CliManager instance = new CliManager();
	/**
	 * 命令处理类.
	 */
	private final List<CliProcessor> processors = new ArrayList<>();
	/**
	 * 参数名到命令处理类的映射表
	 */
	private final Map<String, CliProcessor> processorsMap = new HashMap<>();
	/**
	 * 初始化命令处理器.
	 */
	private CliManager(){
		// init runs while the singleton field is initialised, so a name clash thrown there
		// surfaces when this class is first used.
		this.init();
	}

	/**.
	 * 单例.
	 * @return 命令行管理器
	 */
	public static CliManager getInstance(){
		return instance;
	}

	/**
	 * Only forces the singleton to load, which runs the processor registration checks.
	 */
	public static void main(String[] args) {
		CliManager.getInstance();
	}
	/**.
	 * 处理命令
	 * @param args 命令行
	 * @return 是否继续
	 */
	public boolean process(String[] args) {
		// An empty line is not an error; the console simply keeps going.
		if (args == null || args.length == 0) {
			return true;
		}
		try {
			// Every token is parsed and validated before any command runs, so one bad token
			// cancels the whole line.
			List<String[]> cmds = CliParser.parse(args, processorsMap);
			boolean isContinue;
			for (String[] cmd : cmds) {
				CliProcessor processor = processorsMap.get(cmd[0]);
				// cmd[1] is null for processors that take no value.
				isContinue = processor.process(cmd[1]);
				if (!isContinue) {
					return false;
				}
			}
		} catch (Exception e) {
			// For a wrapped exception the inner throwable is printed, since the wrapper's own
			// message is usually empty.
			if (e instanceof UndeclaredThrowableException) {
				UndeclaredThrowableException ute = (UndeclaredThrowableException)e;
				CliOutput.printError(ute.getUndeclaredThrowable() + "\n");
			} else {
				CliOutput.printError(e.getMessage() + "\n");
			}
			CliOutput.writeError(e);
		}
		// Failures are reported but never end the session.
		return true;
	}
	/**.
	 * 获取命令处理器列表
	 * @return 命令处理器
	 */
	public List<CliProcessor> getProcessors() {
		// Returns the live list, already sorted by order.
		return this.processors;
	}

	/**.
	 * 初始化
	 * 获取processorsMap
	 */
	private void init() {
		List<String> clsNames = this.getClassNamesByPkgName();
		for (String clsName : clsNames) {
			try {
				Class<?> cls = Class.forName(clsName);
				// Each class needs an accessible no-argument constructor; classes that fail to
				// load or construct are silently left out.
				Object ins = cls.newInstance();
				if (ins instanceof CliProcessor) {
					processors.add((CliProcessor)ins);
				}
			} catch (Exception e) {
				// 无法加载的处理器直接跳过
			}
		}
		for (CliProcessor processor : processors) {
			Collection<String> optNames = processor.getOptionNames();
			// A processor without names could never be reached, so registration stops with an
			// error.
			if (optNames == null || optNames.isEmpty()) {
				throw new CliParseException("参数名称不能为空：{}", processor.getClass().getCanonicalName());
			}
			for (String optName : optNames) {
				CliProcessor repeat = processorsMap.get(optName);
				// Two processors claiming the same name also stop registration, because the map
				// could hold only one of them.
				if (repeat != null) {
					throw new CliParseException("参数[{}]与参数[{}]名称冲突：{}",
							repeat.getClass().getCanonicalName(),
							processor.getClass().getCanonicalName(),
							optName);
				}
				processorsMap.put(optName, processor);
			}
		}
		// Sorting by getOrder sets the sequence that help output follows.
		Collections.sort(processors, new Comparator<CliProcessor>(){
			@Override
			public int compare(CliProcessor p1, CliProcessor p2) {
				if (p1 == null && p2 == null) {
					return 0;
				} else if (p1 == null && p2 != null) {
					return -1;
				} else if (p1 != null && p2 == null) {
					return 1;
				}
				return p1.getOrder() - p2.getOrder();
			}
		});
	}

	/**.
	 * 获取命令处理器类名
	 * @return 类名列表
	 */
	private List<String> getClassNamesByPkgName() {
		// The processor classes come from this fixed list rather than from scanning
		// PROCESSOR_PACKAGE, so a new processor must be added here.
		List<String> cliProcessers = new ArrayList<String>() {
			private static final long serialVersionUID = -7662919825532045148L;
			{
				this.add("cn.jalrenia.cdc.cli.processor.CloseCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExitCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractAddConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractAddTablesCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractCloseConnectCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractConnectCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractDelConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractListCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractRemoveSchemasCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractRemoveTablesCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractStartConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractStatusInfoConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractStopConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ExtractUpdateConfigCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.HelpCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ServiceCloseConnectCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ServiceConnectCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ServiceSubListCliProcessor");
				this.add("cn.jalrenia.cdc.cli.processor.ServiceUnsubscribeCliProcessor");
			}
		};
		return cliProcessers;
	}
}
