/*
 * Holds one port component: fixed values from the constructor, an id set afterwards, and a handler
 * list filled by index. Its toString nests the implementation bean's and each handler's own text,
 * which is the only way the contents are read back.
 */
package org.velvarel.wsabi.j2ee;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * A port-component element: one WSDL port, its endpoint interface, implementation bean and
 * handlers.
 */
public class PortComponent {
	private String id;
	private String name;
	private QName wsdlPort;
	private String serviceEndpointInterface;
	private ServiceImplBean serviceImplBean;
	private String endpoint;
	/**
	 * Starts empty, so a port with no handlers prints handlers=[].
	 */
	private Vector handlers = new Vector();

	public PortComponent(String name, QName wsdlPort, String serviceEndpointInterface, ServiceImplBean serviceImplBean, String endpoint) {
		this.name = name;
		this.wsdlPort = wsdlPort;
		this.serviceEndpointInterface = serviceEndpointInterface;
		this.serviceImplBean = serviceImplBean;
		this.endpoint = endpoint;
	}

	public void setId(String id) {
		this.id = id;
	}

	// index may be one past the last, which appends
	public void setHandler(int index, Handler handler) {
		// An index equal to the size appends and a smaller one replaces. A larger one makes
		// Vector.set throw ArrayIndexOutOfBoundsException, so handlers must be given in order.
		if (index == handlers.size()) {
			handlers.add(handler);
		} else {
			handlers.set(index, handler);
		}
	}

	public String toString() {
		return "PortComponent[id=" + id + ", name=" + name + ", wsdlPort=" + wsdlPort
			+ ", serviceEndpointInterface=" + serviceEndpointInterface + ", serviceImplBean=" + serviceImplBean
			+ ", endpoint=" + endpoint + ", handlers=" + handlers + "]";
	}
}
