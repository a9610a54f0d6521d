/*
 * Checks the JOnAS provider against the JOnAS classes on the test class path and the domain they
 * serve. It covers listing descriptions with their nested ports and handlers, lookup by id,
 * switching the current server, the output of main, and finding JOnAS through the thread's context
 * class loader. Each test builds its own provider and calls initialize before anything else.
 * Nested values are checked by matching toString text, since the model classes expose only getId.
 * Two tests change JVM-wide state, System.out and the context class loader, and restore it in
 * finally blocks.
 */
package org.velvarel.wsabi.j2ee.provider.jonas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;
import org.objectweb.jonas.service.ServiceManager;
import org.velvarel.wsabi.exception.EntityNotFoundException;
import org.velvarel.wsabi.exception.NotAvailableException;
import org.velvarel.wsabi.j2ee.WebServiceDescription;

/**
 * Runs against the JOnAS stand-in in stubs/, serving stubs/jonas-domain.properties.
 */
public class JonasProviderTest {
	/**
	 * A fresh provider per test, so no current-server choice leaks from one test into another; the
	 * server id is passed on as given, null included.
	 */
	private JonasProvider provider(Object serverId) throws Exception {
		JonasProvider provider = new JonasProvider();
		provider.initialize(serverId, new Properties());
		return provider;
	}

	@Test
	public void listsTheDescriptionsWithTheirPortsAndHandlers() throws Exception {
		// Keyed by id so the test does not depend on the order the Collection returns.
		HashMap byId = new HashMap();
		for (Iterator iterator = provider(null).getWebServiceDescription().iterator(); iterator.hasNext();) {
			WebServiceDescription desc = (WebServiceDescription)iterator.next();
			byId.put(desc.getId(), desc.toString());
		}
		// Equal ids would collapse into one map entry, so a size of 2 also shows the two ids
		// differ.
		assertEquals(2, byId.size());
		String hello = (String)byId.get("HelloService");
		assertTrue(hello, hello.contains("wsdlFile=META-INF/wsdl/Hello.wsdl, wsdlURL=http://localhost:9000/hello/HelloPort?wsdl, mappingFile=META-INF/hello-mapping.xml"));
		// type=1 marks the stateless session bean implementation.
		assertTrue(hello, hello.contains("serviceImplBean=ServiceImplBean[type=1, name=jonas:j2eeType=StatelessSessionBean,name=HelloBean"));
		// QName prints as {namespace}local, and the headers must keep their given order.
		assertTrue(hello, hello.contains("name=AuthHandler, handlerClass=org.example.hello.AuthHandler, description=null, soapHeaders=[{urn:hello}User, {urn:hello}Token], soapRoles=[http://example.org/roles/auth]"));
		// The two init params are checked separately, so their order in the printed list does not
		// matter.
		assertTrue(hello, hello.contains("level=debug") && hello.contains("file=hello.log"));
		// A handler without headers, roles or params still prints empty lists, never null.
		assertTrue(hello, hello.contains("name=TraceHandler, handlerClass=org.example.hello.TraceHandler, description=null, soapHeaders=[], soapRoles=[], initParams=[]"));
		String echo = (String)byId.get("EchoService");
		assertTrue(echo, echo.contains("serviceImplBean=ServiceImplBean[type=0, name=jonas:j2eeType=Servlet,name=EchoServlet"));
		// A port can have no handlers at all.
		assertTrue(echo, echo.contains("handlers=[]"));
	}

	@Test
	public void findsADescriptionByItsId() throws Exception {
		JonasProvider provider = provider(null);
		assertEquals("EchoService", provider.getWebServiceDescription("EchoService").getId());
		try {
			// Differs from a known id only in case, so the lookup must be case-sensitive and
			// throw.
			provider.getWebServiceDescription("echoservice");
			fail("an unknown id is found");
		} catch (EntityNotFoundException expected) {
		}
	}

	@Test
	public void switchesBetweenTheServersOfTheDomain() throws Exception {
		JonasProvider provider = provider("node2");
		assertEquals("node2", provider.getCurrentServerId());
		// Initializing again without a server id must keep node2 as the current server.
		provider.initialize(new Properties());
		assertEquals("node2", provider.getCurrentServerId());
		try {
			// A server with no web services gives NotAvailableException, not
			// EntityNotFoundException.
			provider.getWebServiceDescription("HelloService");
			fail("node2 has no web services");
		} catch (NotAvailableException expected) {
		}
		// A null server id moves the provider to the server named "jonas".
		provider.changeCurrentServer(null);
		assertEquals("jonas", provider.getCurrentServerId());
		provider.changeCurrentServer("node2");
		// An unknown server, node9, is expected to leave the provider on "jonas" rather than on
		// node2.
		provider.changeCurrentServer("node9");
		assertEquals("jonas", provider.getCurrentServerId());
	}

	@Test
	public void mainPrintsTheWebServicesOfTheLocalServer() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Kept so the finally block can restore it; otherwise later tests would print into this
		// buffer.
		PrintStream stdout = System.out;
		// Autoflush, so everything main prints is in the buffer once it returns.
		System.setOut(new PrintStream(out, true));
		try {
			JonasProvider.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String printed = out.toString();
		assertTrue(printed, printed.contains("name=HelloService") && printed.contains("name=EchoService"));
		assertTrue(printed, printed.contains("name=HelloPort") && printed.contains("name=EchoPort"));
		assertTrue(printed, printed.contains("name=AuthHandler") && printed.contains("name=TraceHandler"));
	}

	/**
	 * The directory or jar the class was loaded from, used to build class loaders that see only
	 * chosen code.
	 */
	private static URL location(Class type) {
		return type.getProtectionDomain().getCodeSource().getLocation();
	}

	// JonasProvider in a loader that cannot see JOnAS; the thread's context loader sees stubs/ or not
	private void initializeIsolated(boolean contextSeesJonas) throws Throwable {
		// The null parent means this loader sees only the platform classes, the provider's own
		// location and commons-logging, so JOnAS classes are not visible through it.
		ClassLoader providerLoader = new URLClassLoader(new URL[] {location(JonasProvider.class), location(LogFactory.class)}, null);
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		// When true, the context loader sees only the JOnAS location. Otherwise it is the provider
		// loader itself, so no loader in reach can find JOnAS.
		Thread.currentThread().setContextClassLoader(contextSeesJonas ? new URLClassLoader(new URL[] {location(ServiceManager.class)}, null) : providerLoader);
		try {
			Class type = providerLoader.loadClass(JonasProvider.class.getName());
			// Called by reflection because the class loaded here is a different Class from the
			// test's JonasProvider and cannot be cast to it.
			type.getMethod("initialize", new Class[] {Properties.class}).invoke(type.newInstance(), new Object[] {new Properties()});
		} catch (InvocationTargetException e) {
			// Unwraps the reflection wrapper so callers see the provider's own exception.
			throw e.getCause();
		} finally {
			// Restored even on failure, since the context loader is shared by the whole thread.
			Thread.currentThread().setContextClassLoader(context);
		}
	}

	@Test
	public void initializeFindsJonasThroughTheContextClassLoader() throws Throwable {
		// Must succeed: JOnAS is reachable only through the context loader.
		initializeIsolated(true);
		try {
			initializeIsolated(false);
			fail("JOnAS is found where no loader sees it");
		} catch (Exception e) {
			// Compared by name because the exception's class comes from the isolated loader, so it
			// is not the test's NotAvailableException class and a catch of that type would not
			// match.
			assertEquals(NotAvailableException.class.getName(), e.getClass().getName());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Could not create JMX JSR 160 connection to JOnAS"));
		}
	}
}
