package com.velrelix.xmpp;

import android.content.Context;
import android.os.Handler;

import com.velrelix.data.model.MyInfo;
import com.velrelix.data.model.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;

/**
 * Encapsulates xmpp connection and packet handling.
 *
 */
public class XmppManager extends Thread {
	/**
	 * Singleton instance
	 */
	private static XmppManager instance;

	/**
	 * Returns singleton instance
	 * 
	 * @return {@link XmppManager} instance
	 */
	public static synchronized XmppManager getInstance() {
		// Returns the most recently constructed manager. It is null until a constructor has run,
		// and each new constructor replaces it.
		return instance;
	}

	/**
	 * When the client is connected or authenticated.
	 */
	private boolean connected;

	/**
	 * Authentication information
	 */
	private String login;
	/**
	 * Password
	 */
	private String password;

	/**
	 * Current user's information
	 */
	private UserInfo userInfo;

	/**
	 * Xmpp connection configuration parameters
	 */
	private ConnectionConfiguration config;

	/**
	 * XMPP connection
	 */
	private XMPPConnection connection;
	/**
	 * Listeners
	 */
	private List<XmppListener> listeners = new CopyOnWriteArrayList<XmppListener>();
	/**
	 * Handler to dispatching received packets to the listeners
	 */
	private Handler handler;

	public int mode = 0;
	public boolean busy = false;

	public int lastStatus = -1;

	private Context context;

	/**
	 * Thread running {@link #run()} for the current connection; a new one per connect.
	 */
	private volatile Thread reader;

	public XmppManager(Context context, String server, int port,
			String serviceName) {
		config = new ConnectionConfiguration(server, port);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
		// The handler is bound to the constructing thread's looper, and dispatchMessage delivers
		// packets on that thread.
		handler = new Handler();
		this.context = context;
		SmackAndroid.init(context);
		instance = this;
	}

	private String buildJid(UserInfo toUser) {
		// The JID is "<userId>@<first configured host>", e.g. "42@host".
		return String.format("%d@%s", toUser.getUserId(), this.config
				.getHostAddresses().get(0).getFQDN());

	}

	/**
	 * Adds a listener
	 * 
	 * @param pos
	 * @param listener
	 */
	public void addListenerAt(int pos, XmppListener listener) {
		// Duplicates are ignored. pos must be between 0 and the list size, or add throws.
		if (!listeners.contains(listener))
			listeners.add(pos, listener);
	}

