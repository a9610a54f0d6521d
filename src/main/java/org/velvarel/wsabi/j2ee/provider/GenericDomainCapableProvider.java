/*
 * Contract for reading web service descriptions from one server of a domain at a time. A provider
 * is initialized, optionally with a server id, before it is queried. changeCurrentServer then
 * moves it to another server of the domain. Failures to reach a server surface as
 * NotAvailableException, and an unknown id as EntityNotFoundException.
 */
package org.velvarel.wsabi.j2ee.provider;

import java.util.Collection;
import java.util.Properties;

import org.velvarel.wsabi.exception.EntityNotFoundException;
import org.velvarel.wsabi.exception.NotAvailableException;
import org.velvarel.wsabi.j2ee.WebServiceDescription;

/**
 * A provider of the web services deployed on an application server, or on any server of its
 * domain; the host application calls it.
 */
public interface GenericDomainCapableProvider {
	/**
	 * Returns all descriptions of the current server as a raw Collection of WebServiceDescription.
	 */
	public Collection getWebServiceDescription() throws NotAvailableException;

	/**
	 * Looks one description up by id; an id that matches none throws EntityNotFoundException.
	 */
	public WebServiceDescription getWebServiceDescription(String id) throws NotAvailableException, EntityNotFoundException;

	public void initialize(Properties props) throws Exception;

	public void initialize(Object serverId, Properties props) throws Exception;

	public void changeCurrentServer(Object serverId) throws NotAvailableException;

	public Object getCurrentServerId() throws NotAvailableException;

	public boolean isDirty();
}
