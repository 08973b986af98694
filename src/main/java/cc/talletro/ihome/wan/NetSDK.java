/*
 * Keeps one client thread in a static field. connect builds it, sets its hosts, port, key and
 * running flag, and starts it. sendConnectGwMsg then stores the app and gateway credentials on
 * that thread and sends the encrypted log-in command, cmd 03. A later connect replaces the stored
 * thread, and calling sendConnectGwMsg before any connect fails on a null thread.
 */
package cc.talletro.ihome.wan;

import cc.talletro.ihome.wan.socket.ClientSocketThread;

import org.json.JSONObject;

/**
 * The library's start: connects to the server and logs in to a gateway.
 */
public class NetSDK {
	private static ClientSocketThread clientThread;

	public static ClientSocketThread connect(MessageCallback callback, String[] hostArr, int port, String key) {
		clientThread = new ClientSocketThread(callback);
		clientThread.hostArr = hostArr;
		// An empty host array throws here.
		clientThread.host = hostArr[0];
		clientThread.port = port;
		clientThread.setDesKey(key);
		clientThread.runFlag = true;
		clientThread.start();
		return clientThread;
	}

	public static void sendConnectGwMsg(String appID, String appType, String gwID, String gwPwd) {
		ClientSocketThread thread = clientThread;
		thread.appID = appID;
		thread.appType = appType;
		thread.gwID = gwID;
		thread.gwPwd = gwPwd;
		JSONObject json = new JSONObject();
		json.put("cmd", "03");
		json.put("appID", appID);
		json.put("appType", appType);
		json.put("gwID", gwID);
		json.put("gwPwd", gwPwd);
		String msg = thread.desUtil.Encode(json.toString());
		// If the send fails, the message is queued on the thread rather than dropped.
		if (!thread.sendMsg(msg)) {
			thread.addUnsendMsg(msg, false);
		}
	}
}
