/*
 * Starts the library against one gateway server and prints every callback it receives as one line
 * on standard output. main installs the Bouncy Castle providers and trust store settings, calls
 * NetSDK.connect, then logs in to the gateway named by the last two arguments. That order is
 * required, since sendConnectGwMsg uses the client thread that connect stores.
 */
import cc.talletro.ihome.wan.MessageCallback;
import cc.talletro.ihome.wan.NetSDK;
import cc.talletro.ihome.wan.entity.DeviceEPInfo;
import cc.talletro.ihome.wan.entity.DeviceInfo;
import cc.talletro.ihome.wan.entity.GatewayInfo;

import java.security.Security;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

/**
 * Logs in to one gateway and prints each callback.
 * Usage: Example HOSTS PORT KEY GWID GWPWD (HOSTS split on commas)
 */
public class Example implements MessageCallback {
	public static void main(String[] args) {
		// These are set before connect starts the client thread, so they are in place for whatever
		// that thread sets up.
		Security.addProvider(new BouncyCastleProvider());
		Security.addProvider(new BouncyCastleJsseProvider());
		System.setProperty("javax.net.ssl.trustStore", "stubs/server.p12");
		System.setProperty("javax.net.ssl.trustStorePassword", "server-password");
		// A missing argument or a non-numeric PORT throws here, before any connection is
		// attempted.
		NetSDK.connect(new Example(), args[0].split(","), Integer.parseInt(args[1]), args[2]);
		NetSDK.sendConnectGwMsg("example", "java", args[3], args[4]);
	}

	/**
	 * Fields missing from the server's JSON print as null, since DeviceEPInfo keeps null for them.
	 */
	private static String text(DeviceEPInfo epInfo) {
		return "ep=" + epInfo.getEp() + " epType=" + epInfo.getEpType() + " epData=" + epInfo.getEpData();
	}

	public void ConnectServer(int result) {
		System.out.println("ConnectServer " + result);
	}

	public void ConnectGateway(int result, String gwID, GatewayInfo gwInfo) {
		System.out.println("ConnectGateway " + result + " " + gwID);
	}

	public void DisConnectGateway(int result, String gwID) {
		System.out.println("DisConnectGateway " + result + " " + gwID);
	}

	public void GatewayData(int result, String gwID) {
		System.out.println("GatewayData " + result + " " + gwID);
	}

	public void DeviceData(String gwID, String devID, DeviceEPInfo epInfo) {
		System.out.println("DeviceData " + gwID + " " + devID + " " + text(epInfo));
	}

	public void GatewayDown(String gwID) {
		System.out.println("GatewayDown " + gwID);
	}

	public void DeviceUp(DeviceInfo devInfo, Set<DeviceEPInfo> epInfos) {
		// All endpoints share one line in the set's iteration order, e.g. DeviceUp gw1 d1 [ep=1
		// epType=02 epData=on] [ep=2 ...].
		StringBuilder line = new StringBuilder("DeviceUp " + devInfo.getGwID() + " " + devInfo.getDevID());
		for (DeviceEPInfo epInfo : epInfos) {
			line.append(" [").append(text(epInfo)).append("]");
		}
		System.out.println(line);
	}

	public void DeviceDown(String gwID, String devID) {
		System.out.println("DeviceDown " + gwID + " " + devID);
	}

	public void HandleException(String gwID, Exception e) {
		System.out.println("HandleException " + gwID + " " + e);
	}
}
