/*
 * Hosts the JMX remote connector over the platform MBeanServer, which every component registers
 * with. start creates an RMI registry and a connector server on the same port with access and
 * password files, and stop shuts both down in reverse; both are held in static fields, so one
 * server runs per JVM.
 */
package cn.jalrenia.cdc.mng.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * 管理服务：各组件注册到的MBeanServer，及带认证的JMX远程连接服务(RMI)
 */
public class MngServer {

	private static Registry registry = null;

	private static JMXConnectorServer connectorServer = null;

	public static MBeanServer getMBeanServer() {
		return ManagementFactory.getPlatformMBeanServer();
	}

	/**
	 * 在 ip:port 启动JMX连接服务 service:jmx:rmi://ip:port/jndi/rmi://ip:port/jmxrmi
	 */
	public static void start(String ip, int port, String accessFile, String pwdFile) throws IOException {
		// java.rmi.server.hostname is the host written into exported RMI stubs; it is set to ip
		// only when no value was given at launch.
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", ip);
		}
		// Throws if the port is already in use, before any connector is created.
		registry = LocateRegistry.createRegistry(port);
		Map<String, Object> env = new HashMap<String, Object>();
		// Standard JMX keys for the access file and the password file, which turn on
		// authentication for remote clients.
		env.put("jmx.remote.x.access.file", accessFile);
		env.put("jmx.remote.x.password.file", pwdFile);
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://" + ip + ":" + port + "/jndi/rmi://" + ip + ":" + port + "/jmxrmi");
		connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url, env, getMBeanServer());
		connectorServer.start();
	}

	public static void stop() throws IOException {
		if (connectorServer != null) {
			connectorServer.stop();
			connectorServer = null;
		}
		if (registry != null) {
			// force=true unexports even with calls in progress, freeing the port for a later
			// start.
			UnicastRemoteObject.unexportObject(registry, true);
			registry = null;
		}
	}
}
