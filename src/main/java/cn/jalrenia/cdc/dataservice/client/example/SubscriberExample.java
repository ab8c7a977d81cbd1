/*
 * Runs a command-line subscriber: it reads the subscription XML named by the sixth argument,
 * connects to the data service and subscribes. It then keeps fetching batches of up to 100 rows
 * for the subscription's extract id, printing every row and acknowledging each batch once printed.
 * The loop ends when getMsgBatch returns null, and the finally block disconnects even when a fetch
 * or acknowledgement throws.
 */
package cn.jalrenia.cdc.dataservice.client.example;

import cn.jalrenia.cdc.common.subcription.model.SubscriptionInfo;
import cn.jalrenia.cdc.dataservice.client.BatchMsgData;
import cn.jalrenia.cdc.dataservice.client.DataServiceClient;
import cn.jalrenia.cdc.dataservice.client.RowDataInfo;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * 订阅客户端示例：连接数据服务，按订阅信息XML订阅，逐批拉取数据、处理后确认，没有新数据时断开。<br>
 * 用法：SubscriberExample &lt;host&gt; &lt;port&gt; &lt;user&gt; &lt;password&gt; &lt;clientId&gt; &lt;subscriptionInfo.xml&gt;
 */
public class SubscriberExample {

	public static void main(String[] args) throws Exception {
		// Exits with status 1 before any argument is read, so the indexes 0 to 5 used below always
		// exist.
		if (args.length != 6) {
			System.err.println("Usage: SubscriberExample <host> <port> <user> <password> <clientId> <subscriptionInfo.xml>");
			System.exit(1);
		}
		SubscriptionInfo info = SubscriptionInfo.fromFile(new File(args[5]));
		// The same extract id is used for fetching and for acknowledging each batch.
		String extractId = info.getExtractId();
		DataServiceClient client = new DataServiceClient(args[4],
				new InetSocketAddress(args[0], Integer.parseInt(args[1])), args[2], args[3], 60000);
		client.connect();
		try {
			// 订阅：首次订阅从当前数据开始，再次订阅只更新过滤配置，从上次确认处继续
			client.sub(info);
			BatchMsgData batch;
			while ((batch = client.getMsgBatch(extractId, 100)) != null) {
				for (RowDataInfo row : batch.getDatas()) {
					// 操作类型：1 插入，2 更新，3 删除；列值按订阅配置的列顺序
					System.out.println(row.getOperType() + " " + row.getTablename() + " "
							+ Arrays.deepToString(row.getColumnValues().toArray()));
				}
				// 处理完成后确认，重连或服务重启后从此处继续
				client.ackMsg(batch.getBatchId(), extractId);
			}
		} finally {
			client.disconnect();
		}
	}
}
