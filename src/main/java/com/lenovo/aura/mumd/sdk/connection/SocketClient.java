/*
 * Keeps one TCP connection to a server, with automatic reconnect, heartbeats and listener
 * callbacks. startConnect runs a ConnectTask in the background, which opens the socket and then
 * starts a ReceiveThread reading newline-terminated lines and a SendThread writing queued packets.
 * Both threads report back through mHandler, which runs on the creating thread's looper. A socket
 * error goes to reconnect, which first checks the access point through APFinder, then retries TCP
 * a limited number of times before reporting failure. mState gates every call: once it is
 * STATE_DESTROYED, public methods and notifications do nothing.
 */
package com.lenovo.aura.mumd.sdk.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.message.IMessageProcessor;
import com.lenovo.aura.mumd.sdk.message.MessageInfo;
import com.lenovo.aura.mumd.sdk.mumdmessage.MessageType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;

public class SocketClient {
	// Reconnect the number of TCP connection
	private static final int RECONNECT_TIMES = 3;

	/**
	 * How many TCP retries reconnect allows after an error before it reports failure;
	 * mInterruptReconnectTimes counts against it.
	 */
	private static final int INTERRUPT_RECONNECT_TIMES = 1;

	// Reconnect the interval of TCP connection
	private static final int RECONNECT_DELAY = 3000;

	/**
	 * Milliseconds each Socket.connect attempt may take before it fails.
	 */
	private static final int CONNECTION_TIMEOUT = 5000;

	/**
	 * Milliseconds of an empty send queue before a heartbeat is posted.
	 */
	private static final int HEART_BEAT_INTERVAL = 15000;

	private static final int MSG_RECEIVE = 0;
	private static final int MSG_SOCKET_ERROR = 1;
	private static final int MSG_HEART_BEAT = 2;

	/**
	 * Values of mState; isDestroyed tests only STATE_DESTROYED, so STATE_DESTROYING does not block
	 * any call.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DESTROYING = 3;
	private static final int STATE_DESTROYED = 4;

	/**
	 * Retries used since the last successful Connect message; notifyReceived resets it to 0.
	 */
	private int mInterruptReconnectTimes;
	private Context mContext;
	/**
	 * Replaced by ConnectTask on every attempt and set to null by closeSocket; isConnected reads
	 * only this socket, not mState.
	 */
	private Socket mClient;

	private BufferedReader mIn;

	// TCP: server intranet IP address
	private String mServerIP;

	/**
	 * Port of the last successful connection; reconnect reuses it together with mServerIP.
	 */
	private int mPort;

	private int mState;

	/**
	 * Notified in registration order; addListener keeps out null and duplicates.
	 */
	private ArrayList<ISocketListener> mListeners = new ArrayList<ISocketListener>();

