/*
 * Keeps an ordered list of descriptions, filled by index, that can be counted, read back by
 * position and cleared for refilling.
 */
package org.velvarel.wsabi.j2ee;

import java.util.Vector;

/**
 * The webservices deployment descriptor: a list of web service descriptions.
 */
public class WebServices {
	private Vector webServiceDescriptions = new Vector();

	public void clear() {
		webServiceDescriptions.clear();
	}

	public int getWebServiceDescriptionCount() {
		return webServiceDescriptions.size();
	}

	public WebServiceDescription getWebServiceDescription(int index) {
		// Throws ArrayIndexOutOfBoundsException for an index at or past
		// getWebServiceDescriptionCount().
		return (WebServiceDescription)webServiceDescriptions.get(index);
	}

	// index may be one past the last, which appends
	public void setWebServiceDescription(int index, WebServiceDescription desc) {
		// Example: with two entries, index 2 appends a third, while index 5 throws from
		// Vector.set.
		if (index == webServiceDescriptions.size()) {
			webServiceDescriptions.add(desc);
		} else {
			webServiceDescriptions.set(index, desc);
		}
	}

	public String toString() {
		// Vector prints its elements in brackets, giving "WebServices[...]" with each
		// description's own text.
		return "WebServices" + webServiceDescriptions;
	}
}
