/*
 * Pairs a kind code with a component name, both fixed at construction and read back only through
 * toString.
 */
package org.velvarel.wsabi.j2ee;

/**
 * A service-impl-bean element: the component that implements a port.
 */
public class ServiceImplBean {
	// 1 for a stateless session bean, 0 for a servlet
	private int type;
	private String name;

	public ServiceImplBean(int type, String name) {
		this.type = type;
		this.name = name;
	}

	public String toString() {
		return "ServiceImplBean[type=" + type + ", name=" + name + "]";
	}
}
