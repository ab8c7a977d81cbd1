/*
 * Opens an RMI JMX connection to ip:port and keeps the MBeanServerConnection for use by
 * subclasses. connect builds the JNDI service URL and sends credentials only when a user is set,
 * close releases the connector and clears both fields, and isConnect probes the live connector.
 */
package cn.jalrenia.cdc.mng.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JMX远程连接(RMI)，带用户名及密码认证
 */
public class JMXClient {

	private final static Logger logger = LoggerFactory.getLogger(JMXClient.class);

	private String ip;

	private int port;

	private String user;

	private String pwd;

	private JMXConnector connector = null;

	/**
	 * Set by connect and cleared by close; null while disconnected.
	 */
	protected MBeanServerConnection mBeanServerConn = null;

	public JMXClient() {
	}

	public JMXClient(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public JMXClient(String ip, int port, String user, String pwd) {
		this(ip, port);
		this.user = user;
		this.pwd = pwd;
	}

	/**
	 * 连接 service:jmx:rmi:///jndi/rmi://ip:port/jmxrmi
	 */
	public void connect() throws IOException {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + ip + ":" + port + "/jmxrmi");
		Map<String, Object> env = new HashMap<String, Object>();
		// Credentials are sent only when a user is set, as a user and password array; pwd may be
		// null inside it.
		if (user != null) {
			env.put(JMXConnector.CREDENTIALS, new String[] { user, pwd });
		}
		connector = JMXConnectorFactory.connect(url, env);
		// Both fields are replaced on every connect, without closing a connector opened by an
		// earlier call.
		mBeanServerConn = connector.getMBeanServerConnection();
	}

	public void close() {
		if (connector != null) {
			try {
				connector.close();
			} catch (IOException e) {
				logger.warn("Close jmx connection error.", e);
			}
			// Cleared even when close failed, so isConnect then reports false and connect can be
			// called again.
			connector = null;
			mBeanServerConn = null;
		}
	}

	/**
	 * 连接是否可用
	 */
	public boolean isConnect() {
		if (connector == null) {
			return false;
		}
		try {
			// Used as a probe: the call throws IOException once the connection is closed or
			// broken, which maps to false.
			connector.getConnectionId();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}
}
