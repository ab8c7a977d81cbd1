/*
 * Implements the management client over JMX. Each operation resolves the fixed object name
 * TI-CDC:type=CDCServer, builds a CDCServerMBean proxy on the mBeanServerConn connection inherited
 * from JMXClient, and forwards the call with its arguments unchanged. Neither proxies nor results
 * are cached, so every call reaches the server afresh. A MalformedObjectNameException is rethrown
 * wrapped in a CDCException; other exceptions from the proxied call pass through as thrown, except
 * in unsubscribe. main shows the expected order: set host, port and credentials, connect, call,
 * then close.
 */
package cn.jalrenia.cdc.mng.client;

import cn.jalrenia.cdc.common.CDCException;
import cn.jalrenia.cdc.extract.filter.Table;
import cn.jalrenia.cdc.mng.common.CDCServerInfo;
import cn.jalrenia.cdc.mng.common.ExtractConfig;
import cn.jalrenia.cdc.mng.common.ExtractInfo;
import cn.jalrenia.cdc.server.CDCServerMBean;

import java.util.List;

import javax.management.JMX;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 *	
 *	反馈对于JMX的调用操作-远程
 */
public class JMXCDCClient extends JMXClient  implements CDCMngClient{

	/**
	 * Leaves the connection settings to JMXClient's setters, which must run before connect, as
	 * main does.
	 */
	public JMXCDCClient(){
		super();
	}
	
	/**
	 * Passes host and port to JMXClient without credentials.
	 */
	public JMXCDCClient(String ip, int port) {
		super(ip, port);
	}

	/**
	 * Passes host, port, user and password to JMXClient for the connection.
	 */
	public JMXCDCClient(String ip, int port, String user, String pwd) {
		super(ip, port, user, pwd);
	}

	
	/**
	 * The server MBean must be registered under this name for any proxy in this class to reach it;
	 * a new ObjectName is built on every call.
	 */
	private ObjectName getCDCServerObjectName() throws MalformedObjectNameException,NullPointerException{
		return new ObjectName("TI-CDC:type=CDCServer");
	}
	
	/**
	 * Stops the whole CDC server, not a single extract, through the MBean's shutdown operation.
	 */
	@Override
	public void shutdown() throws CDCException{	
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.shutdown();
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Returns whatever status object the server MBean builds; its component fields may be null if
	 * the server leaves them unset.
	 */
	@Override
	public CDCServerInfo getCDCServerRunningInfo() throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			return server.getCDCServerRunningInfo();
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}	
	}

	
	/**
	 * Registers a new extract from the given configuration; validation of the config is left to
	 * the server side.
	 */
	@Override
	public void addExtract(ExtractConfig config) throws CDCException{	
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.addExtract(config);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Removes the extract with the given id on the server.
	 */
	@Override
	public void deleteExtract(String id) throws CDCException{	
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.deleteExtract(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Stops the extract with this id; startExtract with the same id is the counterpart call.
	 */
	@Override
	public void stopExtract(String id)  throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.stopExtract(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Starts the extract with this id; main uses this call with the id "mysql".
	 */
	@Override
	public void startExtract(String id)  throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.startExtract(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}

	
	/**
	 * Sends a whole ExtractConfig so the server can update a running extract's filter conditions
	 * in place.
	 */
	@Override
	public void updateExtract(ExtractConfig config) throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			server.updateExtract(config);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Fetches the stored configuration of one extract by id.
	 */
	@Override
	public ExtractConfig getExtractConfig(String id) throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			return server.getExtractConfig(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Fetches run-time status for one extract, such as its running flag and processed row count.
	 */
	@Override
	public ExtractInfo getExtractRunningInfo(String id) throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			return server.getExtractRunningInfo(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Removes the listed tables under one schema from an extract's filter; the list is forwarded
	 * as given.
	 */
	@Override
	public void remmoveTablesFromExtractFilter(String extractId,String schema,List<Table> tables) throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			 server.remmoveTablesFromExtractFilter(extractId,schema,tables);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Removes an entire schema from an extract's filter in one call, without listing its tables.
	 */
	@Override
	public void remmoveSchemaFromExtractFilter(String extractId,String schema) throws CDCException{
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			 server.remmoveSchemaFromExtractFilter(extractId,schema);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}

	
	/**
	 * Adds the listed tables under one schema to an extract's filter, mirroring
	 * remmoveTablesFromExtractFilter.
	 */
	@Override
	public void addTables2ExtractFilter(String extractId, String schema,List<Table> tables)
			throws CDCException {
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			 server.addTables2ExtractFilter(extractId,schema,tables);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}

	/**
	 * Lists the extract model names the server offers.
	 */
	@Override
	public List<String> getExtractModels() throws CDCException {
		ObjectName on = null;
		try {
			on = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			return server.getExtractModels();
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		}
	}
	
	/**
	 * Here MalformedObjectNameException and NullPointerException are both rethrown wrapped in a
	 * CDCException.
	 */
	@Override
	public void unsubscribe(String id) throws CDCException{
		
		try {
			ObjectName on  = getCDCServerObjectName();
			CDCServerMBean server = JMX.newMBeanProxy(mBeanServerConn, on,
					CDCServerMBean.class);
			// Unlike the other operations, a NullPointerException from the name lookup, proxy
			// creation or the remote call itself reaches the caller as a CDCException.
			server.unsubscribe(id);
		} catch (MalformedObjectNameException e) {
			throw new CDCException(e);
		} catch (NullPointerException e) {
			throw new CDCException(e);
		}
	}
	
	

	/**
	 * Manual demo: connects to a local server on port 11112 with fixed credentials and starts the
	 * extract "mysql".
	 */
	public static void main(String[] args) {
		JMXCDCClient client = null;
		try {
			client = new JMXCDCClient();
			client.setIp("127.0.0.1");
			client.setPort(11112);
			client.setUser("cdc");
			client.setPwd("<password>");
			client.connect();

			client.startExtract("mysql") ; 
			
			// Closes on the normal path; if an exception skips this line, the finally block closes
			// the connection instead.
			client.close();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Closes only while isConnect() still reports a live connection, so a client that was
			// never connected is left alone.
			if(client!=null && client.isConnect()){
				client.close();
			}
		}
	}
	
}
