/*
 * Name and value, fixed at construction; toString gives name=value, which is how params appear in
 * a handler's printed list.
 */
package org.velvarel.wsabi.j2ee;

/**
 * An init-param element: a name and its value.
 */
public class InitParam {
	private String name;
	private String value;

	public InitParam(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String toString() {
		return name + "=" + value;
	}
}
