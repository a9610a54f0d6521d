/*
 * Reads web service deployment data from an application server's JMX MBeans and turns it into
 * WebServiceDescription, PortComponent and Handler objects. The inner connection handler reaches
 * the server's JMX service entirely through reflection, so there is no compile-time dependency on
 * the server's classes. It holds the MBeanServerConnection that all outer methods share. One of
 * the initialize methods must run before any lookup, because reload and the list builders
 * dereference jmxHandler. Each public lookup calls reload, which clears the shared WebServices
 * holder and rebuilds it from the web service MBeans, then from the port component and handler
 * MBeans whose object names those return.
 */
package org.velvarel.wsabi.j2ee.provider.jonas;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.xml.namespace.QName;

import org.velvarel.wsabi.exception.EntityNotFoundException;
import org.velvarel.wsabi.exception.NotAvailableException;
import org.velvarel.wsabi.j2ee.Handler;
import org.velvarel.wsabi.j2ee.InitParam;
import org.velvarel.wsabi.j2ee.PortComponent;
import org.velvarel.wsabi.j2ee.ServiceImplBean;
import org.velvarel.wsabi.j2ee.WebServiceDescription;
import org.velvarel.wsabi.j2ee.WebServices;
import org.velvarel.wsabi.j2ee.provider.GenericDomainCapableProvider;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JonasProvider implements GenericDomainCapableProvider {
	/**
	 * Has no domain part; checkServletOrSessionBean prefixes the server's domain, so domain "d1"
	 * yields "d1:j2eeType=StatelessSessionBean,*".
	 */
	public static final String ON_STATELESS_SESSION_BEANS = ":j2eeType=StatelessSessionBean,*";
	/**
	 * The wildcard domain and trailing ",*" make this pattern match any MBean carrying the key
	 * property, whatever its domain or other keys.
	 */
	public static final String ON_J2EE_SERVERS = "*:j2eeType=J2EEServer,*";
	public static final String ON_WEB_SERVICES = "*:type=WebService,*";
	
	/**
	 * Rebuilt on every reload; entries sit at indexes 0 to count-1 in the order the query set
	 * returned them.
	 */
	private WebServices webServices = new WebServices();	

	/**
	 * Null until initialize runs; initialize with a non-null server id replaces it with a new
	 * handler.
	 */
	private JonasJmxConnectionHandler jmxHandler = null;
	protected static Log logger = LogFactory.getLog(JonasProvider.class);

	/**
	 * Returns a new list copied from the holder; because reload runs first, each call queries the
	 * MBean server again, and the list is empty when no web service MBeans exist.
	 */
	public Collection getWebServiceDescription() throws NotAvailableException {
		Collection result = new ArrayList();
		reload();
		for (int count = 0; count < webServices.getWebServiceDescriptionCount(); count++){
			result.add(webServices.getWebServiceDescription(count));
		}
		return result;
	}
	
	/**
	 * Fetches the five attributes of each handler MBean in one getAttributes call and copies them
	 * into a Handler whose id is its name. A malformed name or any JMX failure aborts the whole
	 * list with a NotAvailableException carrying the cause.
	 */
	private Collection createHandlerList(String[] handlerNames) throws NotAvailableException {
		Collection result = new ArrayList();
		for(int i = 0; i < handlerNames.length; i++) {
			ObjectName handlerJmx = null;
			try {
				handlerJmx = new ObjectName(handlerNames[i]);
			} catch (MalformedObjectNameException e) {
				throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			// Order matters: convertToHashMap pairs these names with the returned values by index.
			String[] attributes = {"name", "classname", "soapHeaders", "soapRoles","initParams"};
			AttributeList attriList = null;
			try {
				attriList = jmxHandler.getMbeanServerConn().getAttributes(handlerJmx, attributes);
			} catch (Exception e) {
				throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			HashMap values = convertToHashMap(attributes, attriList);
			Handler handler = new Handler((String)values.get("name"), (String)values.get("classname")); 
			String[] soapHeaders = (String[])values.get("soapHeaders");
			for(int shc = 0; shc < soapHeaders.length; shc++) {
				// The single-argument QName constructor makes each header string the local part,
				// with no namespace URI.
				handler.setSoapHeader(shc, new QName(soapHeaders[shc]));
			}
			String[] soapRoles = (String[])values.get("soapRoles");
			for(int src = 0; src < soapRoles.length; src++) {
				handler.setSoapRole(src, soapRoles[src]);
			}
			Properties initParams = (Properties)values.get("initParams");
			// Init params get indexes in the key iteration order of the Properties hash table, not
			// in any declared order.
			int j = 0;
			for (Iterator iterator = initParams.keySet().iterator(); iterator.hasNext();) {
				String prop = (String)iterator.next();
				handler.setInitParam(j,new InitParam(prop,initParams.getProperty(prop)));
				j++;
			}
			handler.setId((String)values.get("name"));
			handler.setDescription(null);
			result.add(handler);
		}
		return result;
	}

	/**
	 * Builds one PortComponent per object name, with the component name used as its id. A null
	 * handlers attribute leaves the component without handlers. Otherwise the resolved handlers
	 * are set at indexes 0, 1, 2 in the order createHandlerList returns them.
	 */
	private Vector createPortComponentList(String[] componentNames) throws NotAvailableException{
		Vector result = new Vector();
		for(int i = 0; i<componentNames.length; i ++) {			
			ObjectName componentJmx = null;
			try {
				componentJmx = new ObjectName(componentNames[i]);
			} catch (MalformedObjectNameException e) {
				throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			String[] attributes = {"name", "wsdlPort","endpoint", "implementationBean", "serviceEndpointInterface", "handlers"};
			AttributeList attriList = null;
			try {
				attriList = jmxHandler.getMbeanServerConn().getAttributes(componentJmx, attributes);
			} catch (Exception e) {
				throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			HashMap values = convertToHashMap(attributes, attriList);
			// implementationBean holds an object name string, used both to classify the
			// implementation (1 or 0) and as the stored link.
			ServiceImplBean serviceImpl = new ServiceImplBean(
					checkServletOrSessionBean((String)values.get("implementationBean")), 
					(String)values.get("implementationBean"));
			// As with handler headers, the port string becomes a QName local part with no
			// namespace.
			QName port = new QName((String)values.get("wsdlPort"));
			String sei = (String)values.get("serviceEndpointInterface"); 
			String name = (String)values.get("name");
			String endpoint = (String)values.get("endpoint");
			PortComponent pc = new PortComponent(name, port, sei, serviceImpl, endpoint);
			String[] handlerNames = (String[])values.get("handlers");
			if(handlerNames!=null) {			
				int handlerIndex = 0;			
				for (Iterator iterator = createHandlerList(handlerNames).iterator(); iterator.hasNext();) {
					pc.setHandler(handlerIndex++, (Handler)iterator.next());
				}
			}		
			pc.setId(name);
			result.add(pc);
		}
		
		return result;		
	}
	
	// 1 for a stateless session bean, 0 for a servlet
	private int checkServletOrSessionBean(String objectName) throws NotAvailableException{
		try {
			ObjectName objName = new ObjectName(objectName);
			getServerName();
			// getDomainName returns the domain of the first J2EEServer MBean. For a bean named
			// "d1:j2eeType=StatelessSessionBean,name=X,J2EEServer=s", apply on the pattern
			// "d1:j2eeType=StatelessSessionBean,*" is true, so the method returns 1. A servlet
			// name has another j2eeType, so it returns 0.
			ObjectName statelessBeans = new ObjectName(getDomainName() + ON_STATELESS_SESSION_BEANS);
			if(statelessBeans.apply(objName)){
				return 1; 
			} else {
				return 0;
			}
		} catch (MalformedObjectNameException e) {
			throw (NotAvailableException)new NotAvailableException().initCause(e);
		}		
	}
	
	/**
	 * Returns the name key of the first J2EEServer MBean found, or null when none is registered. A
	 * JMX query set has no defined order, so with several servers the chosen one is not fixed.
	 */
	private String getServerName() throws NotAvailableException{
		String result = null;
		ObjectName qname;
		try {
			qname = new ObjectName(ON_J2EE_SERVERS);
			Iterator iterator = jmxHandler.getMbeanServerConn().queryNames(qname, null).iterator();
			if(iterator.hasNext()){
				ObjectName name = (ObjectName)iterator.next();
				result = name.getKeyProperty("name");
			}
		} catch (Exception e) {
			throw (NotAvailableException)new NotAvailableException().initCause(e);
		}
		return result;		
	}
		
	/**
	 * Runs the same query as getServerName but returns the domain part of the first match, or null
	 * when nothing matches.
	 */
	private String getDomainName() throws NotAvailableException{
		String result = null;
		ObjectName qname;
		try {
			qname = new ObjectName(ON_J2EE_SERVERS);
			Iterator iterator = jmxHandler.getMbeanServerConn().queryNames(qname, null).iterator();
			if(iterator.hasNext()){
				ObjectName name = (ObjectName)iterator.next();
				result = name.getDomain();
			}
		} catch (Exception e) {
			throw (NotAvailableException)new NotAvailableException().initCause(e);
		}
		return result;		
	}
	/**
	 * Pairs names and values by position, so attrList must hold one entry per requested name, in
	 * the same order as attributes.
	 */
	private HashMap convertToHashMap(String[] attributes, AttributeList attrList) {
		HashMap values = new HashMap();
		for(int i = 0; i < attributes.length; i++) {
			values.put(attributes[i], ((Attribute)attrList.get(i)).getValue());
		}
		return values;
	}
	/**
	 * Obtains a connection through a reflective chain. It loads the service manager class, calls
	 * its static getInstance, then calls getJmxService on that instance. Finally it calls
	 * getJmxServer, or getServerConnection(String) when a server id is given.
	 */
	public class JonasJmxConnectionHandler {
		public static final String SERVICE_MANAGER_GET_INSTANCE = "getInstance";
		public static final String JONAS_SERVICES_PROVIDER_CLASS = "org.objectweb.jonas.service.ServiceManager";
	    public static final String JONAS_SERVICE_JMX = "getJmxService";
		public static final String JONAS_JMX_DOMAIN_CONNECTION_METHOD = "getServerConnection";
		public static final String JONAS_JMX_LOCAL_CONNECTION_METHOD = "getJmxServer";
	    private JMXConnector connector = null;
		private MBeanServerConnection mbeanServerConn = null;

		public JonasJmxConnectionHandler(Properties properties) throws NotAvailableException {
			createMBeanServerConnection(null);
		}
	    /**
	     * A null serverId selects the local connection, the same as the other constructor.
	     */
	    public JonasJmxConnectionHandler(String serverId, Properties properties) throws NotAvailableException {
		    createMBeanServerConnection(serverId);
		}	
//		creates a MBeanServerConnection for the given serverId, or the local one if serverId is null
		public void createMBeanServerConnection(String serverId) throws NotAvailableException{
			// Runs in order: service manager, JMX service, then connection. The field is assigned
			// only after every step succeeds, so a failure leaves any earlier connection in place.
			mbeanServerConn = getMBeanServerConnection(serverId, getJMXService(getJonasServiceManager()));
		}
//		gets a MBean Server connection on the given serverId, falling back to the local one
		private MBeanServerConnection getMBeanServerConnection(String serverId, Object jmxService) throws NotAvailableException{
			Method getSrvCon = null;
			Method getJmxSrvCon = null;
			try {
				// Both methods are looked up before either is invoked, so the service class must
				// expose both, even when only the local connection is wanted.
				getJmxSrvCon = jmxService.getClass().getMethod(JONAS_JMX_LOCAL_CONNECTION_METHOD, new Class[]{});
				getSrvCon = jmxService.getClass().getMethod(JONAS_JMX_DOMAIN_CONNECTION_METHOD, new Class[]{String.class});
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Problem while trying to find methods for class named: "+jmxService.getClass().getName() + ": ", e);
				}
                throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			try {
				MBeanServerConnection mbeanServerConn = null;
				if (serverId == null)
					return (MBeanServerConnection)getJmxSrvCon.invoke(jmxService, new Object[]{});
				else {
					// With a server id, the domain connection is tried first and the local one is
					// returned only when that call yields null. An exception from the first call
					// is not retried locally; it becomes a NotAvailableException.
					return 
						(mbeanServerConn = (MBeanServerConnection)getSrvCon.invoke(jmxService, new String[]{serverId})) != null ? 
								mbeanServerConn : (MBeanServerConnection)getJmxSrvCon.invoke(jmxService, new Object[]{});
				}
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Problem trying to invoke method for class named: "+jmxService.getClass().getName() + ": ", e);
				}
                throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
		}	
		
		private Object getJMXService(Object serviceManagerObject) throws NotAvailableException{
			Method method = null;
			try {
				method = serviceManagerObject.getClass().getMethod(JONAS_SERVICE_JMX, new Class[]{});
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Problem while trying to find method: "+JONAS_SERVICE_JMX+" for class named: "+serviceManagerObject.getClass().getName() + ": ", e);
				}
                throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			try {
				// Returned untyped; getMBeanServerConnection finds its methods on the runtime
				// class of this object.
				return method.invoke(serviceManagerObject, new Object[]{});
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Problem trying to invoke method: "+JONAS_SERVICE_JMX+" for class named: "+serviceManagerObject.getClass().getName() + ": ", e);
				}
                throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
		}

		private Object getJonasServiceManager() throws NotAvailableException{
			Class serviceManagerClass = null;		
			try {
				try {
					// A class this loader cannot see (ClassNotFoundException or NoClassDefFoundError)
					// is retried with the context class loader.
					serviceManagerClass = Class.forName(JONAS_SERVICES_PROVIDER_CLASS);
				}catch( NoClassDefFoundError | ClassNotFoundException error ) {
					// try again with the class loader attached to the current thread
					serviceManagerClass =
						Class.forName(
							JONAS_SERVICES_PROVIDER_CLASS,
							true,
							Thread.currentThread().getContextClassLoader());
				}
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Could not find class: " + JONAS_SERVICES_PROVIDER_CLASS + " with method: "+JONAS_SERVICE_JMX, e);
				}
                throw (NotAvailableException)new NotAvailableException("Could not find class: " + JONAS_SERVICES_PROVIDER_CLASS).initCause(e);
			}
			Method method = null;
			Object result = null;
			try {
				method = serviceManagerClass.getMethod(SERVICE_MANAGER_GET_INSTANCE, new Class[] {});
			    // The Class object is passed as the target; Method.invoke ignores the target for a
			    // static method.
			    result = method.invoke(serviceManagerClass, new Object[] {});
			} catch (Exception e) {
				if (logger.isErrorEnabled()) { 
					logger.error("Problem while trying to invoke method: "+SERVICE_MANAGER_GET_INSTANCE+" for class named: "+JONAS_SERVICES_PROVIDER_CLASS+": ", e);
				}
                throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			return result;
		}

		public MBeanServerConnection getMbeanServerConn() {
			return mbeanServerConn;
		}
	}
	/**
	 * Reloads, then searches linearly by id, which reload sets to the service name, so the first
	 * of any duplicate names wins. An empty registry raises NotAvailableException, while a missing
	 * id with services present raises EntityNotFoundException.
	 */
	public WebServiceDescription getWebServiceDescription(String id)
	throws NotAvailableException,
		EntityNotFoundException {	
		reload();		
		WebServiceDescription result = null;
		if(webServices.getWebServiceDescriptionCount() > 0) {
			for (int i = 0; i < webServices.getWebServiceDescriptionCount(); i++){
				WebServiceDescription desc = webServices.getWebServiceDescription(i);
				if(desc.getId().equals(id)) {
					result = desc;
					break;
				}
			}
			if(result != null) {
				return result;
			} else {
				throw new EntityNotFoundException("No Web Service Description found with id=" +  id);
			}
		} else {
			throw new NotAvailableException("Web Services list is null");
		}
	}
	/**
	 * Creates the connection only on the first call; later calls are no-ops while a handler
	 * exists. Any failure is wrapped in a NotAvailableException.
	 */
	public void initialize(Properties props) throws Exception {
		if (jmxHandler == null) {
			try {
				jmxHandler = new JonasJmxConnectionHandler(props);
			} catch (Exception e) {
				throw (NotAvailableException)(new NotAvailableException("Could not create JMX JSR 160 connection to JOnAS: ").initCause(e));
			}
		}
	}
	/**
	 * Clears the holder before querying. If the query or an attribute read fails part way, the
	 * holder stays empty or partly filled until the next successful reload.
	 */
	private void reload() throws NotAvailableException{
		ObjectName qname = null;
		try {
			 qname = new ObjectName(ON_WEB_SERVICES);
		} catch (MalformedObjectNameException e) {
			throw (NotAvailableException)(new NotAvailableException("The objectname for webservices could not be resolved to corresponding MBeans.").initCause(e));
		}
		webServices.clear();		
		Set result = null;
		try {
			result = jmxHandler.getMbeanServerConn().queryNames(qname, null);
		} catch (IOException e1) {
			throw (NotAvailableException)new NotAvailableException().initCause(e1);
		}
		Iterator iterator = result.iterator();
		WebServiceDescription desc = null;
		int j = 0;		
		while(iterator.hasNext()) {
			ObjectName name = (ObjectName)iterator.next();
			String[] attributes = {"name", "wsdlFilename", "mappingFilename", "portComponents","wsdlURL"};
			AttributeList attrList = null;
			try {
				attrList = jmxHandler.getMbeanServerConn().getAttributes(name, attributes);
			} catch (Exception e) {
				throw (NotAvailableException)new NotAvailableException().initCause(e);
			}
			
			HashMap valuesHashMap = convertToHashMap(attributes, attrList);
			// Holds object name strings of port component MBeans, which createPortComponentList
			// resolves one by one.
			String[] componentNames = (String[])valuesHashMap.get("portComponents"); 
			String webSrvName = (String)valuesHashMap.get("name");
			Vector componentList = createPortComponentList(componentNames);
			
			desc = new WebServiceDescription(webSrvName,
					(String)valuesHashMap.get("wsdlFilename"), 
					(String)valuesHashMap.get("wsdlURL"),
					(String)valuesHashMap.get("mappingFilename"), 
					componentList);
			desc.setId(webSrvName);
			// j counts up from 0 across the query set, so descriptions fill consecutive indexes.
			webServices.setWebServiceDescription(j++, desc);
			if(logger.isDebugEnabled()) {
				logger.debug("Web service description added: " + desc);
			}
		}
	}
	/**
	 * Needs the class named by JONAS_SERVICES_PROVIDER_CLASS to be loadable, because it connects
	 * through the local JMX service and prints the loaded descriptions.
	 */
	public static void main(String[] args) throws Exception{
		JonasProvider jp = new JonasProvider();
		jp.initialize(new Properties());
		jp.reload();
		System.out.println(jp.webServices);
	}
	public boolean isDirty() {
		//	always reported as changed; descriptions are reloaded on every lookup
		return true;
	}
	
	/**
	 * A null id delegates to initialize(props), which keeps an existing handler; a non-null id
	 * always replaces the handler with a new one for that server.
	 */
	public void initialize(Object serverId, Properties props) throws Exception {
		if(serverId == null) {
			initialize(props);
		} else {
			jmxHandler = new JonasJmxConnectionHandler((String)serverId, props);
		}
		
	}
	
	/**
	 * Replaces the connection inside the existing handler, so one of the initialize methods must
	 * run first; a null id switches to the local connection.
	 */
	public void changeCurrentServer(Object serverId) throws NotAvailableException {
		jmxHandler.createMBeanServerConnection((String)serverId);
	}
	
	/**
	 * Reports the name key of the first J2EEServer MBean on the current connection, read from the
	 * server rather than from the id last passed in.
	 */
	public Object getCurrentServerId() throws NotAvailableException{
		return getServerName();
	}
}
