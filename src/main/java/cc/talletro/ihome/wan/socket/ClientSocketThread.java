/*
 * Runs the client connection loop: while runFlag is set it connects, flushes queued messages,
 * reports ConnectServer(0), starts autoLogin, then reads DES-decoded JSON lines and hands each to
 * the MessageCallback by its "cmd" value. Commands other than "03" are passed on only after a "03"
 * reply with code 0 sets gwConnected, and "00" is always ignored. A failed connect moves host to
 * the next entry of hostArr, and after each session the socket is closed and the loop either
 * reconnects at once while reconnectTimes is above zero or sleeps in waitLock. autoLogin runs on
 * its own thread and repeats the gateway connect request until a success arrives or receiving
 * stops.
 */
package cc.talletro.ihome.wan.socket;

import cc.talletro.ihome.wan.MessageCallback;
import cc.talletro.ihome.wan.NetSDK;
import cc.talletro.ihome.wan.entity.DeviceEPInfo;
import cc.talletro.ihome.wan.entity.DeviceInfo;
import cc.talletro.ihome.wan.entity.GatewayInfo;
import cc.talletro.ihome.wan.entity.RegisterInfo;
import org.json.JSONArray;
import org.json.JSONObject;
import cc.talletro.ihome.wan.util.StringUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Client socket connection to the server.
 */
public class ClientSocketThread extends BaseSocketThread {
	public RegisterInfo registerInfo;
	public String appID;
	public String appType;
	public String userType;
	public String gwID;
	public String gwPwd;
	public String userID;
	public String userPwd;
	public volatile boolean runFlag = false;//线程循环标志，控制线程关闭
	public volatile boolean rcvFlag = false;//接收数据循环标志，控制socket关闭
	volatile boolean gwConnected = false;//与之相连网关连接成功标志
	volatile boolean certifiedGW = false;//与之相连网关通过应用验证标志
	private MessageCallback callback;

	public ClientSocketThread(MessageCallback callback) {
		super("ClientSocketThread");
		this.callback = callback;
		this.svrMode = false;
	}

