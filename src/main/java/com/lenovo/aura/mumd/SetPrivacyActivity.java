/*
 * Lets the user choose which photo, video and music directories are public, with one tab and grid
 * per media type. init builds the tabs and the per-type directory and public-zone lists. A
 * background thread fills those lists from MediaFileManager, polling until its data is ready, and
 * posts messages so the Handler refreshes the adapters and the shared select-all checkbox on the
 * UI thread. Taps, the select-all control and directory create/delete callbacks edit the same
 * lists, and directories the user unticks are recorded so later scan passes leave them out. The OK
 * button, the begin button or the back key save the public zone to Config.
 */
package com.lenovo.aura.mumd;

import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.IMDMIMediaListener;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.media.MediaDirInfo;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 隐私设置
 */
public class SetPrivacyActivity extends BaseActivity implements View.OnClickListener, IMDMIMediaListener {
    /**
     * What codes for the Handler below, posted by ScanningFileThread: start shows the scanning
     * dialog, scanning refreshes the grids, and end dismisses the dialog and brings the lists into
     * line with MediaFileManager.
     */
    private static final int MSG_START_SCAN = 1;
    private static final int MSG_END_SCAN = 2;
    private static final int MSG_SCANING = 3;
    public static final String ACTION_REFRESHPRIVACY = "com.lenovo.aura.mdmi.SetPrivacyActivity.refreshPrivacy";
    public static final String ACTION_IS_FIRST_SET_PRIVACY = "com.lenovo.aura.mdmi.SetPrivacyActivity.isFirstSetPrivacy";

    private TabHost mTabHost;
    private View mSelectAllView;
    private View mSetprivacyTutorial;
    private ImageView mOkView;
    private View mBeginToUserContainerView;
    private CheckImageView mSelectAllCheckedView;
    /**
     * Select-all state for each media type. init sets it to true, and it is recomputed as
     * public-zone size >= directory count. For example, 3 public directories out of 5 gives false.
     */
    private SparseBooleanArray mIsSelectAll = new SparseBooleanArray();
    private Toast mPreToast;
    private boolean mIsScanning;
    private ScanningFileThread mScanFileThread;
    /**
     * Per-type directory lists shown in the grids. The adapters and click listeners hold these
     * same list objects, so they must be changed in place with clear or addAll and never replaced.
     */
    private SparseArray<List<String>> mDirInfos = new SparseArray<List<String>>();
    /**
     * Per-type lists of public directories. Like mDirInfos, these list objects are shared with the
     * adapters and listeners. The map is set to null in onDestroy, which the Handler and save
     * check for.
     */
    private Map<Integer, List<String>> mPublicZone;
    //空值是否为第一次设置隐私
    private boolean mIsFirstSetPrivacy;
    private SparseArray<SetPrivacyAdapter> mAdapters = new SparseArray<SetPrivacyAdapter>();
    /**
     * Directories the user has unticked for each type. Scan passes subtract them after re-adding
     * everything they find, so a rescan cannot re-tick them. Both select-all and deselect-all
     * reset this list.
     */
    private Hashtable<Integer, CopyOnWriteArrayList<String>> mRemovedPublicZone;
    // 0: 图片, 2: 视频, 1: 音乐
    private int[] mTypes = {0, 2, 1};
    /**
     * Maps each media type to its GridView id, which is also the content id of that type's tab.
     */
    private SparseIntArray mTypeResMap = new SparseIntArray(mTypes.length);

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // After onDestroy this map is null, so scan messages that arrive late are dropped
            // here.
            if (mPublicZone == null) {
                return;
            }
            if (msg.what == MSG_START_SCAN) {
                Logger.i(this, "MSG_START_SCAN");
                showNotifyDialog(false, false, false, false, null, null, null,
                        SetPrivacyActivity.this.getText(R.string.scanning).toString());
            } else if (msg.what == MSG_SCANING) {
                for (int type : mTypes) {
                    mAdapters.get(type).notifyDataSetChanged();
                    mAdapters.get(type).updateAmountOfChecked();
                    // Select-all is on once every found directory is public. On first setup, where
                    // everything is added, this usually stays true.
                    mIsSelectAll.put(type, mPublicZone.get(type).size() >=  mDirInfos.get(type).size());
                    if (type == getTypeFromTabTag(mTabHost.getCurrentTabTag())) {
                        mSelectAllCheckedView.setIsChecked(mIsSelectAll.get(type));
                    }
                }
            } else if (msg.what == MSG_END_SCAN) {
                Logger.i(this, "MSG_END_SCAN start");
                if(mAlertDialog.isShowing()){
                    mAlertDialog.dismiss();
                }
                for (int type : mTypes) {
                    Collection<String> mediaDirs = MediaFileManager.getInstance().getMediaDirs(type);
                    // On first setup the public zone is rebuilt from the final directory set,
                    // minus what the user unticked. For example, 5 directories with 1 unticked
                    // leaves 4 public. Later runs keep the saved public zone.
                    if (mIsFirstSetPrivacy && mPublicZone.get(type).size()  != mediaDirs.size()) {
                        mPublicZone.get(type).clear();
                        mPublicZone.get(type).addAll(mediaDirs);
                        mPublicZone.get(type).removeAll(mRemovedPublicZone.get(type));
                    }
                    // A size mismatch is the only trigger for replacing the list, and the
                    // replacement happens in place so the adapter's reference stays valid.
                    if (mDirInfos.get(type).size()  != mediaDirs.size()) {
                        mDirInfos.get(type).clear();
                        mDirInfos.get(type).addAll(mediaDirs);
                    }
                    mIsSelectAll.put(type, mPublicZone.get(type).size()  >= mDirInfos.get(type).size());
                    mAdapters.get(type).updateAmountOfChecked();
                    mAdapters.get(type).notifyDataSetChanged();
                }
                // The shared checkbox shows the visible tab's type.
                int currentType = getTypeFromTabTag(mTabHost.getCurrentTabTag());
                if (currentType != MediaFileManager.MEDIA_TYPE_OTHER) {
                    mSelectAllCheckedView.setIsChecked(mIsSelectAll.get(currentType) ? true : false);
                }
                Logger.i(this, "MSG_END_SCAN end");
            }

