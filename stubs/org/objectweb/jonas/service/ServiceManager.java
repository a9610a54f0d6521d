/*
 * Stand-in for the JOnAS application server, which is not rebuilt here: only the members that
 * JonasProvider reaches by reflection. What the server has deployed is read from the properties
 * file named by the system property "jonas.domain" (see README).
 */
package org.objectweb.jonas.service;

public class ServiceManager {
	private static ServiceManager instance = null;
	private JmxService jmxService;

	private ServiceManager(JmxService jmxService) {
		this.jmxService = jmxService;
	}

	public static synchronized ServiceManager getInstance() throws Exception {
		if (instance == null) {
			instance = new ServiceManager(new JmxService(System.getProperty("jonas.domain")));
		}
		return instance;
	}

	public JmxService getJmxService() {
		return jmxService;
	}
}
