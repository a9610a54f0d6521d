package org.velvarel.wsabi.j2ee.provider.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.junit.Test;
import org.velvarel.wsabi.exception.EntityNotFoundException;
import org.velvarel.wsabi.exception.NotAvailableException;
import org.velvarel.wsabi.j2ee.WebServiceDescription;

/**
 * Runs against the JOnAS stand-in in stubs/, serving stubs/jonas-domain.properties.
 */
public class JonasProviderTest {
	private JonasProvider provider(Object serverId) throws Exception {
		JonasProvider provider = new JonasProvider();
		provider.initialize(serverId, new Properties());
		return provider;
	}

	@Test
	public void listsTheDescriptionsWithTheirPortsAndHandlers() throws Exception {
		HashMap byId = new HashMap();
		for (Iterator iterator = provider(null).getWebServiceDescription().iterator(); iterator.hasNext();) {
			WebServiceDescription desc = (WebServiceDescription)iterator.next();
			byId.put(desc.getId(), desc.toString());
		}
		assertEquals(2, byId.size());
		String hello = (String)byId.get("HelloService");
		assertTrue(hello, hello.contains("wsdlFile=META-INF/wsdl/Hello.wsdl, wsdlURL=http://localhost:9000/hello/HelloPort?wsdl, mappingFile=META-INF/hello-mapping.xml"));
		assertTrue(hello, hello.contains("serviceImplBean=ServiceImplBean[type=1, name=jonas:j2eeType=StatelessSessionBean,name=HelloBean"));
		assertTrue(hello, hello.contains("name=AuthHandler, handlerClass=org.example.hello.AuthHandler, description=null, soapHeaders=[{urn:hello}User, {urn:hello}Token], soapRoles=[http://example.org/roles/auth]"));
		assertTrue(hello, hello.contains("level=debug") && hello.contains("file=hello.log"));
		assertTrue(hello, hello.contains("name=TraceHandler, handlerClass=org.example.hello.TraceHandler, description=null, soapHeaders=[], soapRoles=[], initParams=[]"));
		String echo = (String)byId.get("EchoService");
		assertTrue(echo, echo.contains("serviceImplBean=ServiceImplBean[type=0, name=jonas:j2eeType=Servlet,name=EchoServlet"));
		assertTrue(echo, echo.contains("handlers=[]"));
	}

	@Test
	public void findsADescriptionByItsId() throws Exception {
		JonasProvider provider = provider(null);
		assertEquals("EchoService", provider.getWebServiceDescription("EchoService").getId());
		try {
			provider.getWebServiceDescription("echoservice");
			fail("an unknown id is found");
		} catch (EntityNotFoundException expected) {
		}
	}

	@Test
	public void switchesBetweenTheServersOfTheDomain() throws Exception {
		JonasProvider provider = provider("node2");
		assertEquals("node2", provider.getCurrentServerId());
		provider.initialize(new Properties());
		assertEquals("node2", provider.getCurrentServerId());
		try {
			provider.getWebServiceDescription("HelloService");
			fail("node2 has no web services");
		} catch (NotAvailableException expected) {
		}
		provider.changeCurrentServer(null);
		assertEquals("jonas", provider.getCurrentServerId());
		provider.changeCurrentServer("node2");
		provider.changeCurrentServer("node9");
		assertEquals("jonas", provider.getCurrentServerId());
	}
}