	/**
	 * Adds a listener
	 * 
	 * @param listener
	 */
	public void addListener(XmppListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Dispatches packets in the handler thread
	 * 
	 * @param packet
	 */
	public void dispatchMessage(final XmppPacket packet) {
		// Null packets and packets sent by the current user are dropped.
		if (packet == null
				|| (MyInfo.INSTANCE != null && packet.fromUser != null
						&& MyInfo.INSTANCE.getUserId() == packet.fromUser
						.getUserId()))
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				// CopyOnWriteArrayList iterates a snapshot, so listeners may add or remove
				// listeners inside onMessage.
				for (XmppListener l : listeners) {
					l.onMessage(packet);
				}
			}
		});
	}

	/**
	 * Set connection state
	 * 
	 * @param isAuthenticated
	 * @param userInfo
	 */
	public void setConnectionState(boolean isAuthenticated, UserInfo userInfo) {
		// Stores the caller's flag only; it does not reflect the socket. isConnected() reports the
		// socket state.
		this.connected = isAuthenticated;
		this.userInfo = userInfo;
	}

	/**
	 * Sends message to the specified user
	 * 
	 * @param type
	 * @param toUser
	 * @param content
	 * @return
	 */
	public boolean sendMessage(int type, UserInfo toUser, String content) {
		// Returns false before the first connect. true only means Smack accepted the packet, not
		// that it was delivered.
		if (connection == null)
			return false; // the service has not connected yet
		XmppPacket packet = new XmppPacket(type, MyInfo.INSTANCE, toUser,
				content);

		Message message = new Message();
		message.setType(Message.Type.chat);

		message.setTo(buildJid(toUser));
		// toJsonString yields an empty body if serialization fails, and the receiving fromJson
		// rejects that body.
		message.setBody(packet.toJsonString());

		boolean sent = false;

		try {
			this.connection.sendPacket(message);
			sent = true;
		} catch (SmackException.NotConnectedException e) {
		}

		return sent;
	}

	/**
	 * Open connection to server.
	 * 
	 * @param login
	 * @param password
	 * @return
	 */
	public boolean connect(String login, String password) {
		this.login = login;
		this.password = password;

		// Each connect replaces the previous connection object.
		connection = new XMPPTCPConnection(config);

		try {
			connection.addConnectionListener(new ConnectionListener() {
				@Override
				public void reconnectionSuccessful() {
				}

				@Override
				public void reconnectionFailed(Exception e) {
				}

				@Override
				public void reconnectingIn(int seconds) {
				}

				@Override
				public void connectionClosedOnError(Exception e) {
				}

				@Override
				public void connectionClosed() {
				}

				@Override
				public void connected(XMPPConnection connection) {
					try {
						// Login happens in the connected callback during connect(), so
						// isAuthenticated below reflects its result.
						connection.login(XmppManager.this.login,
								XmppManager.this.password);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				@Override
				public void authenticated(XMPPConnection connection) {
				}
			});

			connection.connect();
			if (!connection.isAuthenticated()) { // the login in connected() failed
				connection.disconnect();
				return false;
			}
			// A new reader thread runs this object's run() for each connect. The manager itself is
			// never started as a thread.
			reader = new Thread(this);
			reader.start();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Remove listener
	 * 
	 * @param listener
	 */
	public void removeListener(XmppListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}

	/**
	 * Returns the state set by setConnectionState.
	 * 
	 * @return the stored authentication flag
	 */
	public boolean isAuthenticated() {
		return this.connected;
	}

	/**
	 * Returns the user information set by setConnectionState.
	 * 
	 * @return
	 */
	public UserInfo getUserInfo() {
		return this.userInfo;
	}

	public boolean isConnected() {
		return this.connection != null && this.connection.isConnected();
	}

	/**
	 * Disconnect from server
	 */
	public void disconnect() {
		if (connection != null && connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (SmackException.NotConnectedException e) {
				return;
			}
		}

		// Clearing reader ends the run loop at its next check. The interrupt wakes a blocked
		// sleep.
		Thread r = reader;
		reader = null;
		if (r != null)
			r.interrupt();
	}

	public void retainFirstListener() {
		// Throws on an empty list. Keeps only index 0, which the service claims through
		// addListenerAt(0).
		XmppListener l = this.listeners.get(0);
		listeners.clear();
		listeners.add(0, l);
	}

	public void clearListeners() {
		this.listeners.clear();
	}

	public void run() {
		AndFilter filter = new AndFilter(new PacketTypeFilter(Message.class));

		PacketCollector collector = this.connection
				.createPacketCollector(filter);

		Packet packet;
		Message message;

		// Only the current reader keeps looping, so an older reader exits once a reconnect
		// replaces it.
		while (Thread.currentThread() == reader) {
			packet = null;

			try {
				// Blocks until a message arrives. Any exception retries, and the loop condition
				// still ends the thread after disconnect.
				packet = collector.nextResult();
			} catch (Exception e) {
				continue;
			}

			if (packet instanceof Message) {
				message = (Message) packet;

				// Get text message from client

				if (message != null && message.getBody() != null) {
					System.out
							.println("Received message from "
									+ packet.getFrom()
									+ " : "
									+ (message != null ? message.getBody()
											: "NULL"));

					XmppPacket xmppPacket = null;

					String body = message.getBody();
					if (body != null) {
						// Bodies that are not packet JSON are dropped.
						xmppPacket = XmppPacket.fromJson(body);
						if (xmppPacket != null)
							this.dispatchMessage(xmppPacket);
					}

				}
			}

			try {
				// Waits 10 ms between packets. An interrupt here ends the loop.
				sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
		// Cancelling stops the collector from queuing further packets.
		collector.cancel();
	}
}
