/*
 * Runs the library end to end against GatewayServer threads on loopback addresses and checks the
 * callbacks it produces, in order. connect wraps MessageCallback in a dynamic proxy that turns
 * each call into a line in a blocking queue. Each test takes those lines one at a time, so a
 * callback that never comes blocks until the 20 second timeout. Servers started through server are
 * remembered, and after each test they are closed along with the client.
 */
package cc.talletro.ihome.wan;

import static org.junit.Assert.assertEquals;

import cc.talletro.ihome.wan.entity.DeviceEPInfo;
import cc.talletro.ihome.wan.entity.DeviceInfo;
import cc.talletro.ihome.wan.socket.ClientSocketThread;

import java.lang.reflect.Proxy;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import stub.GatewayServer;

/**
 * Each job through NetSDK and the stand-in gateway server.
 */
public class NetSDKTest {
	private static final String KEY = "secret";
	/**
	 * A successful log-in gives result 0, and the GatewayInfo argument is rendered as its simple
	 * class name.
	 */
	private static final String LOGGED_IN = "ConnectGateway 0 gw1 GatewayInfo";
	@Rule
	public Timeout timeout = Timeout.seconds(20);
	/**
	 * take blocks until the next callback arrives, so tests wait for each event without sleeping.
	 */
	private final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	private final List<GatewayServer> servers = new ArrayList<GatewayServer>();
	private ClientSocketThread client;

	@BeforeClass
	public static void providers() {
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new BouncyCastleJsseProvider());
		// The client trusts the same file the servers load as their key store, so the TLS
		// handshake can succeed.
		System.setProperty("javax.net.ssl.trustStore", "stubs/server.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "server-password");
	}

	@After
	public void stop() throws Exception {
		// Closing each server's listening socket ends that server's accept loop, since run loops
		// only while the socket is open.
		client.runFlag = false;
		client.closeSocket("test");
		for (GatewayServer server : servers) {
			server.serverSocket.close();
		}
	}

	private GatewayServer server(String host, int port, String gateway) throws Exception {
		GatewayServer server = new GatewayServer(host, port, KEY, gateway);
		server.start();
		servers.add(server);
		return server;
	}

	private void connect(String hosts, int port) {
		MessageCallback callback = (MessageCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {MessageCallback.class}, (proxy, method, args) -> {
					// For example, DeviceData(gw1, d1, endpoint) is recorded as DeviceData gw1 d1
					// 1/02/on.
					StringBuilder call = new StringBuilder(method.getName());
					for (Object arg : args) {
						call.append(' ').append(text(arg));
					}
					calls.add(call.toString());
					return null;
				});
		client = NetSDK.connect(callback, hosts.split(","), port, KEY);
	}

	/**
	 * Renders one argument as follows. An endpoint becomes ep/epType/epData and a device becomes
	 * gwID devID. A set becomes its rendered elements sorted in a TreeSet, so the line does not
	 * depend on iteration order. Null, strings and integers appear as their values, and anything
	 * else as its simple class name, such as GatewayInfo or JSONException.
	 */
	private static String text(Object arg) {
		if (arg instanceof DeviceEPInfo) {
			DeviceEPInfo ep = (DeviceEPInfo) arg;
			return ep.getEp() + "/" + ep.getEpType() + "/" + ep.getEpData();
		} else if (arg instanceof DeviceInfo) {
			return ((DeviceInfo) arg).getGwID() + " " + ((DeviceInfo) arg).getDevID();
		} else if (arg instanceof Set) {
			Set<String> eps = new TreeSet<String>();
			for (Object ep : (Set<?>) arg) {
				eps.add(text(ep));
			}
			return eps.toString();
		} else if (arg == null || arg instanceof String || arg instanceof Integer) {
			return String.valueOf(arg);
		}
		return arg.getClass().getSimpleName();
	}

	private GatewayServer logIn(String gwPwd) throws Exception {
		// Port 0 lets the system pick a free port, read back with getLocalPort. The server knows
		// only gw1 with password pwd1.
		GatewayServer server = server("127.0.0.1", 0, "gw1:pwd1");
		connect("127.0.0.1", server.serverSocket.getLocalPort());
		// Waits for the server connection to be reported before sending the log-in.
		assertEquals("ConnectServer 0", calls.take());
		NetSDK.sendConnectGwMsg("test", "java", "gw1", gwPwd);
		return server;
	}

