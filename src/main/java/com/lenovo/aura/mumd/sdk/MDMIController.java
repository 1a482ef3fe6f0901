/*
 * Connects a device to a media server and keeps that session running. It finds and joins a Wi-Fi
 * access point, then opens a TCP connection to that network's gateway or to an address announced
 * over UDP, and registers the device. After registration it shares the device's media library,
 * serves files over HTTP, downloads files the server pushes, and relays positioning, shake and
 * face-merge messages in both directions. The controller is the listener for every component, so
 * each callback moves the session to its next step. The shared flags (registration, heartbeat,
 * visibility, face-merge state) are read and changed from these callbacks and from the Handler.
 */
package com.lenovo.aura.mumd.sdk;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LongSparseArray;
import android.util.SparseArray;

import com.lenovo.aura.mumd.sdk.connection.APFinder;
import com.lenovo.aura.mumd.sdk.connection.ConnectionInfo;
import com.lenovo.aura.mumd.sdk.connection.IAPConnectionListener;
import com.lenovo.aura.mumd.sdk.connection.ISocketListener;
import com.lenovo.aura.mumd.sdk.connection.LogonInfo;
import com.lenovo.aura.mumd.sdk.connection.SocketClient;
import com.lenovo.aura.mumd.sdk.connection.UDPHelper;
import com.lenovo.aura.mumd.sdk.http.FileCopyInfo;
import com.lenovo.aura.mumd.sdk.http.FileDownloader;
import com.lenovo.aura.mumd.sdk.http.HttpErrorCode;
import com.lenovo.aura.mumd.sdk.http.HTTPServer;
import com.lenovo.aura.mumd.sdk.http.IDownloadListener;
import com.lenovo.aura.mumd.sdk.http.IHTTPListener;
import com.lenovo.aura.mumd.sdk.media.IMediaFileListener;
import com.lenovo.aura.mumd.sdk.media.MediaFileInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaLibraryInfo;
import com.lenovo.aura.mumd.sdk.message.IMessageProcessor;
import com.lenovo.aura.mumd.sdk.message.MessageInfo;
import com.lenovo.aura.mumd.sdk.mumdmessage.DefaultMessageProcessor;
import com.lenovo.aura.mumd.sdk.mumdmessage.MessageType;
import com.lenovo.aura.mumd.sdk.positioning.DevicePositioner;
import com.lenovo.aura.mumd.sdk.positioning.ICameraView;
import com.lenovo.aura.mumd.sdk.positioning.IPositioningListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Registers itself as the listener of APFinder, SocketClient, DevicePositioner, HTTPServer,
 * FileDownloader, MediaFileManager and Config. Every callback from those components lands in this
 * object and is passed on to the IMDMIListener list.
 */
