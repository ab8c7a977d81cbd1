/*
 * Value pair naming one data service client by extract id and client id; CDCServer.unsubscribe
 * builds one per subscriber, and toString serves logging.
 */
package cn.jalrenia.cdc.protocol;

/**
 * 数据服务客户端标识：抽取Id及客户端Id
 */
public class ClientIdentity {

	private String extractId;

	private String clientId;

	public ClientIdentity() {
	}

	public ClientIdentity(String extractId, String clientId) {
		this.extractId = extractId;
		this.clientId = clientId;
	}

	public String getExtractId() {
		return extractId;
	}

	public void setExtractId(String extractId) {
		this.extractId = extractId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String toString() {
		return "ClientIdentity[extractId=" + extractId + ", clientId=" + clientId + "]";
	}
}
