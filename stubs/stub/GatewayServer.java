/*
 * A stand-in for the gateway server, not that server: it lets the library's code run here.
 * It listens with TLS on the address and port it is given, requires the client certificate
 * (trusting stubs/server.p12), serves one client at a time, answers a log-in (cmd 03) from its
 * own gateway list, and sends the client each line typed on standard input or handed to push.
 * Usage: GatewayServer HOST PORT KEY GWID:PWD[@OTHER_SERVER]...
 */
package stub;

import cc.talletro.ihome.wan.util.DesUtil;
import cc.talletro.ihome.wan.util.MD5Util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class GatewayServer extends Thread {
	public final SSLServerSocket serverSocket;
	private final DesUtil desUtil = new DesUtil();
	private final Map<String, String> gateways = new HashMap<String, String>();
	private BufferedWriter writer;

	public GatewayServer(String host, int port, String key, String... gateways) throws Exception {
		super("GatewayServer");
		char[] password = "server-password".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		serverSocket = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName(host));
		serverSocket.setNeedClientAuth(true);
		desUtil.setKey(MD5Util.encrypt(key).substring(0, 8));
		for (String gateway : gateways) {
			String[] idPwd = gateway.split(":", 2);
			this.gateways.put(idPwd[0], idPwd[1]);
		}
	}

	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
				synchronized (this) {
					writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
				}
				String line;
				while ((line = reader.readLine()) != null) {
					JSONObject msg = new JSONObject(desUtil.Decode(line));
					if ("03".equals(msg.optString("cmd"))) {
						push(logIn(msg.optString("gwID"), msg.optString("gwPwd")).toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (this) {
				writer = null;
			}
		}
	}

	private JSONObject logIn(String gwID, String gwPwd) {
		JSONObject rsp = new JSONObject().put("cmd", "03").put("gwID", gwID);
		String gateway = gateways.get(gwID);
		if (gateway == null || !gateway.split("@")[0].equals(gwPwd)) {
			return rsp.put("data", "12");
		} else if (gateway.contains("@")) {
			return rsp.put("data", "14").put("gwSerIP", gateway.split("@")[1]);
		}
		return rsp.put("data", "0");
	}

	/** Encrypts the line and sends it to the connected client. */
	public synchronized void push(String line) throws IOException {
		if (writer != null) {
			writer.write(desUtil.Encode(line) + "\r\n");
			writer.flush();
		}
	}

	public static void main(String[] args) throws Exception {
		GatewayServer server = new GatewayServer(args[0], Integer.parseInt(args[1]), args[2], Arrays.copyOfRange(args, 3, args.length));
		server.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
		String line;
		while ((line = in.readLine()) != null) {
			server.push(line);
		}
	}
}