            super.handleMessage(msg);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the base onCreate runs. setListener uses views that init looks
        // up, so it has to run after them.
        setContentView(R.layout.activity_setprivacy);
        super.onCreate(savedInstanceState);
        setListener();
        // Only one scan thread is started. mIsScanning is set before start so the thread's polling
        // loop sees it as true.
        if (mScanFileThread == null || !mScanFileThread.isAlive()) {
            mScanFileThread = new ScanningFileThread();
            mIsScanning = true;
            mScanFileThread.start();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending scan messages are removed, and clearing mIsScanning ends the polling loop on its
        // next check.
        mHandler.removeMessages(MSG_START_SCAN);
        mHandler.removeMessages(MSG_SCANING);
        mHandler.removeMessages(MSG_END_SCAN);
        mIsScanning = false;
        mScanFileThread = null;
        mIsSelectAll.clear();
        mDirInfos.clear();
        mAdapters.clear();
        mPublicZone.clear();
        // Nulling the maps makes later Handler messages and save calls do nothing.
        mPublicZone = null;
        mRemovedPublicZone.clear();
        mRemovedPublicZone = null;
    }

    @Override
    protected void init() {
        super.init();
        // Whether this is first setup decides the layout. First setup shows the tutorial and the
        // begin button, and hides OK.
        mIsFirstSetPrivacy = Config.getInstance().isFirstSetPrivacy();
        mTypeResMap.put(MediaFileManager.MEDIA_TYPE_PHOTO, R.id.picture);
        mTypeResMap.put(MediaFileManager.MEDIA_TYPE_VIDEO, R.id.video);
        mTypeResMap.put(MediaFileManager.MEDIA_TYPE_MUSIC, R.id.music);
        mTabHost = (TabHost) findViewById(R.id.tabhost);
        mSelectAllView = findViewById(R.id.setprivacy_all);
        mSelectAllCheckedView = (CheckImageView) findViewById(R.id.setprivacy_allcheck);
        mOkView = (ImageView) findViewById(R.id.setprivacy_ok);
        mSetprivacyTutorial = findViewById(R.id.setprivacy_tutorial);
        mBeginToUserContainerView = findViewById(R.id.setprivacy_begintousecontainer);

        mOkView.setVisibility(mIsFirstSetPrivacy ? View.GONE : View.VISIBLE);
        mSetprivacyTutorial.setVisibility(mIsFirstSetPrivacy ? View.VISIBLE : View.GONE);
        mBeginToUserContainerView.setVisibility(mIsFirstSetPrivacy ? View.VISIBLE : View.GONE);
        mTabHost.setup();
        for (int type : mTypes) {
            // Each tab's tag is its localized title from type2String, which getTypeFromTabTag maps
            // back to a type.
            View mTabview = View.inflate(this, R.layout.view_setprivacy_tab, null);
            TextView mTabTitle = (TextView) mTabview.findViewById(R.id.tab_title);
            String tag = type2String(type);
            mTabTitle.setText(tag);
            mTabHost.addTab(mTabHost.newTabSpec(tag).setIndicator(mTabview)
                    .setContent(mTypeResMap.get(type)));
            // Every type starts as selected-all until scan results arrive.
            mIsSelectAll.put(type, true);
        }
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                int type = getTypeFromTabTag(tabId);
                if (type != MediaFileManager.MEDIA_TYPE_OTHER) {
                    mSelectAllCheckedView.setIsChecked(mIsSelectAll.get(type));
                }
            }
        });
        // CopyOnWriteArrayList lets the scan thread add dirs while the UI thread iterates the same
        // lists through the adapter.
        mPublicZone = new Hashtable<Integer, List<String>>();
        for (int type : mTypes) {
            List<String> item = new CopyOnWriteArrayList<String>();
            mDirInfos.put(type, item);
            mPublicZone.put(type, new CopyOnWriteArrayList<String>());
            // On first setup the public zone starts empty and the scan fills it. Otherwise it is
            // loaded from the saved Config.
            if (!mIsFirstSetPrivacy) {
                mPublicZone.get(type).addAll(Config.getInstance().getPublicZone(type));
            }
        }
        setAdapter();
        mRemovedPublicZone = new Hashtable<Integer, CopyOnWriteArrayList<String>>();
        for (int type : mTypes) {
            mRemovedPublicZone.put(type, new CopyOnWriteArrayList<String>());
        }
    }

    private void setListener() {
        mSelectAllView.setOnClickListener(this);
        mOkView.setOnClickListener(this);
        mBeginToUserContainerView.setOnClickListener(this);
        // Registers for directory create and delete callbacks only when the whole service chain is
        // available. Otherwise onMediaDirChanged is never called.
        if (mApp != null && mApp.getService() != null && mApp.getService().getController() != null) {
            mApp.getService().getController().setMediaListener(this);
        }
    }

    private void setAdapter() {
        for (int type : mTypes) {
            // Each adapter and listener gets the same list objects that are stored in mDirInfos
            // and mPublicZone.
            SetPrivacyAdapter adapter = new SetPrivacyAdapter(this, type, mDirInfos.get(type),
                    mPublicZone.get(type));
            mAdapters.put(type, adapter);
            GridView gridView = (GridView) findViewById(mTypeResMap.get(type));
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new OnItemClickListenerImp(mDirInfos.get(type),
                    mPublicZone.get(type), adapter));
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // OK and begin both save and close. Begin is only visible during first setup.
            case R.id.setprivacy_ok:
                save();
                finish();
                break;
            case R.id.setprivacy_all:
                changeSelectAllStatus();
                break;
            case R.id.setprivacy_begintousecontainer:
                save();
                finish();
                break;
            default:
                break;
        }
    }

    private void save() {
        // The first-setup flag is cleared and broadcast only once, on the first save. The public
        // zone map is then persisted as a whole.
        if (mIsFirstSetPrivacy) {
            Config.getInstance().setIsFirstSetPrivacy(false, true);
            Intent intent = new Intent(ACTION_IS_FIRST_SET_PRIVACY);
            sendBroadcast(intent);
        }
        if (mPublicZone != null) {
            Config.getInstance().setPublicZone(mPublicZone);
        }
    }

    /**
     * 批量设置公有空间
     */
    private void changeSelectAllStatus() {
        int type = getTypeFromTabTag(mTabHost.getCurrentTabTag());
        // Does nothing for an unknown tab, or after onDestroy has nulled the public zone.
        if (type == -1 || mPublicZone == null || mDirInfos.size() <= 0) {
            return;
        }
        // Selecting all merges every listed directory into the public zone without duplicates, and
        // forgets earlier unticks.
        if (!mIsSelectAll.get(type)) {
            mIsSelectAll.put(type, true);
            mSelectAllCheckedView.setIsChecked(true);
            FilterRepeatPublicZoneItems(type, mDirInfos.get(type));
            mRemovedPublicZone.get(type).clear();

        } else {

            mIsSelectAll.put(type, false);
            mSelectAllCheckedView.setIsChecked(false);
            mRemovedPublicZone.get(type).clear();
            // Deselecting all records the current public directories as removed before clearing
            // them, so a scan still running will not add them back.
            mRemovedPublicZone.get(type).addAll(mPublicZone.get(type));
            mPublicZone.get(type).removeAll(mDirInfos.get(type));
        }
        mAdapters.get(type).updateAmountOfChecked();
        mAdapters.get(type).notifyDataSetChanged();
    }


    /**
     * 将插入的Items或全选的Items合并到mPublicZone中
     *
     * @param metadateType 媒体类型
     */
    private void FilterRepeatPublicZoneItems(int metadateType, List<String> insertItems) {
        // Appends each item not already present and keeps the existing order. An empty input
        // leaves the list unchanged.
        if (insertItems.size() == 0) {
            return;
        }
        int index;
        List<String> currentpublicItems = mPublicZone.get(metadateType);
        for (int i = 0; i < insertItems.size(); i++) {
            index = currentpublicItems.indexOf(insertItems.get(i));
            if (index == -1) {
                currentpublicItems.add(insertItems.get(i));
            }
        }
    }

    /**
     * Toggles one directory between public and private when its grid cell is tapped, and keeps the
     * adapter's checked count and the select-all state in step.
     */
    private class OnItemClickListenerImp implements
            android.widget.AdapterView.OnItemClickListener {
        private SetPrivacyAdapter adapter;
        private List<String> dirs;
        private List<String> publicZone;

        private OnItemClickListenerImp(List<String> dirs,
                                       List<String> publicZone, SetPrivacyAdapter adapter) {
            this.dirs = dirs;
            this.publicZone = publicZone;
            this.adapter = adapter;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            String currentDir = dirs.get(position);
            // Cancels the previous toast so rapid taps show only the latest directory path.
            if (SetPrivacyActivity.this.mPreToast != null) {
                SetPrivacyActivity.this.mPreToast.cancel();
            }
            Toast currentToast = Toast.makeText(getApplicationContext(), currentDir, Toast.LENGTH_SHORT);
            currentToast.show();
            mPreToast = currentToast;

            CheckImageView checkImageView = (CheckImageView) view
                    .findViewById(R.id.setprivace_checked);
            int amountOfChecked = adapter.getAmountOfChecked();
            if (publicZone.contains(currentDir)) {
                publicZone.remove(currentDir);
                amountOfChecked--;
                checkImageView.setIsChecked(false);
                // The listener holds no type, so the type is found by matching its adapter by
                // identity against mAdapters.
                for (int type : mTypes) {
                    if (mAdapters.get(type) == adapter) {
                        mRemovedPublicZone.get(type).add(currentDir);
                    }
                }

            } else {
                publicZone.add(currentDir);
                amountOfChecked++;
                checkImageView.setIsChecked(true);
                for (int type : mTypes) {
                    if (mAdapters.get(type) == adapter) {
                        mRemovedPublicZone.get(type).remove(currentDir);
                    }
                }
            }
            adapter.setAmountOfChecked(amountOfChecked);
            // The counter is compared against the directory count. Equal turns select-all on,
            // fewer turns it off, and a larger count leaves the flag unchanged.
            if (amountOfChecked == dirs.size()) {
                onAllSelected(true);
            } else if (amountOfChecked < dirs.size()) {
                onAllSelected(false);
            }

        }
    }

    /**
     * Runs off the UI thread and reports progress only through mHandler messages.
     */
    private class ScanningFileThread extends Thread {
        @Override
        public void run() {
            try {
                mHandler.sendEmptyMessage(MSG_START_SCAN);
                scanningFile();
            } catch (Exception e) {
                // Any failure is logged. In that case no end message is sent, so the scanning
                // dialog stays up.
                Logger.e(this,"failed to scan files", e);
            }
        }

        public void scanningFile() {
            // If MediaFileManager is already ready, the finished directory sets go straight to the
            // adapters, and the end message does the final sync.
            if (MediaFileManager.getInstance().isMediaFileInfosReady()) {
                for (int type : mTypes) {
                    mAdapters.get(type).setDir(MediaFileManager.getInstance().getMediaDirs(type));
                    if (mIsFirstSetPrivacy) {
                        mAdapters.get(type).setPublicZone(MediaFileManager.getInstance().getMediaDirs(type));
                    }
                }
                mHandler.sendEmptyMessage(MSG_END_SCAN);
                return;
            }
            // Scratch buffer reused for each type and cleared after each use.
            List<String> dirInfos = new ArrayList<String>();
            // Polls every 500 ms until MediaFileManager is ready or onDestroy clears mIsScanning.
            // Each pass merges newly found directories without duplicates.
            while (!MediaFileManager.getInstance().isMediaFileInfosReady() && mIsScanning) {
                SparseArray<Hashtable<String, MediaDirInfo>> newDirInfos = MediaFileManager.getInstance().getMediaDirInfos();
                for (int type : mTypes) {
                    dirInfos.addAll(newDirInfos.get(type).keySet());
                    for(String dir : dirInfos){
                        if(!mDirInfos.get(type).contains(dir)){
                            mDirInfos.get(type).add(dir);
                        }
                        if(mIsFirstSetPrivacy && !mPublicZone.get(type).contains(dir)){
                            mPublicZone.get(type).add(dir);
                        }
                    }
                    dirInfos.clear();
                    // Reapplies the user's unticks after this pass has re-added directories.
                    mPublicZone.get(type).removeAll(mRemovedPublicZone.get(type));
                }
                mHandler.sendEmptyMessage(MSG_SCANING);
                SystemClock.sleep(500);
            }
            mHandler.sendEmptyMessage(MSG_END_SCAN);
        }
    }

    /**
     * Returns MEDIA_TYPE_OTHER for an unknown tag. Callers must check for it before using the value as a type
     * key.
     */
    private int getTypeFromTabTag(String tabTag) {
        // Compares against the localized titles, because those are the tab tags.
        if (getString(R.string.image).equals(tabTag)) {
            return MediaFileManager.MEDIA_TYPE_PHOTO;
        } else if (getString(R.string.video).equals(tabTag)) {
            return MediaFileManager.MEDIA_TYPE_VIDEO;
        } else if (getString(R.string.music).equals(tabTag)) {
            return MediaFileManager.MEDIA_TYPE_MUSIC;
        } else {
            return MediaFileManager.MEDIA_TYPE_OTHER;
        }
    }

    private String type2String(int type) {
        if (type == MediaFileManager.MEDIA_TYPE_PHOTO) {
            return getString(R.string.image);
        } else if (type == MediaFileManager.MEDIA_TYPE_VIDEO) {
            return getString(R.string.video);
        } else if (type == MediaFileManager.MEDIA_TYPE_MUSIC) {
            return getString(R.string.music);
        } else {
            // Unknown types get an empty title.
            return "";
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mAppMenuView.isShown()) {
                    mAppMenuView.setVisibility(View.GONE);
                    return true;
                } else {
                    // After saving, the code falls through to the default case, so the back key
                    // still goes to the superclass handler.
                    save();
                }
            default:
                return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Updates the select-all flag and checkbox for the visible tab only.
     */
    public void onAllSelected(Boolean isAllSelected) {
        int type = getTypeFromTabTag(mTabHost.getCurrentTabTag());
        if (type != MediaFileManager.MEDIA_TYPE_OTHER) {
            mIsSelectAll.put(type, isAllSelected);
            mSelectAllCheckedView.setIsChecked(isAllSelected);
        }
    }

    @Override
    public void onMediaDirChanged(int action, int type, String path) {
        // Changes are ignored until MediaFileManager is ready. Until then the scan thread picks up
        // new directories.
        if (MediaFileManager.getInstance().isMediaFileInfosReady()) {
            if (mPublicZone == null || mDirInfos.size() <= 0) {
                return;
            }
            if (action == FileObserver.DELETE) {
                //有文件删除
                if (!MediaFileManager.getInstance().getMediaDirInfos().get(type).containsKey(path)) {
                    mDirInfos.get(type).remove(path);
                    mPublicZone.get(type).remove(path);
                }
                mAdapters.get(type).updateAmountOfChecked();
                mAdapters.get(type).notifyDataSetChanged();
            } else if (action == FileObserver.CREATE) {
                //有文件增加
                if (!mDirInfos.get(type).contains(path)) {
                    // New directories are added as public straight away.
                    mDirInfos.get(type).add(path);
                    mPublicZone.get(type).add(path);
                }
                mAdapters.get(type).updateAmountOfChecked();
                mAdapters.get(type).notifyDataSetChanged();
            }
            // Recomputes select-all for the changed type and shows it on the checkbox.
            mIsSelectAll.put(type, mPublicZone.get(type).size() >= mDirInfos.get(type).size());
            mSelectAllCheckedView.setIsChecked(mIsSelectAll.get(type));
        }
    }
}