	public void run() {
		JSONObject rsp;
		while(runFlag){
			try{
				// With no host the thread sleeps up to RECONNECT_TIME_LONG or until notifyLock,
				// and the finally block may then wait again.
				if(host != null && port >= 0){
					initSocket(host, port);
					handleUnsendMsg();
					String str = null;
					// A successful connect clears the retries, so a later drop sleeps in waitLock
					// unless a handler sets reconnectTimes.
					reconnectTimes = 0;
					if(callback != null){
						callback.ConnectServer(0);//socket连接成功
					}
					rcvFlag = true;
					// This sends nothing unless certifiedGW is set, which happens after an earlier
					// successful "03" or a code 14 reply.
					autoLogin(RECONNECT_TIME_SHORT);
					while (rcvFlag && isr != null && (str = isr.readLine()) != null) {
						try {
							if (desUtil != null) {
								str = desUtil.Decode(str);
							}
							sysPrintln("read<--" + str);
							rsp = new JSONObject(str);
							String cmd = rsp.getString("cmd");
							// For example, a "05" arriving before any successful "03" is silently
							// skipped.
							if (("03".equals(cmd) || gwConnected) && !"00".equals(cmd)) {
								if ("03".equals(cmd)) {
									GatewayInfo rspInfo = new GatewayInfo(rsp);
									int errCode = StringUtil.toInteger(rspInfo.getData());
									if(0 == errCode){
										callback.ConnectGateway(errCode, rspInfo.getGwID(), rspInfo);//已连接上网关
										gwConnected = true;
										certifiedGW = true;
									}else if(14 == errCode){
										gwConnected = false;//与网关连接断开，重连
										certifiedGW = true;
										host = rspInfo.getGwSerIP();
										reconnectTimes = 1;
										rcvFlag = false;
									}else {
										callback.ConnectGateway(errCode, rspInfo.getGwID(), rspInfo);//错误
										gwConnected = false;
									}
								} else if ("04".equals(cmd)) {
									GatewayInfo rspInfo = new GatewayInfo(rsp);
									int errCode = StringUtil.toInteger(rspInfo.getData());
									callback.DisConnectGateway(errCode, rspInfo.getGwID());
									if (errCode == 0) {
										gwConnected = false;
										certifiedGW = false;
									}
								} else if ("05".equals(cmd)) {
									GatewayInfo rspInfo = new GatewayInfo(rsp);
									int errCode = StringUtil.toInteger(rspInfo.getData());
									callback.GatewayData(errCode, rspInfo.getGwID());
								} else if ("13".equals(cmd)) {
									String gwId = rsp.optString("gwID",null);
									String devId = rsp.optString("devID",null);
									DeviceEPInfo dataInfo = new DeviceEPInfo(rsp);
									callback.DeviceData(gwId, devId, dataInfo);
								} else if ("15".equals(cmd)) {
									GatewayInfo gwInfo = new GatewayInfo(rsp);
									callback.GatewayDown(gwInfo.getGwID());//网关掉线
									// The gateway login is repeated on the same server connection.
									gwConnected = false;//重新登入
									autoLogin(RECONNECT_TIME_SHORT);
								} else if ("16".equals(cmd)) {
									DeviceInfo devInfo = new DeviceInfo(rsp);
									JSONArray ja = devInfo.getData();
									int size = ja.length();
									Set<DeviceEPInfo> set = new HashSet<DeviceEPInfo>();
									for(int i=0; i<size; i++){
										DeviceEPInfo epInfo = new DeviceEPInfo(ja.optJSONObject(i));
										set.add(epInfo);
									}
									callback.DeviceUp(devInfo, set);
								} else if ("17".equals(cmd)) {
									DeviceInfo devInfo = new DeviceInfo(rsp);
									callback.DeviceDown(devInfo.getGwID(), devInfo.getDevID());
								}
							}
						}catch(Exception ex){
							// A line that fails to decode or parse is reported and skipped, and
							// reading continues.
							ex.printStackTrace();
							callback.HandleException(gwID, ex);
						}
					}
				}else{
					waitLock(RECONNECT_TIME_LONG);
				}
			}catch(IOException e){
				e.printStackTrace();
				// The index wraps around; with 3 hosts and index 2, the next host is hostArr[0].
				if(E_MSG_SOCKET.equals(e.getMessage())){
					//连服务器失败，换地址重连
					hostIndex = ++hostIndex % hostArr.length;
					host = hostArr[hostIndex];
					if(callback != null){
						callback.ConnectServer(-1);//socket连接异常
					}
				}else{
					// A read error counts as a failure only while receiving was still wanted, so a
					// stop that cleared rcvFlag first is not reported.
					if(rcvFlag){
						if(callback != null){
							callback.ConnectServer(-1);
						}
					}
				}
			}finally {
				rcvFlag = false;
				gwConnected = false;
				closeSocket("runfinally");
				if(runFlag){
					if (reconnectTimes > 0) {//重连
						reconnectTimes--;
					} else {
						waitLock(RECONNECT_TIME_LONG);
					}
				}
			}
		}
		interrupt();
	}
	
	/**
	 * certifiedGW is cleared before each send, so a second call made meanwhile starts no extra
	 * thread, and it is restored when the loop ends. Each round sends through
	 * NetSDK.sendConnectGwMsg and sleeps millis, 30 seconds as called here, until gwConnected is
	 * set or rcvFlag is cleared.
	 */
	private void autoLogin(final long millis) {
		sysPrintln("autoLogin--isCertifiedGW=" + certifiedGW + ";millis=" + millis);
		if (certifiedGW) {
			Thread autologin = new Thread("autologin") {
				public void run() {
					try {
						do {
							certifiedGW = false;
							NetSDK.sendConnectGwMsg(appID, appType, gwID, gwPwd);
							sleep(millis);
						} while (rcvFlag && !gwConnected);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						certifiedGW = true;
					}
				}
			};
			autologin.start();
		}
	}
}
