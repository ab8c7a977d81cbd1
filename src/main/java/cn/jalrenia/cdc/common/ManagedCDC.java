/*
 * Extends the lifecycle base so that a started component registers itself as a JMX MBean on the
 * server obtained from MngServer and unregisters on stop. The name is TI-CDC:type=<component
 * type>. Any JMX failure is rethrown as CDCException.
 */
package cn.jalrenia.cdc.common;

import cn.jalrenia.cdc.mng.server.MngServer;

import java.io.IOException;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public abstract class ManagedCDC extends AbstractCDC{

    public static final String JMX_DOMAIN = "TI-CDC";
    public static final String JMX_TYPE = "type";
    public static final String JMX_COMPONENT = "component";
    public static final String JMX_COMPONENT_ID = "id";

    public static final String JMX_TYPE_DATASERVICE = "DataService";
    public static final String JMX_TYPE_DATACACHE = "DataCache";
    public static final String JMX_TYPE_EXTRACTSERVER = "DataExtractServer";
    public static final String JMX_TYPE_CDCSERVER = "CDCServer";
    public static final String JMX_TYPE_AlarmHandler = "ALarmHandler";

    /**
     * The returned type is the only part of the name that varies, so two instances of the same
     * type cannot both be registered.
     */
    protected abstract String getComponentType();

    /**
     * The name is built fresh on each call: type DataCache gives TI-CDC:type=DataCache. A
     * malformed name surfaces as CDCException.
     */
    protected ObjectName getObjectName(){
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(JMX_DOMAIN).append(":").append(JMX_TYPE).append("=").append(getComponentType());
            return new ObjectName(sb.toString());
        } catch (Exception e) {
            throw new CDCException(e);
        }
    }


	protected void registMBean(MBeanServer mbs) throws InstanceAlreadyExistsException, MBeanRegistrationException,
			NotCompliantMBeanException {
		// Registration succeeds only if this object is a compliant MBean; otherwise
		// NotCompliantMBeanException is thrown.
		mbs.registerMBean(this, getObjectName());
	}

	protected void unregistMBean(MBeanServerConnection mbsc) throws InstanceNotFoundException,
			MBeanRegistrationException, IOException {
		ObjectName on = getObjectName();
		// Checking first lets stop pass quietly for a component that was never registered.
		if (mbsc.isRegistered(on)) {
			mbsc.unregisterMBean(on);
		}
	}

	@Override
    public void start () throws CDCException{
		// The running flag is set before registration, so if registration throws, the component
		// stays marked running and a later start is rejected.
		super.start();
        try {
            registMBean(MngServer.getMBeanServer());
        } catch (Exception e) {
            throw new CDCException(e);
        }
    }

	@Override
    public void stop() throws CDCException{
        try {
            unregistMBean(MngServer.getMBeanServer());
        } catch (Exception e) {
        	throw new CDCException(e);
        }
        // The flag is cleared only after unregistration succeeds; an exception leaves it set.
        super.stop();
    }
	
}
