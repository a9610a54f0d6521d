/*
 * Holds one description, whose id is set after construction. getId is the only getter, so lookups
 * go by id and the rest is read through toString.
 */
package org.velvarel.wsabi.j2ee;

import java.util.Vector;

/**
 * A webservice-description element: one WSDL file with its port components.
 */
public class WebServiceDescription {
	private String id;
	private String name;
	private String wsdlFile;
	private String wsdlURL;
	private String mappingFile;
	private Vector portComponents;

	public WebServiceDescription(String name, String wsdlFile, String wsdlURL, String mappingFile, Vector portComponents) {
		this.name = name;
		this.wsdlFile = wsdlFile;
		this.wsdlURL = wsdlURL;
		this.mappingFile = mappingFile;
		// The caller's Vector is stored as given, not copied, so later changes to it show up in
		// toString.
		this.portComponents = portComponents;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String toString() {
		return "WebServiceDescription[id=" + id + ", name=" + name + ", wsdlFile=" + wsdlFile
			+ ", wsdlURL=" + wsdlURL + ", mappingFile=" + mappingFile + ", portComponents=" + portComponents + "]";
	}
}