	private IMessageProcessor mMessageProcessor;

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages already queued when the client is destroyed are dropped here.
			if (!isDestroyed()) {
				switch (msg.what) {
				case MSG_RECEIVE:
					notifyReceived(msg.obj.toString());
					break;
				case MSG_SOCKET_ERROR:
					// An error reported while connecting or after disconnect leaves mState other
					// than STATE_CONNECTED, so it does not start another reconnect.
					if (mState == STATE_CONNECTED) {
						Logger.i(this, "socket error.");
						//reconnect after a socket error
						reconnect();
					}
					break;
				case MSG_HEART_BEAT:
					if (mState == STATE_CONNECTED) {
						Logger.i(this, "send heart beat message");
						// A heartbeat packed from null content joins the send queue like any other
						// packet and wakes the blocked send thread.
						mSendTask.addPacket(MessageType.HeartBeat, mMessageProcessor.pack(MessageType.HeartBeat, null));
					}
					break;
				}
			}
		}
	};

	private SendThread mSendTask;

	private ReceiveThread mReceiveTask;

	// the Task of connection
	private ConnectTask mConnectTask;

	private APFinder mAPFinder;

	/**
	 * 
	 * @param context
	 * @param messageProcessor
	 *            Dealing with message
	 */
	public SocketClient(Context context, IMessageProcessor messageProcessor,
			APFinder apFinder) {
		mContext = context;
		mMessageProcessor = messageProcessor;
		mAPFinder = apFinder;
	}

	/**
	 * @param serverIP
	 * @param tcpPort
	 */
	public void startConnect(String serverIP, int tcpPort) {
		// Public entry for a first connection: no delay, not flagged as a reconnect.
		if (isDestroyed()) {
			return;
		}
		startConnect(serverIP, tcpPort, false, 0);
	}

	/**
	 * reconnect to the last server, or reconnect the AP if it is disconnected
	 */
	public void reconnect() {
		if (isDestroyed()) {
			return;
		}
		// close Socket
		closeSocket(0);
		// Without a working access point a TCP retry cannot succeed, so the AP is handled first
		// and TCP waits for it.
		if(!mAPFinder.isAPConnected()){
			//AP is not connected
			if (mAPFinder.isConnectingAP()){
				Logger.i(SocketClient.this, "ap is connecting. won't reconnect TCP before AP is OK");
			} else {
				Logger.i(SocketClient.this, "ap is disconnected. will reconnect AP.");
				mAPFinder.startReconnect();
			}
		}
		else if(mInterruptReconnectTimes< INTERRUPT_RECONNECT_TIMES){
			// Example with a limit of 1: the first error raises the counter from 0 to 1 and
			// retries after RECONNECT_DELAY; a second error before a new Connect message reports
			// failure instead.
			mInterruptReconnectTimes++;
			// reconnect
			Logger.i(SocketClient.this, "try to reconnect TCP");
			if(startConnect(mServerIP, mPort, true, RECONNECT_DELAY)){
				// Listeners hear of the reconnect only when a ConnectTask was actually started.
				notifyStartReconnect();
			}
		}
		else {
			Logger.i(SocketClient.this, "got to max reconnect times. won't reconnect TCP");
			//notify the connection failed
			notifyConnectionCompleted(false, true);
		}
	}

	/**
	 * disconnect
	 */
	public void disconnect() {
		if (isDestroyed()) {
			return;
		}
		// The state changes before the socket closes, so the error that the receive thread raises
		// on closing does not trigger a reconnect.
		mState = STATE_DISCONNECTED;
		closeSocket(0);
	}

	/**
	 * @param listener
	 */
	public void addListener(ISocketListener listener) {
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	/**
	 * @param listener
	 */
	public void removeListener(ISocketListener listener) {
		// Removes only the first item identical to the argument; leaving the loop right after
		// removal keeps the iterator from being used on the changed list.
		Iterator<ISocketListener> it = mListeners.iterator();
		while (it.hasNext()) {
			ISocketListener item = it.next();
			if (item == listener) {
				mListeners.remove(item);
				break;
			}
		}
	}

	/**
	 * @param content
	 */
	public void sendMsgAsync(final int type, final Object content) {
		if (isDestroyed()) {
			return;
		}
		// Packing and queueing happen on a new thread, so the caller is not blocked.
		new Thread() {
			@Override
			public void run() {
				sendMsg(type, content);
			}
		}.start();
	}
	
	/**
	 * @param content
	 */
	public void sendMsg(int type, Object content) {
		// Messages sent while not connected are silently dropped.
		if (isDestroyed()||!isConnected()) {
			return;
		}
		if(mSendTask != null && mSendTask.isAlive()){
			String[] msgs = mMessageProcessor.pack(type,content);
			mSendTask.addPacket(type, msgs);
		}
		else {
			Logger.w(this, "failed to send msg. the send thread is not alive");
		}
	}

	/**
	 * destroy object and release resource
	 */
	public void destroy() {
		// Setting the state first turns every later call and notification into a no-op, including
		// the socket-closed callback.
		mState = STATE_DESTROYED;
		// wakes the send thread, which may wait on an empty queue
		if (mSendTask != null) {
			mSendTask.interrupt();
		}

		// The socket is closed on a separate thread, so the caller does not wait for it.
		new Thread() {
			@Override
			public void run() {
				closeSocket(0);
			}
		}.start();
	}

	/**
	 * @return whether the connection is connected
	 */
	public boolean isConnected() {
		if (isDestroyed() || mClient == null) {
			return false;
		}
		try {
			// Both checks are needed: a socket that has been closed still reports isConnected as
			// true.
			return mClient.isConnected() && !mClient.isClosed();
		} catch (Exception e) {
			Logger.e(this, "failed to check Socket.isConnected or isClosed", e);
		}
		return false;
	}

	/**
	 * @return whether the object is destroyed
	 */
	public boolean isDestroyed() {
		if(mState == STATE_DESTROYED){
			Logger.i(this, "is destroyed");
		}
		return mState == STATE_DESTROYED;
	}
	
	/**
	 * Only marks the state; isDestroyed stays false until destroy is called.
	 */
	public void startDestroy(){
		mState = STATE_DESTROYING;
	}

	/**
	 * @return server IP
	 */
	public String getServerIP() {
		return mServerIP;
	}

	/**
	 * start to connect TCP
	 * 
	 * @param serverIP
	 * @param tcpPort
	 * @param isReconnect
	 */
	private boolean startConnect(String serverIP, int tcpPort, boolean isReconnect, int delay) {
		// Returns false without doing anything if a connection attempt is already running, so only
		// one ConnectTask is active at a time.
		if (isDestroyed() || mState == STATE_CONNECTING) {
			return false;
		}
		try {
			Logger.i(SocketClient.this, "start connect. reconnect is "+isReconnect);

			// set to be in connect state
			mState = STATE_CONNECTING;

			// close receive and send threads
			if (mReceiveTask != null && mReceiveTask.isAlive()) {
				// The old threads are stopped before the socket is replaced, so they cannot read
				// from or write to the new one.
				mReceiveTask.interrupt();
			}

			if (mSendTask != null && mSendTask.isAlive()) {
				mSendTask.interrupt();
			}

			closeSocket(0);

			if (mConnectTask != null
					&& mConnectTask.getStatus() != AsyncTask.Status.FINISHED) {
				// cancel(true) also interrupts the old task's thread, which ends its delay sleep
				// early.
				mConnectTask.cancel(true);
			}

			// start to connect
			mConnectTask = new ConnectTask(serverIP, tcpPort, isReconnect, delay);
			mConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		} catch (Exception ex) {
			Logger.e(SocketClient.this, "failed to start connecting", ex);
			// Connecting did not start, so the state is rolled back to allow a later attempt.
			mState = STATE_DISCONNECTED;
		}
		return false;
	}

	/**
	 * close socket
	 * 
	 * @param timeout
	 *            timeout of closing, in milisecond
	 */
	private void closeSocket(int timeout) {
		try {
			// An unconnected socket is not closed here; only its reference is dropped in the
			// finally block.
			if (mClient != null && mClient.isConnected()) {
				// Linger on with a timeout of 0 makes close reset the connection at once instead
				// of waiting for unsent data.
				mClient.setSoLinger(true, timeout);
				mClient.close();
				Logger.i(this, "closeSocket.");
			}
		} catch (Exception e) {
			Logger.e(SocketClient.this, e.getMessage(), e);
		} finally {
			// Clearing the references makes isConnected return false, which ends both worker
			// loops.
			mIn = null;
			mClient = null;
		}
		// Fires on every call, even when there was no socket.
		notifySocketClosed();
	}

	private void notifyConnectionCompleted(boolean result, boolean isReconnect) {
		if (isDestroyed()) {
			return;
		}
		Iterator<ISocketListener> it = mListeners.iterator();
		while (it.hasNext()) {
			ISocketListener item = it.next();
			item.onConnectionCompleted(result, isReconnect);
		}
	}

	private void notifySocketError() {
		if (isDestroyed()) {
			return;
		}
		Iterator<ISocketListener> it = mListeners.iterator();
		while (it.hasNext()) {
			ISocketListener item = it.next();
			item.onSocketError();
		}
	}

	private void notifySocketClosed() {
		if (isDestroyed()) {
			return;
		}
		Iterator<ISocketListener> it = mListeners.iterator();
		while (it.hasNext()) {
			ISocketListener item = it.next();
			item.onSocketClosed();
		}
	}

	private void notifyStartReconnect() {
		if (isDestroyed()) {
			return;
		}
		Iterator<ISocketListener> it = mListeners.iterator();
		while (it.hasNext()) {
			ISocketListener item = it.next();
			item.onStartReconnect();
		}
	}

	/**
	 * notify received data
	 * 
	 * @param msg
	 */
	private void notifyReceived(String msg) {
		// Turns a raw line into a MessageInfo and passes it to every listener; lines that unpack
		// to null are dropped.
		if (isDestroyed() || mMessageProcessor == null) {
			return;
		}
		MessageInfo messageInfo = mMessageProcessor.unpack(msg);
		if (messageInfo != null) {
			if(MessageType.Connect == messageInfo.Type){
				//mark the connection as a reconnection
				ConnectionInfo connectionInfo = (ConnectionInfo)messageInfo.Content;
				if(connectionInfo.isConnected()){
					// A nonzero counter means this connection came from reconnect, so listeners
					// see CMD_RECONNECT instead of the server's command.
					if(mInterruptReconnectTimes > 0){
						connectionInfo.setCommand(ConnectionInfo.CMD_RECONNECT);
					}
					//Connected successfully, clear the reconnect times
					mInterruptReconnectTimes = 0;
				}
			}
			Iterator<ISocketListener> it = mListeners.iterator();
			while (it.hasNext()) {
				ISocketListener item = it.next();
				item.onReceived(messageInfo);
			}
		}
	}

	/**
	 * background task of connecting TCP
	 * 
	 */
	private class ConnectTask extends AsyncTask<String, Integer, Boolean> {
		/**
		 * Target and options of one connection attempt; mServerIP and mPort are updated only when
		 * an attempt succeeds.
		 */
		private String mServerIPInternal;
		private int mTCPPort;
		private boolean mIsReconnect;
		private int mDelay;

		/**
		 * constructor of ConnectTask
		 * 
		 * @param serverIP
		 * @param tcpPort
		 * @param isReconnect
		 */
		public ConnectTask(String serverIP, int tcpPort, boolean isReconnect, int delay) {
			mServerIPInternal = serverIP;
			mTCPPort = tcpPort;
			mIsReconnect = isReconnect;
			mDelay = delay;
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// If the sleep is interrupted, for example by cancel(true), the task goes straight to
			// the loop, where isCancelled stops it.
			if(mDelay > 0){
				try{
					Thread.sleep(mDelay);
				}
				catch(InterruptedException ex){}
			}
			int times = 0;
			// Up to RECONNECT_TIMES attempts with no pause between them, so a failure costs at
			// most three times CONNECTION_TIMEOUT, or 15 seconds.
			while (!isCancelled() && times < RECONNECT_TIMES) {
				try {
					// mClient is assigned before connect, so isConnected can see an unconnected
					// socket while an attempt runs.
					mClient = new Socket();

					SocketAddress socAddress = new InetSocketAddress(
							mServerIPInternal, mTCPPort);

					// set connection timeout
					mClient.connect(socAddress, CONNECTION_TIMEOUT);
					// send small packets immediately instead of buffering them
					mClient.setTcpNoDelay(true);
					// new input stream
					mIn = new BufferedReader(new InputStreamReader(
							mClient.getInputStream(), "UTF-8"));

					Logger.i(this, "server IP:" + mServerIPInternal + " port:"
							+ mTCPPort);

					// A timeout of 0 lets readLine block indefinitely, so the receive thread ends
					// only on end of stream, an error or interruption.
					mClient.setSoTimeout(0);
					// remember server IP and port
					mServerIP = mServerIPInternal;
					mPort = mTCPPort;
					// start to receive data
					mReceiveTask = new ReceiveThread();
					mReceiveTask.start();
					// start to send data
					mSendTask = new SendThread();
					mSendTask.start();

					return true;
				} catch (Exception e) {
					Logger.e(this, e.getMessage(), e);
					times++;
				}
			}// end while
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread. A failed retry normally reports failure directly, because
			// reconnect has already raised the counter to the limit before starting this task.
			if (!isDestroyed()) {
				mState = result ? STATE_CONNECTED : STATE_DISCONNECTED;
				if (!result && mIsReconnect && mInterruptReconnectTimes < INTERRUPT_RECONNECT_TIMES) {
					reconnect();
				} else {
					notifyConnectionCompleted(result, mIsReconnect);
				}
			}
		}
	}

	/**
	 * Asynchronous sending data
	 * 
	 * 
	 */
	private class SendThread extends Thread {

		/**
		 * Grows with every packet and serves as its priority, so packets of the same type leave in
		 * the order they were queued.
		 */
		private long mCounter;

		/**
		 * The lower type value goes first; within a type, the lower counter goes first. Example: a
		 * type 1 packet queued after a type 3 packet is still sent first.
		 */
		private PriorityBlockingQueue<PacketInfo> mPacketQueue = new PriorityBlockingQueue<PacketInfo>(
				10, new Comparator<PacketInfo>() {

					@Override
					public int compare(PacketInfo lhs, PacketInfo rhs) {
						if (lhs.type != rhs.type) {
							return lhs.type >= rhs.type ? 1 : -1;
						}
						
						return lhs.priority == rhs.priority ? 0 : lhs.priority >= rhs.priority ?  1 : -1;
					}
				});

		public void addPacket(int type, String[] packets) {
			for (String packet : packets) {
				// Each string from pack becomes its own packet and is later written as one line.
				mPacketQueue.add(new PacketInfo(mCounter++, type, packet));
			}
		}

		@Override
		public void run() {
			try {
				while (!isDestroyed() && isConnected()) {
					//schedule a heart beat packet while the queue is empty
					if(mPacketQueue.peek() == null){
						// A heartbeat is posted only when the queue is empty; any packet that
						// arrives first cancels it in the next step. The result is one heartbeat
						// per 15 seconds of idle time.
						mHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_INTERVAL);
					}
					PacketInfo packet = mPacketQueue.take();
					mHandler.removeMessages(MSG_HEART_BEAT);
					
					// Checked again after waking, because take may return after destroy or after
					// the socket has closed.
					if(isDestroyed() || !isConnected()){
						break;
					}
					
					PrintWriter out = new PrintWriter(mClient.getOutputStream());
					// println adds the line terminator that the server's line reading needs to
					// split messages.
					out.println(packet.content);
					out.flush();
					if(MessageType.MediaLibrary == packet.type && packet.content.length() > 500){
						//not print media library msg
						Logger.d(this, "sent msg: MediaLibrary. size: "+packet.content.length());
					}
					else if(MessageType.HeartBeat != packet.type){
						Logger.d(this, "sent msg: "+packet.content+". priority is "+packet.priority);
					}
					Logger.i(this, mPacketQueue.size()+ " packets left");
				}
			} catch(InterruptedException ex){
				// Interruption is the normal way startConnect and destroy stop this thread, so no
				// error is reported.
				Logger.i(this, "send thread is interrupted");
			}
			catch (Exception e) {
				// Any other failure, such as writing to a closed socket, sends MSG_SOCKET_ERROR,
				// which reconnects if the state is still connected.
				Thread.currentThread().interrupt();
				mHandler.sendEmptyMessage(MSG_SOCKET_ERROR);
				
				Logger.e(this, "failed to send msg", e);
			}
		}
	}

	/**
	 * asynchronously receive data
	 * 
	 * 
	 */
	private class ReceiveThread extends Thread {
		@Override
		public void run() {
			// Runs until interrupted, until the socket is no longer connected, or until
			// closeSocket clears mIn.
			while (!isInterrupted() && isConnected() && mIn != null) {
				try {
					String msg = mIn.readLine();
					
					Logger.d(this, "received msg: " + msg);
					// readLine returns null at end of stream, meaning the peer closed the
					// connection, so that is treated as a socket error.
					if (msg != null) {
						mHandler.sendMessage(Message.obtain(mHandler,
								MSG_RECEIVE, msg));
					} else {
						mHandler.sendMessage(Message.obtain(mHandler,
								MSG_SOCKET_ERROR));
						break;
					}
				} catch (ClosedByInterruptException ex) {
					Logger.i(this, "closed by interrupt");
					//close current socket
					closeSocket(0);
					break;
				} catch (IOException ex) {
					Logger.e(this, "failed to receive msg", ex);
					mHandler.sendMessage(Message.obtain(mHandler,
							MSG_SOCKET_ERROR));
					break;
				}
			}// end while
		}
	}

	private class PacketInfo {
		/**
		 * Holds the sequence number from mCounter, not a caller-chosen priority.
		 */
		long priority;
		int type;
		String content;
		PacketInfo(long priority, int type, String content){
			this.priority = priority;
			this.type = type;
			this.content = content;
		}
	}
}
