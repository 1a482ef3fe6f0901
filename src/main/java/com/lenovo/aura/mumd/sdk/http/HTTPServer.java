/*
 * Runs an embedded Jetty server that deploys the web apps found under the configured root folder.
 * start() and stop() each work on a new thread, and a new one is spawned only after the previous
 * thread of that kind has finished. startServer and stopServer are synchronized on this object, so
 * they never overlap. Starting creates the tmp, webapps/root/WEB-INF, etc and contexts folders and
 * copies raw resources into them, then adds a connector on mPort, a handler chain and a web-app
 * deployer before Server.start(). A start failure is posted to the Handler, which tells the
 * listener.
 */
package com.lenovo.aura.mumd.sdk.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.lenovo.aura.mumd.R;
import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.util.IO;
import org.mortbay.ijetty.deployer.AndroidWebAppDeployer;

public class HTTPServer {
	/**
	 * Set to true only after Server.start() succeeds and to false only after a stop succeeds, so a
	 * failed start leaves it unchanged.
	 */
	private boolean mIsRunning;
	/**
	 * The default port. setPort affects only the next start, because configureConnectors reads it
	 * while the server is being built.
	 */
	private int mPort = 8341;
	private Server mServer;
	private File mAuraDir, mWebappsDir;
	private ContextHandlerCollection mContextHandlerCollection;
	private Context mContext;
	private Thread mStartThread, mStopThread;
	private IHTTPListener mListener;
	
	private static final String ANDROID_CONTEXT_ATTRIBUTE = "org.mortbay.ijetty.context";
	private static final String CONTENT_RESOLVER_ATTRIBUTE = "org.mortbay.ijetty.contentResolver";
	private static final String ROOT_DIR = "root";
	private static final String TMP_DIR = "tmp";
	private static final String WEBAPP_DIR = "webapps";
	private static final String CONTEXTS_DIR = "contexts";
	private static final String ETC_DIR = "etc";
	private static final String WEB_DIR = "WEB-INF";
	/**
	 * Applied to each deployed web app in this order.
	 */
	private static final String[] configurationClasses = {
			"org.mortbay.ijetty.webapp.AndroidWebInfConfiguration",
			"org.eclipse.jetty.webapp.WebXmlConfiguration",
			"org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
			"org.eclipse.jetty.webapp.TagLibConfiguration" };
	private static final int MSG_START_ERROR = 0;
	/**
	 * Handler() binds to the Looper of the thread that creates this HTTPServer, so
	 * onHTTPServerStartError runs there rather than on the starter thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_ERROR:
				if (mListener != null) {
					mListener.onHTTPServerStartError();
				}
				break;
			}
		}
	};

	class ServerStarterThread extends Thread {
		@Override
		public void run() {
			startServer();
		}
	}

	class ServerStopperThread extends Thread {
		@Override
		public void run() {
			stopServer();
		}
	}

	public HTTPServer(Context context) {
		mContext = context;
	}
	
	public void start(){
		// A start request is ignored while an earlier start thread is still alive; stop() follows
		// the same rule for its own thread.
		if(mStartThread == null || !mStartThread.isAlive()){
			mStartThread = new ServerStarterThread();
			mStartThread.start();
		}
	}
	public void stop(){
		if(mStopThread == null || !mStopThread.isAlive()){
			mStopThread = new ServerStopperThread();
			mStopThread.start();
		}
	}	
	public boolean isRunning(){
		return mIsRunning;
	}
	public void setPort(int port){
		mPort = port;
	}
	public void setListener(IHTTPListener listener) {
		mListener = listener;
	}

	private File mkdir(File parent, String name) {
		File ret = new File(parent, name);
		if (!ret.exists()) {
			boolean made = ret.mkdirs();
			Logger.i(this, "Made " + name + ": " + made);
		}
		return ret;
	}

	private void copyRawResource(int resID, File targetDir, String name) {
		File web = new File(targetDir, name);
		// Copies only when the target is missing or empty, so files already on disk are kept
		// across restarts. A failed copy is logged and startup continues.
		if (!web.exists() || web.length() <= 0) {
			try (InputStream is = mContext.getResources().openRawResource(resID);
					OutputStream os = new FileOutputStream(web)) {
				IO.copy(is, os);
				Logger.i(this, name + " Loaded");
			} catch (Exception e) {
				Logger.e(this, "Error loading " + name, e);
			}
		}
	}

	/**
	 * The folders must exist before resources are copied into them, and mAuraDir and mWebappsDir
	 * must be set here before configureDeployers reads them.
	 */
	private void buildEnvironment() {
		mAuraDir = Config.getInstance().getRootPath();
		mkdir(mAuraDir, TMP_DIR);
		mWebappsDir = mkdir(mAuraDir, WEBAPP_DIR);
		File rootDir = mkdir(mWebappsDir, ROOT_DIR);
		File metaDir = mkdir(rootDir, WEB_DIR);
		copyRawResource(R.raw.web, metaDir, "web.xml");
		File etcDir = mkdir(mAuraDir, ETC_DIR);
		copyRawResource(R.raw.ds_ws_webdefault, etcDir, "webdefault.xml");
		mkdir(mAuraDir, CONTEXTS_DIR);
		copyRawResource(R.raw.version_code, mAuraDir, "version_code");
	}

