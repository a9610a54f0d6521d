/*
 * Stand-in for an MBean of the JOnAS application server: read-only attributes given by the
 * "jonas.domain" properties file.
 */
package org.objectweb.jonas.service;

import java.util.HashMap;
import java.util.Properties;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;

public class FileMBean implements DynamicMBean {
	private HashMap attributes = new HashMap();

	// "<name>[]" is a String[] split on blanks, "<name>{}" a Properties of name=value pairs
	void set(String name, String value) {
		String[] items = value.trim().length() == 0 ? new String[0] : value.trim().split("\\s+");
		if (name.endsWith("[]")) {
			attributes.put(name.substring(0, name.length() - 2), items);
		} else if (name.endsWith("{}")) {
			Properties properties = new Properties();
			for (int i = 0; i < items.length; i++) {
				int eq = items[i].indexOf('=');
				properties.setProperty(items[i].substring(0, eq), items[i].substring(eq + 1));
			}
			attributes.put(name.substring(0, name.length() - 2), properties);
		} else {
			attributes.put(name, value);
		}
	}

	/**
	 * An attribute the file does not give returns null here; JMX's DynamicMBean contract throws
	 * AttributeNotFoundException for an unknown attribute.
	 */
	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	// the names asked, in the order asked; an attribute the file does not give is null
	public AttributeList getAttributes(String[] names) {
		AttributeList result = new AttributeList();
		for (int i = 0; i < names.length; i++) {
			result.add(new Attribute(names[i], attributes.get(names[i])));
		}
		return result;
	}

	public void setAttribute(Attribute attribute) {
		throw new UnsupportedOperationException("read-only");
	}

	public AttributeList setAttributes(AttributeList list) {
		throw new UnsupportedOperationException("read-only");
	}

	public Object invoke(String actionName, Object[] params, String[] signature) {
		throw new UnsupportedOperationException(actionName);
	}

	public MBeanInfo getMBeanInfo() {
		// The null arrays count as empty, so this info describes no attributes or operations,
		// unlike a real MBean's.
		return new MBeanInfo(getClass().getName(), "JOnAS stand-in MBean", null, null, null, null);
	}
}
