/*
 * Stand-in for the JOnAS application server's JMX service: one MBean server for each server of
 * the domain, filled from the "jonas.domain" properties file (format in README).
 */
package org.objectweb.jonas.service;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

public class JmxService {
	private HashMap servers = new HashMap();
	private String local;

	JmxService(String domainFile) throws Exception {
		Properties domain = new Properties();
		InputStream in = new FileInputStream(domainFile);
		try {
			domain.load(in);
		} finally {
			in.close();
		}
		local = domain.getProperty("local");
		domain.remove("local");
		// "<server>.<n>" gives an MBean's name, "<server>.<n>.<attribute>" one of its attributes
		HashMap mbeans = new HashMap();
		HashMap names = new HashMap();
		for (Iterator iterator = domain.keySet().iterator(); iterator.hasNext();) {
			String key = (String)iterator.next();
			String[] parts = key.split("\\.", 3);
			String mbeanKey = parts[0] + "." + parts[1];
			FileMBean mbean = (FileMBean)mbeans.get(mbeanKey);
			if (mbean == null) {
				mbeans.put(mbeanKey, mbean = new FileMBean());
			}
			if (parts.length == 2) {
				names.put(mbeanKey, new ObjectName(domain.getProperty(key)));
			} else {
				mbean.set(parts[2], domain.getProperty(key));
			}
		}
		for (Iterator iterator = mbeans.keySet().iterator(); iterator.hasNext();) {
			String mbeanKey = (String)iterator.next();
			server(mbeanKey.substring(0, mbeanKey.indexOf('.'))).registerMBean(mbeans.get(mbeanKey), (ObjectName)names.get(mbeanKey));
		}
	}

	private MBeanServer server(String serverId) {
		MBeanServer server = (MBeanServer)servers.get(serverId);
		if (server == null) {
			servers.put(serverId, server = MBeanServerFactory.newMBeanServer());
		}
		return server;
	}

	public MBeanServer getJmxServer() {
		return server(local);
	}

	// null when the domain has no server of that name
	public MBeanServer getServerConnection(String serverId) {
		return (MBeanServer)servers.get(serverId);
	}
}
