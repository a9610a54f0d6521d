/*
 * Holds one handler's fields, given through the constructor and setters, and exposes them only
 * through toString. The three lists are filled by index through one shared helper, so a caller
 * must give the items in order 0, 1, 2 and so on. A later call with an index already used replaces
 * that item.
 */
package org.velvarel.wsabi.j2ee;

import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * A handler element of a port component: its class, SOAP headers, SOAP roles and init params.
 */
public class Handler {
	private String id;
	private String description;
	private String name;
	private String handlerClass;
	/**
	 * The lists start empty rather than null, so a handler with no headers, roles or params prints
	 * as [].
	 */
	private Vector soapHeaders = new Vector();
	private Vector soapRoles = new Vector();
	private Vector initParams = new Vector();

	public Handler(String name, String handlerClass) {
		this.name = name;
		this.handlerClass = handlerClass;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSoapHeader(int index, QName soapHeader) {
		set(soapHeaders, index, soapHeader);
	}

	public void setSoapRole(int index, String soapRole) {
		set(soapRoles, index, soapRole);
	}

	public void setInitParam(int index, InitParam initParam) {
		set(initParams, index, initParam);
	}

	// index may be one past the last, which appends
	private static void set(Vector list, int index, Object value) {
		// Example: on an empty list, index 0 appends and a second call with 0 replaces that item.
		// Index 2 on an empty list reaches Vector.set, which throws
		// ArrayIndexOutOfBoundsException.
		if (index == list.size()) {
			list.add(value);
		} else {
			list.set(index, value);
		}
	}

	public String toString() {
		// Vector's toString prints each element's own toString, so headers show as QName strings
		// and params as name=value.
		return "Handler[id=" + id + ", name=" + name + ", handlerClass=" + handlerClass + ", description=" + description
			+ ", soapHeaders=" + soapHeaders + ", soapRoles=" + soapRoles + ", initParams=" + initParams + "]";
	}
}
