/*
 * Runs the web application from src/main/webapp in an embedded Jetty server on the loopback
 * address and checks its health, traffic-switch and read-only endpoints over real HTTP, plus one
 * direct use of AbstractVIPCheckImpl. Before each test, configure writes a farm properties file
 * under a temporary root and points system properties at it. The server starts lazily on the first
 * call, so properties changed before that call take effect. restart only stops the server, and the
 * next call boots a fresh one. Teardown stops the server and clears the properties so later tests
 * start from the same state.
 */
package com.ixrezo.gpt.vipcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixrezo.gpt.vipcheck.impl.AbstractVIPCheckImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Boots the real web.xml in Jetty and talks HTTP to the servlets, as a load balancer or an operator does.
 */
public class VIPCheckTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;
	private File blockingFile;

	@Before
	public void configure() throws IOException {
		// The last folder name matches the farm that app.farm names below.
		File farmDir = folder.newFolder("appconfig", "farms", "test");
		// The file is only named, not created, so each test starts with it absent and the health
		// check expected to answer TRUE.
		blockingFile = new File(folder.getRoot(), "blocked.fl");
		Properties farm = new Properties();
		farm.setProperty("blockingFilePath", blockingFile.getPath());
		try (FileOutputStream out = new FileOutputStream(new File(farmDir, "vipcheck.properties"))) {
			farm.store(out, null);
		}
		// System properties are used because the webapp runs in this same JVM.
		System.setProperty("app.root", folder.getRoot().getPath());
		System.setProperty("app.farm", "test");
		System.setProperty("vipcheck.propertyfile.name", "vipcheck.properties");
		System.setProperty("vipcheck.propertyfile.keys.blockingFilePath", "blockingFilePath");
	}

	@After
	public void stop() throws Exception {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("app.root");
		System.clearProperty("app.farm");
		System.clearProperty("vipcheck.propertyfile.name");
		System.clearProperty("vipcheck.propertyfile.keys.blockingFilePath");
	}

	/**
	 * The connector has no port set, so Jetty binds a free one; call reads the actual port back
	 * from the connector.
	 */
	private void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		server.setHandler(new WebAppContext("src/main/webapp", "/"));
		server.start();
	}

	/**
	 * Returns the whole body for 200, or the status, a space and the body otherwise: a 500 with
	 * body "x" gives "500 x", and an empty body gives "" or "500 ".
	 */
	private String call(String method, String path) throws Exception {
		if (server == null) {
			start();
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setRequestMethod(method);
		int status = connection.getResponseCode();
		// HttpURLConnection throws from getInputStream on error statuses, so their body must come
		// from the error stream.
		InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		// The \A delimiter makes next() return the whole stream as one token.
		try (Scanner scanner = new Scanner(body, "UTF-8").useDelimiter("\\A")) {
			String text = scanner.hasNext() ? scanner.next() : "";
			return status == 200 ? text : status + " " + text;
		}
	}

	@Test
	public void healthCheckAnswersFromBlockingFile() throws Exception {
		assertEquals("TRUE", call("GET", "/"));
		assertTrue(blockingFile.createNewFile());
		assertEquals("FALSE", call("GET", "/"));
	}

	@Test
	public void trafficSwitchCreatesAndDeletesBlockingFile() throws Exception {
		assertEquals("SUCCESS", call("PUT", "/wants-traffic/false"));
		assertTrue(blockingFile.exists());
		assertEquals("FALSE", call("GET", "/"));
		assertEquals("SUCCESS", call("PUT", "/wants-traffic/true"));
		assertFalse(blockingFile.exists());
		assertEquals("TRUE", call("GET", "/"));
		assertEquals("FAILURE:No indication provided", call("PUT", "/traffic"));
		assertEquals("FAILURE:No indication provided", call("PUT", "/wants-traffic/maybe"));
		assertFalse(blockingFile.exists());
	}

	@Test
	public void readOnlyServletRefusesChanges() throws Exception {
		assertEquals("TRUE", call("GET", "/readonly/"));
		assertEquals("NOT SUPPORTED", call("PUT", "/readonly/wants-traffic/false"));
		assertFalse(blockingFile.exists());
	}

	@Test
	public void configurationIsReadAtInit() throws Exception {
		// The webapp reads its configuration when it starts, so each bad value needs its own
		// restart before the next call sees it.
		System.setProperty("app.farm", " ");
		assertTrue(call("GET", "/").startsWith("500 "));
		restart();
		System.setProperty("app.farm", "test");
		System.setProperty("vipcheck.propertyfile.name", "missing.properties");
		assertTrue(call("GET", "/").startsWith("500 "));
		restart();
		System.setProperty("vipcheck.propertyfile.name", "vipcheck.properties");
		System.setProperty("vipcheck.propertyfile.keys.blockingFilePath", "noSuchKey");
		assertTrue(blockingFile.createNewFile());
		// With the key missing, the blocking file created above is expected to be ignored, and the
		// answer follows whether /notreadyfortraffic.fl exists on this machine.
		assertEquals(new File("/notreadyfortraffic.fl").exists() ? "FALSE" : "TRUE", call("GET", "/"));
	}

	/**
	 * The next call notices the null server and starts a new one.
	 */
	private void restart() throws Exception {
		server.stop();
		server = null;
	}

	@Test
	public void appImplementationDecidesReadinessAndSwitchesFile() throws Exception {
		// Readiness is forced false, so getWantsTraffic answers false even though no blocking file
		// exists.
		VIPCheck notReady = new AbstractVIPCheckImpl(blockingFile.getPath()) {
			@Override
			protected boolean isAppReadyForTraffic() {
				return false;
			}
		};
		assertFalse(notReady.getWantsTraffic());
		assertTrue(notReady.setWantsTraffic(false));
		assertTrue(blockingFile.exists());
		assertTrue(notReady.setWantsTraffic(true));
		assertFalse(blockingFile.exists());

		// A non-empty directory cannot be deleted by File.delete, which makes removing the
		// blocking file fail.
		assertTrue(blockingFile.mkdir());
		assertTrue(new File(blockingFile, "inside").createNewFile());
		try {
			notReady.setWantsTraffic(true);
			fail("a blocking file that cannot be deleted must fail the update");
		} catch (IOException e) {
			assertEquals("Could not delete the file.", e.getMessage());
		}
	}
}
