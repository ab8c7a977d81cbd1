/*
 * Holds the console's shared connection state: the current extract client and data-service client,
 * read by the prompt and by command processors. A background thread started with the singleton
 * checks both every five seconds. It clears a client once that client is found dead, so the next
 * prompt no longer shows it. The fields are volatile because the monitor thread and the console
 * thread both read and write them.
 */
package cn.jalrenia.cdc.cli;

import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.mng.client.JMXCDCClient;

/**
 * CDC客户端变量.
 *
 */

public class CliVariable {

	/**.
	 * 默认显示
	 */
	public static final String DEFAULT_CLI_SHOW = "CDC";
	/**
	 * 单例
	 */
	private static final CliVariable instance = new CliVariable();

	/**
	 * DataExtract客户端
	 */
	private volatile JMXCDCClient extractClient = null;
	/**
	 * DataService客户端
	 */
	private volatile DataServiceClient dataServiceClient = null;
	/**
	 * 连接监测线程
	 */
	private Thread isConnectThread = new Thread(new Runnable() {
		// The loop never exits, even after an interrupt, so the monitor runs for as long as the
		// process does.
		@Override
		public void run() {
			while (true) {
				// 每5秒测试连接是否良好
				if (null != extractClient) {
					try {
						if (!extractClient.isConnect()) {
							CliOutput.printInfo("抽取服务已经被远程主机关闭或者主机无法连接");
							// Clearing the field drops DataExtract from the prompt; an exception
							// from the check leaves the client in place.
							extractClient = null;
						}
					} catch (Exception e) {
						CliOutput.printError(e.getMessage());
						CliOutput.writeError(e);
					}
				}
				// A local copy keeps a setter or a clear on another thread from changing the
				// client between the handshake and the disconnect.
				DataServiceClient dsClient = dataServiceClient;
				if (null != dsClient) {
					try {
						// Any failure of the handshake counts as a lost connection: the client is
						// disconnected and then forgotten.
						dsClient.handShark();
					} catch (Exception e) {
						CliOutput.printInfo("数据服务已经被远程主机关闭或者主机无法连接");
						dsClient.disconnect();
						dataServiceClient = null;
					}
				}

				try {
					// An interrupt only cuts the current pause short; the loop goes on.
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					CliOutput.printError(e.getMessage());
					CliOutput.writeError(e);
				}
			}
		}
	});

	/**
	 * These flags control whether the prompt shows each connection's host and port.
	 */
	private boolean showDataExtractHost = true;
	private boolean showDataServiceHost = true;

	/**
	 * 启动连接监测线程
	 */
	private CliVariable() {
		// The monitor starts on first use of this class, before any client is set.
		isConnectThread.start();
	}	
	/**.
	 * single
	 * @return CLI变量
	 */
	public static CliVariable getInstance(){
		return instance;
	}

	/**
	 * 获取CDCCli当前左侧显示信息.
	 * 
	 * @return String
	 */
	public String getCliShow() {
		// Read once, as the monitor thread may clear the fields meanwhile.
		JMXCDCClient extractClient = this.extractClient;
		DataServiceClient dataServiceClient = this.dataServiceClient;
		// Yields "CDC > " with no connections, or e.g.
		// "CDC@[DataExtract(ip:port)][DataService(host:port)] > ".
		StringBuilder builder = new StringBuilder();
		if (extractClient != null) {
			builder.append("[DataExtract");
			if (this.showDataExtractHost) {
				builder.append("(").append(extractClient.getIp()).append(":")
						.append(extractClient.getPort()).append(")");
			}
			builder.append("]");
		}
		if (dataServiceClient != null) {
			builder.append("[DataService");
			if (this.showDataServiceHost) {
				builder.append("(").append(CliParser.getHostAndPort(dataServiceClient)).append(")");
			}
			builder.append("]");
		}
		if (builder.length() > 0) {
			return new StringBuilder(DEFAULT_CLI_SHOW)
					.append("@").append(builder.toString()).append(" > ").toString();
		}
		return new StringBuilder(DEFAULT_CLI_SHOW).append(" > ").toString();
	}



	/**
	 * 获取 extractClient.
	 * 
	 * @return extractClient as JMXCDCClient
	 */
	public JMXCDCClient getExtractClient() {
		return extractClient;
	}

	/**
	 * 设置 extractClient = extractClient.
	 * @param extractClient extractClient
	 */
	public void setExtractClient(JMXCDCClient extractClient) {
		// A client set here may later be cleared by the monitor thread, so callers should re-read
		// it rather than keep a copy.
		this.extractClient = extractClient;
	}

	/**
	 * 获取 dataServiceClient.
	 * 
	 * @return dataServiceClient as DataServiceClient
	 */
	public DataServiceClient getDataServiceClient() {
		return dataServiceClient;
	}

	/**
	 * 设置 dataServiceClient = dataServiceClient.
	 * @param dataServiceClient dataServiceClient
	 */
	public void setDataServiceClient(DataServiceClient dataServiceClient) {
		this.dataServiceClient = dataServiceClient;
	}
	
	/**
	 * Exposes the monitor thread so other code can inspect or manage it.
	 */
	public Thread getIsConnectThread() {
		return isConnectThread;
	}

}