	/** Sends a line of JSON written with single quotes. */
	private void push(GatewayServer server, String... lines) throws Exception {
		for (String line : lines) {
			// For example, {'cmd':'04'} is sent as {"cmd":"04"}.
			server.push(line.replace('\'', '"'));
		}
	}

	@Test
	public void connectsAndLogsIn() throws Exception {
		logIn("pwd1");
		assertEquals(LOGGED_IN, calls.take());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		logIn("wrong");
		// The server answers 12 when the password differs from the part of its entry before @.
		assertEquals("ConnectGateway 12 gw1 GatewayInfo", calls.take());
	}

	@Test
	public void serverMessagesReachTheirCallbacks() throws Exception {
		GatewayServer server = logIn("pwd1");
		assertEquals(LOGGED_IN, calls.take());
		String deviceData = "{'cmd':'13','gwID':'gw1','devID':'d1','ep':'1','epType':'02','epData':'on'}";
		String deviceDown = "{'cmd':'17','gwID':'gw1','devID':'d1'}";
		String gatewayData = "{'cmd':'05','gwID':'gw1','data':'3'}";
		// The lines go out in order over one connection, so the callbacks are expected in the same
		// order. broken is not JSON, so it comes back as HandleException with a JSONException.
		push(server, deviceData, "{'cmd':'16','gwID':'gw1','devID':'d1','data':[{'ep':'1','epType':'02','epData':'on'},"
				+ "{'ep':'2','epType':'03','epData':'off'}]}", deviceDown, gatewayData, "broken");
		assertEquals("DeviceData gw1 d1 1/02/on", calls.take());
		assertEquals("DeviceUp gw1 d1 [1/02/on, 2/03/off]", calls.take());
		assertEquals("DeviceDown gw1 d1", calls.take());
		assertEquals("GatewayData 3 gw1", calls.take());
		assertEquals("HandleException gw1 JSONException", calls.take());
		// After cmd 15 the test expects GatewayDown and then a fresh ConnectGateway 0, with no
		// log-in sent by the test.
		push(server, "{'cmd':'15','gwID':'gw1'}");
		assertEquals("GatewayDown gw1", calls.take());
		assertEquals(LOGGED_IN, calls.take());
		push(server, "{'cmd':'04','gwID':'gw1','data':'0'}");
		assertEquals("DisConnectGateway 0 gw1", calls.take());
		// After cmd 04, the same three messages give no callbacks, so the next line taken comes
		// from broken.
		push(server, deviceData, deviceDown, gatewayData, "broken");
		assertEquals("HandleException gw1 JSONException", calls.take());
	}

	@Test
	public void movesToTheServerOfTheGateway() throws Exception {
		int port = server("127.0.0.1", 0, "gw1:pwd1@127.0.0.2").serverSocket.getLocalPort();
		server("127.0.0.2", port, "gw1:pwd1");
		connect("127.0.0.1", port);
		assertEquals("ConnectServer 0", calls.take());
		NetSDK.sendConnectGwMsg("test", "java", "gw1", "pwd1");
		// A second ConnectServer 0 reports the connection to the new host before the log-in there
		// succeeds.
		assertEquals("ConnectServer 0", calls.take());
		assertEquals(LOGGED_IN, calls.take());
		assertEquals("127.0.0.2", client.host);
	}

	@Test
	public void triesTheNextHostWhenTheFirstIsDown() throws Exception {
		int port = server("127.0.0.1", 0, "gw1:pwd1").serverSocket.getLocalPort();
		connect("127.0.0.3,127.0.0.1", port);
		assertEquals("ConnectServer -1", calls.take());
		NetSDK.sendConnectGwMsg("test", "java", "gw1", "pwd1");
		// Polls until the client thread is in a timed wait, then wakes it with notifyLock instead
		// of letting the wait run out. The test then expects the connection and log-in through
		// 127.0.0.1.
		while (client.getState() != Thread.State.TIMED_WAITING) {
			Thread.sleep(10);
		}
		client.notifyLock();
		assertEquals("ConnectServer 0", calls.take());
		assertEquals(LOGGED_IN, calls.take());
	}
}