	protected synchronized void startServer() {
		// A server that exists and is not stopped is left running; otherwise a new Server replaces
		// any stopped one.
		if (mServer != null && !mServer.isStopped()) {
			Logger.i(this, "HTTP server has been running. no need to restart");
		} else {
			mServer = new Server();
			try {
				Logger.i(this, "HTTP server is starting");
				buildEnvironment();
				configureConnectors();
				configureHandlers();
				configureDeployers();
				mServer.start();
				Logger.i(this, "HTTP server started");
				
				mIsRunning = true;
			} catch (Exception e) {
				Logger.e(this, "failed to start HTTP server", e);
				mHandler.sendEmptyMessage(MSG_START_ERROR);
			}
		}
	}
	protected synchronized void stopServer() {
		if(mServer != null){
			try {
				Logger.i(this, "HTTP server is stopping");
				mServer.stop();
				Logger.i(this, "HTTP server stopped");
				// The reference is dropped only after a successful stop. If stop throws, mServer
				// stays, and the next start checks isStopped() on it.
				mServer = null;
				mIsRunning = false;
			} catch (Exception e) {
				e.printStackTrace();
				Logger.e(this, "failed to stop HTTP server", e);
			}
		}
	}

	protected void configureConnectors() {
		if (mServer != null) {
			SelectChannelConnector nioConnector = new SelectChannelConnector();
			// Direct buffers are turned off, so the connector uses heap buffers.
			nioConnector.setUseDirectBuffers(false);
			nioConnector.setPort(mPort);
			mServer.addConnector(nioConnector);
			Logger.i(this, "Configured " + SelectChannelConnector.class.getName()
					+ " on port " + mPort);
		}
	}

	protected void configureHandlers() throws IOException {
		if (mServer != null) {
			HandlerCollection handlers = new HandlerCollection();
			mContextHandlerCollection = new ContextHandlerCollection();
			// Requests go to the deployed contexts first, and DefaultHandler answers those that no
			// context matched.
			handlers.setHandlers(new org.eclipse.jetty.server.Handler[] { mContextHandlerCollection,
					new DefaultHandler() });
			mServer.setHandler(handlers);
		}
	}

	protected void configureDeployers() throws Exception {
		AndroidWebAppDeployer staticDeployer = new AndroidWebAppDeployer();
		// Without the webapps folder no deployer is added, and the server starts with no contexts.
		if (mWebappsDir.exists()) {
			staticDeployer.setWebAppDir(mAuraDir + "/" + WEBAPP_DIR);
			staticDeployer.setDefaultsDescriptor(mAuraDir + "/" + ETC_DIR
					+ "/webdefault.xml");
			staticDeployer.setContexts(mContextHandlerCollection);
			staticDeployer.setAttribute(CONTENT_RESOLVER_ATTRIBUTE,
					mContext.getContentResolver());
			staticDeployer.setAttribute(ANDROID_CONTEXT_ATTRIBUTE, mContext);
			staticDeployer.setAttribute("org.eclipse.jetty.webapp.basetempdir",
					mAuraDir.getAbsolutePath());
			staticDeployer.setAttribute("jetty.home",
					mAuraDir.getAbsolutePath());
			// The deployer receives this HTTPServer under the attribute name "Server", next to the
			// Android Context and ContentResolver.
			staticDeployer.setAttribute("Server", this);
			staticDeployer.setConfigurationClasses(configurationClasses);
			// Duplicate web-app deployments are not allowed.
			staticDeployer.setAllowDuplicates(false);
			if (mServer != null) {
				Logger.i(this, "Adding webapp deployer: ");
				mServer.addBean(staticDeployer);
			}
		}
	}
}
