/*
 * Keeps one socket connection, either by accepting a single inbound connection in server mode or
 * by opening a TLS client socket, and exposes line reads through isr and line writes through
 * sendMsg. Messages queued by addUnsendMsg, DES-encoded when a key was set with setDesKey, are
 * written in order by handleUnsendMsg once a connection exists. waitLock and notifyLock let the
 * connection thread sleep between reconnect attempts or be woken early, and both reset
 * reconnectTimes from the size of hostArr.
 */
package cc.talletro.ihome.wan.socket;

import cc.talletro.ihome.wan.util.DesUtil;
import cc.talletro.ihome.wan.util.MD5Util;
import cc.talletro.ihome.wan.util.StringUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;

public class BaseSocketThread extends Thread {
	protected boolean svrMode = false;
	public int reconnectTimes = 0;//重连剩余次数
	protected final int RECONNECT_TIME_SHORT = 30 * 1000;
	protected final int RECONNECT_TIME_LONG = 3 * 60 * 1000;
	protected final String E_MSG_SOCKET = "SocketException";
	private ServerSocket serverSocket = null;
	private Socket socket = null;
	protected BufferedReader isr = null;
	private BufferedWriter writer = null;
	protected int hostIndex = 0;
	public String[] hostArr;
	public String host;
	public int port;
	public DesUtil desUtil;
	private List<String> unsendMsgs = new ArrayList<String>();
	private boolean locked = false;

	public BaseSocketThread(String flag) {
		super(flag);
	}

	/**
	 * Every IOException here is rethrown with the message E_MSG_SOCKET, which the run loop uses to
	 * tell a failed connect from a failed read. A NullPointerException, such as from a null
	 * SSLContext, keeps its own message instead.
	 */
	protected Socket initSocket(String host, int port) throws IOException {
		try {
			sysPrintln("initSocket--" + host + ":" + port);
			if (svrMode) {
				serverSocket = new ServerSocket(port);
				socket = serverSocket.accept();
			} else {
				/* Design for the SSL connection */
				SSLContext clientContext = new ClientSSLContext().getSSLContext();
				socket = clientContext.getSocketFactory().createSocket(host, port);
			}
			// 此处设置超时时间
			socket.setSoTimeout(180 * 1000 + 500);
			isr = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
		} catch (IOException e) {
			throw new IOException(E_MSG_SOCKET);
		} catch (NullPointerException ne) {
			throw new IOException(ne.getMessage());
		}
		return socket;
	}

	public boolean isConnected() {
		if (socket != null && socket.isConnected()) {
			return true;
		}
		return false;
	}

	public void closeSocket(String flag) {
		try {
			sysPrintln(flag + ":closeSocket");
			// The streams are nulled first, so the reader loop's isr check and the writer check in
			// sendMsg both see the connection as gone.
			if (socket != null) {
				isr = null;
				writer = null;
				socket.close();
				socket = null;
			}
			if (serverSocket == null) {
				return;
			} else {
				serverSocket.close();
				serverSocket = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void sysPrintln(String msg) {
		// Logging is disabled.
	}

	public void setDesKey(String key) {
		String md5 = MD5Util.encrypt(key);
		// The DES key is the first 8 characters of the MD5Util result for the given key.
		String desKey = md5.substring(0, 8);
		desUtil = new DesUtil();
		desUtil.setKey(desKey);
	}

	public void addUnsendMsg(String msg, boolean encrypt) {
		sysPrintln("addUnsendMsg-->" + msg + ",encrypt=" + encrypt);
		synchronized (unsendMsgs) {
			if (StringUtil.isNullOrEmpty(msg)) {
				return;
			}
			// Encoding happens when the message is queued, so a key set later does not change
			// messages already waiting; with no desUtil the text is queued unchanged.
			if (encrypt && desUtil != null) {
				msg = desUtil.Encode(msg);
			}
			unsendMsgs.add(msg);
		}
	}
	
	public void clearUnsendMsg(){
		synchronized(unsendMsgs){
			unsendMsgs.clear();
		}
	}

	protected void handleUnsendMsg() {
		synchronized (unsendMsgs) {
			if (!unsendMsgs.isEmpty()) {
				int num = unsendMsgs.size();
				// Sends stop at the first failure, and only the messages already sent are removed;
				// with 5 queued and the third failing, num becomes 2 and the last three stay
				// queued.
				for (int i = 0; i < num; i++) {
					String msg = unsendMsgs.get(i);
					sysPrintln("handleUnsendMsg-->" + msg);
					if (!sendMsg(msg)) {
						num = i;
						break;
					}
				}
				unsendMsgs.subList(0, num).clear();
			}
		}
	}

	public synchronized boolean sendMsg(String msg) {
		// A local copy is used so that closeSocket nulling the field cannot take effect between
		// the null check and the write; an empty message counts as sent, so it is dropped from the
		// queue.
		BufferedWriter writer = this.writer;
		try {
			sysPrintln("write-->" + msg);
			if (msg == null || "".equals(msg)) {
				return true;
			} else if (writer == null) {
				return false;
			}
			writer.write(msg + "\r\n");
			writer.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized void waitLock(long millis) {
		try {
			sysPrintln("waitLock--isLocked=" + locked );
			// Only one waiter at a time; a second caller returns at once without resetting
			// reconnectTimes.
			if (locked) {
				return;
			}
			locked = true;
			wait(millis);
			locked = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		reconnectTimes = getReconnectTimes();
	}

	public synchronized void notifyLock() {
		reconnectTimes = getReconnectTimes();
		sysPrintln("notifyLock--isLocked=" + locked );
		if (!locked) {
			return;
		}
		locked = false;
		notify();
	}

	protected int getReconnectTimes() {
		int num = -1;
		if (hostArr != null) {
			// With 2 hosts this gives 5 quick retries; with no hostArr it gives -1, which the run
			// loop treats as no retries left.
			num = 3 * hostArr.length - 1;
		}
		return num;
	}
}