public class MDMIController implements IAPConnectionListener, ISocketListener, IDownloadListener,
        IMediaFileListener, IPositioningListener, UDPHelper.Listener, IConfigListener, IHTTPListener {

    /**
     * Error codes handed to onConnectCompleted: AP failures come from onAPConnectCompleted, TCP
     * failures from onConnectionCompleted, and registration failures from the server's Connect
     * reply in onReceived.
     */
    public static final int ERROR_SUCCESS = 0;

    public static final int ERROR_AP_NOT_FOUND = 1;

    public static final int ERROR_AP_CONNECTION = 2;

    public static final int ERROR_TCP_CONNECTION = 3;

    public static final int ERROR_REGISTER_TO_SERVER = 4;

    /**
     * What codes for mHandler; MSG_MEDIA_DIR_CHANGED carries mode in arg1, media type in arg2 and
     * the directory in obj.
     */
    private static final int MSG_SERVER_HEART_BEAT = 0;

    private static final int MSG_HEART_BEAT = 1;

    private static final int MSG_MEDIA_DIR_CHANGED = 2;

    /**
     * Delay, in milliseconds, between heartbeat messages sent to the server while MSG_HEART_BEAT
     * keeps rescheduling itself.
     */
    private static final int HEART_BEAT_INTERVAL = 3 * 1000;

    /**
     * Delay between checks of whether the server sent anything; with WARNING_NO_HEART_BEAT_TIMES
     * at 4, listeners are first warned after 4 × 3 s = 12 s of silence.
     */
    private static final int SERVER_HEART_BEAT_INTERVAL = 3 * 1000;

    private static final int WARNING_NO_HEART_BEAT_TIMES = 4;

    private static final int MAX_SERVER_HEART_BEAT_CHECK_TIMES = 10;

    private Context mContext;

    private IMessageProcessor mMessageProcessor;

    private APFinder mAPFinder;

    private SocketClient mSocketClient;

    private DevicePositioner mPositioner;

    private HTTPServer mHTTPServer;

    private FileDownloader mDownloader;

    private IMDMIMediaListener mMediaListener;

    private ArrayList<IMDMIListener> mListeners;

    /**
     * Mirrors what listeners were last told through onDeviceAgentVisibilityChanged;
     * setDeviceAgentVisibility only acts when the new value differs.
     */
    private boolean mIsDeviceAgentVisible;

    /**
     * Set by every received message other than Connect, and cleared by each server-heartbeat
     * check, so it means "something arrived since the last check".
     */
    private boolean mHasHeartBeat;

    /**
     * Set from the server's reply to register or reconnect; isConnected needs both this and a live
     * socket.
     */
    private boolean mIsRegisteredToServer;

    /**
     * Set when the server asks for metadata before MediaFileManager is ready; onMediaInfosCreated
     * then sends the infos and clears it.
     */
    private boolean mIsPendingSendMediaInfos;

    /**
     * Set only when the server answers unregister with "ok"; destroy then skips its one-second
     * pause before tearing down the access point.
     */
    private boolean mIsNormalDestroy;

    /**
     * Consecutive server-heartbeat checks that saw no message; reset to 0 as soon as one check
     * finds mHasHeartBeat set.
     */
    private int mServerHeartBeatCheckTimes;

    private boolean mIsHorizontal;

    /**
     * Kept even while disconnected so that a shake-start can be sent again after the server
     * accepts registration.
     */
    private boolean mIsShaking;

    /**
     * True after a shake start has reached the server and until resetShakeAction sends a reset.
     */
    private boolean mCanResetShakeAction;
    /**
     * One of the FACE_MERGE_* states; a failed connect always returns it to FACE_MERGE_NONE.
     */
    private int mFaceMergeState;
    private String mFaceMergePath;
    /**
     * Lazily created task identifiers, one for face merge and one for face scan, reused by
     * getTaskID until getNewTaskID replaces them.
     */
    private UUID mTaskIDForMerge = null;
    private UUID mTaskIDForScan = null;

    /**
     * Command types accepted by sendPhotoInfo, getTaskID and getNewTaskID; any other value makes
     * them send nothing or return null.
     */
    public static final int FACE_MERGE = 0;
    public static final int SCAN_FACE = 1;

    /**
     * Face-merge progress: onReceived moves NONE to ENTRYING and back to NONE; ENTRYED and READY
     * are set through setFaceMergeState by callers.
     */
    public static final int FACE_MERGE_NONE = 0;
    public static final int FACE_MERGE_ENTRYING = 1;
    public static final int FACE_MERGE_ENTRYED = 2;
    public static final int FACE_MERGE_READY = 3;

    /**
     * Builds and links every component in dependency order: the socket client receives the AP
     * finder, and the positioner receives the socket client.
     */
    public MDMIController(Context ctx, IMessageProcessor processor) {
        mListeners = new ArrayList<IMDMIListener>();
        mServerHeartBeatCheckTimes = 0;

        mContext = ctx;
        mMessageProcessor = processor;

        // Config must have its context and be loaded before the HTTP port is read for the server
        // below, and before any component consults it.
        Config.getInstance().setContext(ctx);
        Config.getInstance().load();
        Config.getInstance().setListener(this);

        mAPFinder = new APFinder(ctx);
        mAPFinder.setListener(this);

        mSocketClient = new SocketClient(ctx, processor, mAPFinder);
        mSocketClient.addListener(this);

        mPositioner = new DevicePositioner(ctx, mSocketClient);
        mPositioner.setListener(this);

        mHTTPServer = new HTTPServer(ctx);
        mHTTPServer.setPort(Config.getInstance().getHTTPPort());
        mHTTPServer.setListener(this);

        mDownloader = new FileDownloader();
        mDownloader.setListener(this);

        MediaFileManager.getInstance().setContext(ctx);
        MediaFileManager.getInstance().addListener(this);
        // The returned list is discarded; media file infos are requested once before directory
        // watching starts.
        MediaFileManager.getInstance().getMediaFileInfos();
        MediaFileManager.getInstance().startWatching();

        setFaceMergeState(FACE_MERGE_NONE);
        setFaceMergePath(null);
    }

    public void setSurfaceViewForPositioning(ICameraView view) {
        mPositioner.setCameraView(view);
    }

    public boolean startSearchAP() {
        return mAPFinder.startSearchAP();
    }

    public List<ScanResult> getScanResultList() {
        return mAPFinder.getScanResultList();
    }

    public void stopSearchAP() {
        mAPFinder.stopSearchAP();
    }

    public boolean connectAP(ScanResult ap) {
        return mAPFinder.startConnect(ap);
    }

    /**
     * Passes the scan result to APFinder.IsConditionRight and returns its verdict without
     * connecting.
     */
    public boolean checkAP(ScanResult ap) {
        return mAPFinder.IsConditionRight(ap);

    }

    /**
     * Clears the registration flag first, so isConnected is false and the visibility change below
     * does not try to message the server. It stops positioning, HTTP, socket and AP in that order,
     * and notifies listeners only after everything is torn down.
     */
    public void disconnect() {
        mIsRegisteredToServer = false;
        setDeviceAgentVisibility(false, false);
        stopPositioning();
        mHTTPServer.stop();
        mSocketClient.disconnect();
        mAPFinder.disconnect(false);
        setFaceMergeState(FACE_MERGE_NONE);
        for (IMDMIListener listener : mListeners) {
            listener.onDisconnected();
        }

    }

    /**
     * A live socket alone is not enough; the server must also have accepted this device's register
     * or reconnect command.
     */
    public boolean isConnected() {
        return mSocketClient.isConnected() && mIsRegisteredToServer;
    }

    public void startHTTPServer() {
        mHTTPServer.start();
    }

    public void stopHTTPServer() {
        mHTTPServer.stop();
    }

    public boolean isHTTPServerRunning() {
        return mHTTPServer.isRunning();
    }

    /**
     * Sends the media library to the server as a count message followed by the list. Nothing is
     * sent while unregistered.
     */
    public void sendMediaInfos() {
        if (!isConnected()) {
            return;
        }

        List<MediaFileInfo> mediaInfos = MediaFileManager.getInstance().getMediaFileInfos();
        if (mediaInfos != null && mediaInfos.size() > 0) {
            List<MediaFileInfo> sendInfos;
            // Until privacy is first set, every known file is shared; afterwards only files under
            // the public-zone directories of each media type are sent.
            if (Config.getInstance().isFirstSetPrivacy()) {
                sendInfos = mediaInfos;
            } else {
                sendInfos = new ArrayList<MediaFileInfo>();

                HashMap<Integer, HashSet<String>> publicZone = Config.getInstance()
                        .getPublicZone();
                // With no public zone configured, the method returns without sending anything, not
                // even a zero count.
                if (publicZone == null) {
                    return;
                }

                for (Integer type : publicZone.keySet()) {
                    HashSet<String> dirs = publicZone.get(type);
                    if (dirs != null) {
                        for (String dir : dirs) {
                            List<MediaFileInfo> dirInfos = MediaFileManager.getInstance()
                                    .getMediaFileInfosByDir(type, dir);
                            if (dirInfos != null && dirInfos.size() > 0) {
                                sendInfos.addAll(dirInfos);
                            }
                        }

                    }
                }
            }

            Logger.i(this,
                    "send metadata infos to server. the count is "
                            + (sendInfos != null ? sendInfos.size() : 0));
            // For example, three public files produce MediaLibraryInfo(3) sent at once, then the
            // three-item list sent asynchronously.
            if (sendInfos.size() > 0) {
                // send the count first, then all metadata infos asynchronously
                mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                        sendInfos.size()));
                mSocketClient.sendMsgAsync(MessageType.MediaLibrary,
                        new MediaLibraryInfo(sendInfos));
            } else if (MediaFileManager.getInstance().isMediaFileInfosReady()) {
                // send a 0 message to server
                mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                        sendInfos.size()));

                mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                        sendInfos));
            }
        }
        else {
            // No media infos at all: a ready scan is reported as count 0 plus the same (null or
            // empty) list; an unready scan sends nothing and waits for a server query.
            if (MediaFileManager.getInstance().isMediaFileInfosReady()) {
                Logger.i(this, "send 0 info to server");
                mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                        0));

                mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                        mediaInfos));
            } else {
                Logger.i(this, "no media infos are ready");
            }
        }
    }

    public void downloadFile(FileCopyInfo copy) {
        mDownloader.download(copy);
    }

    public void startPositioning() {
        mPositioner.startPositioning();
    }

    public void stopPositioning() {
        mPositioner.stopPositioning(DevicePositioner.INFO_NONE);
    }

    /**
     * Acts only when the orientation really changes. While registered, with gestures enabled and
     * the device agent hidden, turning horizontal starts positioning and leaving it cancels
     * positioning.
     */
    public void setHorizontal(boolean bHorizontal) {
        if (mIsHorizontal != bHorizontal) {
            mIsHorizontal = bHorizontal;
            Logger.i(this, "set horizontal " + mIsHorizontal);

            if (isConnected() && Config.getInstance().isGestureEnabled()
                    && !mIsDeviceAgentVisible) {
                if (mIsHorizontal) {
                    mPositioner.startPositioning();
                } else {
                    mPositioner.cancelPositioning(DevicePositioner.INFO_NONE);
                }
            }
        }
    }

    public int getPositioningState() {
        return mPositioner.getPositioningState();
    }

    /**
     * Clears the horizontal flag without cancelling positioning, and records the shake even when
     * disconnected. Returns true only if a shake-start reached the socket.
     */
    public boolean handleShakeOffStarted() {
        if (mIsHorizontal) {
            mIsHorizontal = false;
        }

        mIsShaking = true;

        if (isConnected()) {
            ShakeInfo shakeInfo = new ShakeInfo(ShakeInfo.CMD_SHAKE_START);
            mSocketClient.sendMsg(MessageType.Shake, shakeInfo);
            // Allows one resetShakeAction afterwards; canResetShakeAction reports this together
            // with connectivity.
            mCanResetShakeAction = true;

            return true;
        }

        return false;
    }

    /**
     * The shaking flag is cleared even if the stop cannot be sent, so a later registration will
     * not resend a shake start.
     */
    public boolean handleShakeOffStopped() {
        mIsShaking = false;
        if (isConnected()) {
            ShakeInfo shakeInfo = new ShakeInfo(ShakeInfo.CMD_SHAKE_STOP);
            mSocketClient.sendMsg(MessageType.Shake, shakeInfo);

            return true;
        }

        return false;
    }

    /**
     * Sends the rate as a CMD_SHAKE_DELTA value; returns false and sends nothing while
     * disconnected.
     */
    public boolean setShakeOffRate(int shakeOffRate) {
        if (isConnected()) {
            ShakeInfo shakeInfo = new ShakeInfo(ShakeInfo.CMD_SHAKE_DELTA, shakeOffRate);
            mSocketClient.sendMsg(MessageType.Shake, shakeInfo);

            return true;
        }

        return false;
    }

    /**
     * Sends a reset and clears the flag so that canResetShakeAction turns false until the next
     * shake start.
     */
    public boolean resetShakeAction() {
        if (isConnected()) {
            ShakeInfo shakeInfo = new ShakeInfo(ShakeInfo.CMD_SHAKE_RESET);
            mSocketClient.sendMsg(MessageType.Shake, shakeInfo);

            mCanResetShakeAction = false;
            return true;
        }

        return false;
    }

    public boolean canResetShakeAction() {
        return isConnected() && mCanResetShakeAction;
    }

    /**
     * Adds to the listener list rather than replacing it; adding the same listener twice has no
     * effect.
     */
    public void setListener(IMDMIListener listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(IMDMIListener listener) {
        if (mListeners.contains(listener))
            mListeners.remove(listener);
    }

    public void setMediaListener(IMDMIMediaListener listener) {
        mMediaListener = listener;
    }

    /**
     * unregister from the server and start to destroy MDMI
     */
    public void startDestroy() {
        // The unregister command is sent before the socket client begins its own shutdown; the
        // server's "ok" reply arrives later in onReceived.
        mSocketClient.sendMsg(MessageType.Connect,
                new ConnectionInfo(ConnectionInfo.CMD_UNREGISTER));
        mSocketClient.startDestroy();
    }

    /**
     * Clears registration and hides the agent, saves Config and removes its caches, then stops
     * media, HTTP and socket before the access point. If no unregister acknowledgement was
     * received, it waits one second before the AP teardown; an interrupt is only printed.
     */
    public void destroy() {
        mIsRegisteredToServer = false;
        setDeviceAgentVisibility(false, false);
        Config.getInstance().save();
        Config.getInstance().removeThumbnailCache();
        Config.getInstance().removePhotoCache();
        Config.getInstance().removeEmptyPublicFolder();
        MediaFileManager.getInstance().destroy();

        mHTTPServer.stop();

        mSocketClient.destroy();

        if (!mIsNormalDestroy) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mAPFinder.destroy();
    }

    /**
     * Every positioning state is forwarded; reaching STATE_POSITIONED also shows the device agent
     * and, if connected, tells the server.
     */
    @Override
    public void onStateChanged(int state, int errorCode) {
        for (IMDMIListener listener : mListeners) {
            listener.onPositioningStateChanged(state, errorCode);
        }

        if (state == DevicePositioner.STATE_POSITIONED) {
            setDeviceAgentVisibility(true, true);
        }
    }

    @Override
    public void onPositioningError(int errorCode) {
        for (IMDMIListener listener : mListeners) {
            listener.onPositioningError(errorCode);
        }
    }

    /**
     * Runs after a metadata query arrived too early; sendMediaInfos still returns silently if the
     * session ended in the meantime.
     */
    @Override
    public void onMediaInfosCreated(SparseArray<LongSparseArray<MediaFileInfo>> metadatas) {
        if (mIsPendingSendMediaInfos) {
            sendMediaInfos();
            mIsPendingSendMediaInfos = false;
        }
    }

    /**
     * Forwards file additions and removals that fall in a public directory. When disconnected
     * every file is skipped, so nothing is sent.
     */
    @Override
    public void onFileChanged(int mode, Collection<MediaFileInfo> mediaInfos) {
        if (mediaInfos == null || mediaInfos.size() == 0) {
            return;
        }

        Logger.i(this, "onFileChanged. action:" + mode + ", count:" + mediaInfos.size());
        ArrayList<MediaFileInfo> mediaInfosList = new ArrayList<MediaFileInfo>(
                mediaInfos.size());
        for (MediaFileInfo info : mediaInfos) {
            if (isConnected()
                    && Config.getInstance().isPublic(info.getMediaType(), info.getPath())) {
                mediaInfosList.add(info);
            }
        }

        if (mediaInfosList.size() > 0) {
            mSocketClient.sendMsg(MessageType.MediaLibrary, new MediaLibraryInfo(
                    mode, mediaInfosList));
        }
    }

    /**
     * Posted to mHandler so that the media listener is called on the Handler's thread rather than
     * the watcher's.
     */
    @Override
    public void onDirChanged(int mode, int mediaType, String dir) {
        mHandler.sendMessage(Message.obtain(mHandler, MSG_MEDIA_DIR_CHANGED, mode, mediaType, dir));
    }

    /**
     * Progress is sent only while connected; it is not buffered for a later session.
     */
    @Override
    public void onDownloadProgress(FileCopyInfo copy, int progress, int delta) {
        if (isConnected()) {
            mSocketClient.sendMsg(MessageType.FileCopy,
                    FileCopyInfo.copyWithProgress(copy, progress, delta));
        }
    }

    /**
     * While disconnected the result is dropped. A successful photo-merge download goes as a
     * "mergesucceed" FaceInfo with the file path to the most recently added listener only. The
     * server then gets either a completed command or the error code.
     */
    @Override
    public void onDownloadCompleted(FileCopyInfo copy, int errorCode, File file) {

        if (isConnected()) {
            if (copy.isPhotoMerge) {
                if (errorCode == HttpErrorCode.Success) {
                    FaceInfo faceInfo = new FaceInfo();
                    faceInfo.fileCopyInfo = copy;
                    faceInfo.setCommand("mergesucceed");
                    faceInfo.setPath(file.getAbsolutePath());
                    if (mListeners.size() > 0) {
                        IMDMIListener listener = mListeners.get(mListeners.size() - 1);
                        listener.onReceivedPhotoMergeMessage(faceInfo);
                    }
                }
            }
            if (errorCode == HttpErrorCode.Success) {
                mSocketClient.sendMsg(MessageType.FileCopy,
                        FileCopyInfo.copyWithCompletedCommand(copy));
            } else {
                mSocketClient.sendMsg(MessageType.FileCopy,
                        FileCopyInfo.copyWithErrorCode(copy, errorCode));
            }

        }
    }

    /**
     * A working TCP link is not yet a registered session. On success a register or reconnect
     * command is sent, and listeners hear of success only when the server replies in onReceived.
     * On failure they get ERROR_TCP_CONNECTION at once.
     */
    @Override
    public void onConnectionCompleted(boolean isSuccessful, boolean reconnect) {
        if (isSuccessful) {
            // The message processor learns both endpoint addresses before any further message is
            // packed.
            if (mMessageProcessor instanceof DefaultMessageProcessor) {
                ((DefaultMessageProcessor) mMessageProcessor).setServerAndClientIP(
                        mSocketClient.getServerIP(), mAPFinder.getClientIP());
            }
            String command = reconnect ? ConnectionInfo.CMD_RECONNECT
                    : ConnectionInfo.CMD_REGISTER;
            // The registration carries the MAC address, display name, client IP, HTTP port and the
            // two servlet URIs the server uses to pull files from this device.
            ConnectionInfo connectionInfo = new ConnectionInfo(command, mAPFinder.getMacAddress(),
                    this.getName(), mAPFinder.getClientIP(), Config.getInstance().getHTTPPort(),
                    Config.getInstance().getDownloadServletURI(), Config.getInstance()
                            .getStreamingServletURI());
            mSocketClient.sendMsg(MessageType.Connect, connectionInfo);
        }

        if (!isSuccessful)
            fireConnectCompletedEvent(isSuccessful, isSuccessful ? ERROR_SUCCESS : ERROR_TCP_CONNECTION);
    }

    @Override
    public void onReceived(MessageInfo info) {
        // Any message other than Connect counts as proof that the server is alive for the
        // heartbeat check.
        if (info.Type != MessageType.Connect) {
            mHasHeartBeat = true;
        }

        switch (info.Type) {
            case MessageType.Connect:
                ConnectionInfo connection = (ConnectionInfo) info.Content;

                if (connection.isUserChange()) {
                    for (IMDMIListener listener : mListeners) {
                        listener.onUserChange(connection.getUserCount());
                    }
                } else {
                    boolean isReconnect = connection.isReconnectCommand();
                    // A user-count change is handled apart; otherwise the registration flag
                    // follows the server's reply, so a negative reply also ends the session.
                    mIsRegisteredToServer = connection.isConnected();
                    if (connection.isRegisterCommand() || isReconnect) {
                        this.fireConnectCompletedEvent(mIsRegisteredToServer,
                                mIsRegisteredToServer ? ERROR_SUCCESS : ERROR_REGISTER_TO_SERVER);
                    }

                    if (mIsRegisteredToServer) {
                        // Removing any pending check before scheduling keeps only one
                        // server-heartbeat loop running after repeated registrations.
                        mHandler.removeMessages(MSG_SERVER_HEART_BEAT);
                        mHandler.sendEmptyMessageDelayed(MSG_SERVER_HEART_BEAT,
                                SERVER_HEART_BEAT_INTERVAL);

                        startHTTPServer();

                        // Forcing hidden first makes the next call a real change, so listeners are
                        // notified and, if it becomes visible, the server is told.
                        setDeviceAgentVisibility(false, false);
                        // if register to server success, start positioning and
                        // shaking action if necessary
                        if (connection.isMoonDialVisible() != null) {
                            setDeviceAgentVisibility(connection.isMoonDialVisible(), true);
                        } else {
                            setDeviceAgentVisibility(!Config.getInstance().isGestureEnabled(), true);
                        }

                        if (Config.getInstance().isGestureEnabled()) {
                            // Positioning restarts only on a fresh registration, not on a
                            // reconnect; a shake in progress is resent in both cases.
                            if (mIsHorizontal && !isReconnect) {
                                startPositioning();
                            }

                            if (mIsShaking) {
                                ShakeInfo shakeInfo = new ShakeInfo(ShakeInfo.CMD_SHAKE_START);
                                mSocketClient.sendMsg(MessageType.Shake, shakeInfo);
                            }
                        }
                    } else if (connection.isUnregisterCommand()) {
                        if ("ok".equalsIgnoreCase(connection.getResult())) {
                            mIsNormalDestroy = true;
                            for (IMDMIListener listener : mListeners) {
                                listener.onDestroyed();
                            }
                        } else {
                            disconnect();
                        }
                    } else if (connection.isFailedToReconnect()) {
                        disconnect();
                    }
                }
                break;
            // The server drives downloads: a download command starts one, a cancel command stops
            // it by its id.
            case MessageType.FileCopy:
                FileCopyInfo copy = (FileCopyInfo) info.Content;
                if (copy.isDownloadCommand()) {
                    downloadFile(copy);
                } else if (copy.isCancelCommand()) {
                    mDownloader.cancelDownload(copy.getId());
                }
                break;
            // Visibility from the server is applied without echoing it back.
            case MessageType.Setting:
                ConfigInfo configInfo = (ConfigInfo) info.Content;
                setDeviceAgentVisibility(configInfo.isDeviceAgentVisible(), false);
                break;
            case MessageType.MediaLibrary:
                MediaLibraryInfo libraryInfo = (MediaLibraryInfo) info.Content;
                // Answers a metadata query now if the media scan is ready; otherwise the request
                // is deferred until onMediaInfosCreated.
                if (libraryInfo.isQueryMetadata()) {
                    if (MediaFileManager.getInstance().isMediaFileInfosReady()) {
                        sendMediaInfos();
                    } else {
                        // can't send info to server now
                        mIsPendingSendMediaInfos = true;
                    }
                }

                break;
            case MessageType.Shake:
                ShakeInfo shake = (ShakeInfo) info.Content;
                if (shake.hasShakeCompleted()) {
                    for (IMDMIListener listener : mListeners) {
                        listener.onShakeCompleted();
                    }
                }
                break;
            case MessageType.ScanFace:

                for (IMDMIListener listener : mListeners) {
                    listener.onReceivedFaceScanMessage((FaceInfo) info.Content);
                }

                break;
            // BEGIN starts a merge only from NONE. END, a failed receive or a failed merge all
            // return to NONE. A successful merge downloads the result, which then comes back
            // through onDownloadCompleted. Listeners get every merge message whatever the state
            // change.
            case MessageType.PhotoMerge:
                FaceInfo mergeInfo = (FaceInfo) info.Content;

                Logger.i(this,
                        "onReceived photo merge event command is "
                                + mergeInfo.getCommand() + "state is "
                                + getFaceMergeState());
                if (mergeInfo.getCommandtype() == FaceInfo.FACE_MERGE_BEGIN
                        && getFaceMergeState() == FACE_MERGE_NONE) {
                    setFaceMergeState(FACE_MERGE_ENTRYING);

                }

                if (mergeInfo.getCommandtype() == FaceInfo.FACE_MERGE_END) {
                    setFaceMergeState(FACE_MERGE_NONE);
                }
                if (mergeInfo.getCommandtype() == FaceInfo.FACE_MERGE_DOWNLOAD_RESULT
                        && mergeInfo.getReceiveResult() == FaceInfo.RESULT_RECEIVE_FAILD) {
                    setFaceMergeState(FACE_MERGE_NONE);
                }
                if (mergeInfo.getCommandtype() == FaceInfo.FACE_MERGE_RESULT
                        && mergeInfo.getMergeResult() == FaceInfo.RESULT_FAILD) {
                    setFaceMergeState(FACE_MERGE_NONE);
                }
                if (mergeInfo.getCommandtype() == FaceInfo.FACE_MERGE_RESULT
                        && mergeInfo.getMergeResult() == FaceInfo.RESULT_SUCCESS) {
                    downloadFile(mergeInfo.fileCopyInfo);
                }
                for (IMDMIListener listener : mListeners) {
                    listener.onReceivedPhotoMergeMessage(mergeInfo);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Any socket error ends the whole session, including the HTTP server and the AP connection.
     */
    @Override
    public void onSocketError() {
        this.disconnect();
    }

    @Override
    public void onStartReconnect() {
        Logger.i(this, "onStartReconnect");
        for (IMDMIListener listener : mListeners) {
            listener.onStartReconnect();
        }
    }

    @Override
    public void onSocketClosed() {
    }

    /**
     * Only a Logon packet is acted on: its server address and port open the TCP connection.
     * Packets that fail to unpack or have other types are logged and ignored.
     */
    @Override
    public void onUDPReceived(String packet) {
        Logger.i(this, "onUDPReceived. packet: " + packet);
        MessageInfo info = mMessageProcessor.unpack(packet);
        if (info != null && info.Type == MessageType.Logon) {
            LogonInfo logonInfo = (LogonInfo) info.Content;
            mSocketClient.startConnect(logonInfo.getServerIP(), logonInfo.getServerPort());
        }
    }

    @Override
    public void onStartAPReconnect() {
        Logger.i(this, "onStartAPReconnect");
        for (IMDMIListener listener : mListeners) {
            listener.onStartReconnect();
        }
    }

    /**
     * An empty or null client IP means the AP connection failed. A reconnect restores the socket
     * only if it dropped; a first connection assumes the server sits on the gateway address.
     */
    @Override
    public void onAPConnectCompleted(String clientIP, boolean reconnect) {
        if (clientIP != null && clientIP.length() > 0) {
            if (reconnect) {
                if (!mSocketClient.isConnected()) {
                    mSocketClient.reconnect();
                } else {
                    Logger.i(this, "onAPConnectCompleted. socket has connected. won't reconnect");
                }
            } else {
                int indexDot = clientIP.lastIndexOf(".");
                if (indexDot != -1) {
                    String serverIP = clientIP.substring(0, indexDot) + ".1";
                    mSocketClient.startConnect(serverIP, Config.getInstance().getTCPPort());
                }
            }
        } else {
            // The socket is closed before listeners are told, so a retry starts from a clean
            // state.
            mSocketClient.disconnect();
            fireConnectCompletedEvent(false, ERROR_AP_CONNECTION);
        }
    }

    @Override
    public void onAPSearchCompleted(List<ScanResult> result) {
        for (IMDMIListener listener : mListeners) {
            listener.onAPSearchCompleted(result);
        }
    }

    /**
     * Builds one CMD_MEDIA_UPDATE message holding the files of newly public directories as added
     * and of removed directories as removed. The log line reads the photo, music and video entries
     * of both arrays before the connection check.
     */
    @Override
    public void onPrivacyZoneChanged(SparseArray<HashSet<String>> dirToAdd,
            SparseArray<Collection<String>> dirToRemove) {
        Logger.i(this, "onPrivacyZoneChanged. " + dirToAdd.get(MediaFileManager.MEDIA_TYPE_PHOTO).size()
                + " photos, " + dirToAdd.get(MediaFileManager.MEDIA_TYPE_MUSIC).size() + " songs, "
                + dirToAdd.get(MediaFileManager.MEDIA_TYPE_VIDEO).size() + " videos added and "
                + dirToRemove.get(MediaFileManager.MEDIA_TYPE_PHOTO).size() + " photos, "
                + dirToRemove.get(MediaFileManager.MEDIA_TYPE_MUSIC).size() + " songs, "
                + dirToRemove.get(MediaFileManager.MEDIA_TYPE_VIDEO).size() + " videos removed");
        if (!isConnected()) {
            return;
        }

        List<MediaFileInfo> infoList;
        MediaLibraryInfo info = new MediaLibraryInfo(MediaLibraryInfo.CMD_MEDIA_UPDATE);
        for (int i = 0; i < dirToAdd.size(); i++) {
            int mediaType = dirToAdd.keyAt(i);
            HashSet<String> dirs = dirToAdd.get(mediaType);
            for (String dir : dirs) {
                infoList = MediaFileManager.getInstance().getMediaFileInfosByDir(mediaType, dir);
                info.addNewFileInfos(infoList);
            }
        }

        for (int i = 0; i < dirToRemove.size(); i++) {
            int mediaType = dirToRemove.keyAt(i);
            Collection<String> dirs = dirToRemove.get(mediaType);
            for (String dir : dirs) {
                infoList = MediaFileManager.getInstance().getMediaFileInfosByDir(mediaType, dir);
                info.addRemovedFileInfos(infoList);
            }
        }

        // Sent asynchronously, since a directory may hold many file infos.
        mSocketClient.sendMsgAsync(MessageType.MediaLibrary, info);
    }

    /**
     * Disabling gestures while registered brings the agent back and tells the server; enabling
     * them changes nothing here.
     */
    @Override
    public void onIsGestureEnabledChanged(boolean value) {
        if (isConnected() && !value && !mIsDeviceAgentVisible) {
            // set visibilty to visible
            setDeviceAgentVisibility(true, true);
        }
    }

    /**
     * An HTTP server that fails to start ends the whole session, because the server cannot pull
     * files without it.
     */
    @Override
    public void onHTTPServerStartError() {
        this.disconnect();
    }

    public boolean isDeviceAgentVisible() {
        return mIsDeviceAgentVisible;
    }

    /**
     * Does nothing unless the value changes. Listeners always hear of a change, but the server is
     * told only when the agent becomes visible, bNotifyServer is set and the session is
     * registered.
     */
    public void setDeviceAgentVisibility(boolean bVisible, boolean bNotifyServer) {
        if (mIsDeviceAgentVisible != bVisible) {
            mIsDeviceAgentVisible = bVisible;

            for (IMDMIListener listener : mListeners) {
                listener.onDeviceAgentVisibilityChanged(bVisible);
            }

            if (bNotifyServer && bVisible && isConnected()) {
                mSocketClient.sendMsg(MessageType.Setting,
                        ConfigInfo.createWithIsDeviceAgentVisible(bVisible));
            }
        }
    }

    /**
     * sent a local stored path photo to server when reconnet and state is
     * FACE_MERGE_READY
     */
    public void sendFaceMergePhotoInfo(String taskID) {
        sendPhotoInfo(FACE_MERGE, taskID, mFaceMergePath);
    }

    /**
     * Sends a FaceInfo marked "available" carrying the task id and path. The file size is added
     * only when the path names an existing regular file. The command type chooses a PhotoMerge or
     * ScanFace message.
     */
    public void sendPhotoInfo(int commandtype, String taskID, String path) {
        // 1.pack a FaceInfo
        // 2.send to server
        FaceInfo faceInfo = new FaceInfo();

        faceInfo.setTaskID(taskID);
        faceInfo.setPath(path);
        faceInfo.setCommand("available");

        File file = new File(path);
        Logger.i(this, "face optator : type=" + commandtype + " ,taskID=" + taskID + ",path="
                + path);
        if (file.exists() && file.isFile()) {
            long filesize = file.length();
            faceInfo.setFileSize(filesize);
            Logger.i(this, " size=" + filesize);
        }
        switch (commandtype) {
            case FACE_MERGE:

                mSocketClient.sendMsg(MessageType.PhotoMerge, faceInfo);
                break;
            case SCAN_FACE:

                mSocketClient.sendMsg(MessageType.ScanFace, faceInfo);
                break;
        }
    }

    /**
     * Sends a bare PhotoMerge command with no path or size; it does not change mFaceMergeState.
     */
    public void sendFaceMergeCommand(String taskID, String command) {
        // 1.pack a FaceInfo
        // 2.send to server
        FaceInfo faceInfo = new FaceInfo();
        faceInfo.setTaskID(taskID);
        faceInfo.setCommand(command);
        Logger.i(this, "sent face merge command : command=" + command + " ,taskID=" + taskID);
        mSocketClient.sendMsg(MessageType.PhotoMerge, faceInfo);
    }

    public int getFaceMergeState() {
        return mFaceMergeState;
    }

    /**
     * Replaces the state without checking the transition; the only checks are in onReceived.
     */
    public void setFaceMergeState(int faceMergeState) {
        mFaceMergeState = faceMergeState;
        Logger.i(this, " set FaceMergeState to " + mFaceMergeState);
    }

    public void setFaceMergePath(String faceMergePath) {
        this.mFaceMergePath = faceMergePath;
    }

    public String getFaceMergePath() {
        return mFaceMergePath;
    }

    /**
     * A name stored in Config wins; otherwise the device model from Build is sent in the
     * registration.
     */
    private String getName() {
        String name = Config.getInstance().getName();
        if (name == null)
            name = Build.MODEL;
        return name;
    }

    /**
     * Created while the controller is constructed, so its messages run on the looper of the
     * constructing thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each check reschedules itself while connected and stops once the session ends.
                // For example, silence for four checks in a row (12 s) warns listeners with count
                // 4, and each later silent check warns again with 5, 6 and so on.
                case MSG_SERVER_HEART_BEAT:
                    if (isConnected()) {
                        if (mHasHeartBeat) {
                            mHandler.sendEmptyMessageDelayed(MSG_SERVER_HEART_BEAT,
                                    SERVER_HEART_BEAT_INTERVAL);
                            mHasHeartBeat = false;
                            mServerHeartBeatCheckTimes = 0;
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_SERVER_HEART_BEAT,
                                    SERVER_HEART_BEAT_INTERVAL);
                            mServerHeartBeatCheckTimes++;
                            Logger.i(this, "no heart beat. wait " + SERVER_HEART_BEAT_INTERVAL
                                    / 1000 + " sec " + mServerHeartBeatCheckTimes + " times");

                            if (mServerHeartBeatCheckTimes >= WARNING_NO_HEART_BEAT_TIMES) {
                                for (IMDMIListener listener : mListeners) {
                                    listener.onNoHeartBeatWarning(mServerHeartBeatCheckTimes);
                                }
                            }
                        }
                    }
                    break;
                // While connected this resends a heartbeat every HEART_BEAT_INTERVAL, and the loop
                // stops after the first tick that finds the session down.
                case MSG_HEART_BEAT:
                    if (isConnected()) {
                        Logger.i(this, "send heart beat message to server");
                        // send heart beat
                        mSocketClient.sendMsg(MessageType.HeartBeat, null);

                        mHandler.sendEmptyMessageDelayed(MSG_HEART_BEAT, HEART_BEAT_INTERVAL);
                    }
                    break;
                // The directory is passed on as text together with mode and media type; the call
                // is skipped if no media listener is set.
                case MSG_MEDIA_DIR_CHANGED:
                    if (mMediaListener != null) {
                        mMediaListener.onMediaDirChanged(msg.arg1, msg.arg2, msg.obj.toString());
                    }
                    break;
            }
        }
    };

    /**
     * Runs for every connect result. On success a READY face merge is resumed by resending the
     * stored photo under the current merge task id. Any failure, whether AP, TCP or registration,
     * drops the merge back to NONE before listeners are told.
     */
    private void fireConnectCompletedEvent(boolean bSuccess, int errorCode) {

        if (bSuccess) { // reconnect and photo merge waite

            Logger.i(this, " ReConnect and FaceMergeState is " + getFaceMergeState());
            if (getFaceMergeState() == FACE_MERGE_READY) {

                sendFaceMergePhotoInfo(getTaskID(FACE_MERGE));
            }
        } else {

            Logger.i(this, " ReConnect fail and set FaceMergeState to NONE ");
            setFaceMergeState(FACE_MERGE_NONE);

        }

        for (IMDMIListener listener : mListeners) {

            listener.onConnectCompleted(bSuccess, errorCode);
        }
    }

    /**
     * Returns the current task id for the type, creating a random UUID on first use, so repeated
     * calls give the same id until getNewTaskID is called.
     */
    public String getTaskID(int commandType) {
        String taskID = null;
        if (commandType == FACE_MERGE) {
            if (mTaskIDForMerge == null) {
                mTaskIDForMerge = UUID.randomUUID();
            }
            taskID = mTaskIDForMerge.toString();
        } else if (commandType == SCAN_FACE) {
            if (mTaskIDForScan == null) {
                mTaskIDForScan = UUID.randomUUID();
            }
            taskID = mTaskIDForScan.toString();
        }
        return taskID;

    }

    /**
     * Always replaces the stored UUID for the type, so later getTaskID calls and reconnect resends
     * use this new id.
     */
    public String getNewTaskID(int commandType) {
        String taskID = null;
        if (commandType == FACE_MERGE) {

            mTaskIDForMerge = UUID.randomUUID();

            taskID = mTaskIDForMerge.toString();
        } else if (commandType == SCAN_FACE) {

            mTaskIDForScan = UUID.randomUUID();

            taskID = mTaskIDForScan.toString();
        }
        return taskID;

    }

}
