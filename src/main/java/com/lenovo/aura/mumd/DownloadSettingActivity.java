/*
 * Lets the user browse storage directories and pick one as the download path. The list starts at
 * the parent of the "downloadPath" extra, or at the storage roots; tapping an item descends into
 * it, and the parent row climbs back up. updatePathList refills mPathList, which the adapter
 * shares and displays. saveData reads the adapter's selection, returns it as the "selectPath"
 * result and stores it in Config, on OK or on back.
 */
package com.lenovo.aura.mumd;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.Config;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * This is an activity which allows the user to select a download dir in storage.
 */
public class DownloadSettingActivity extends BaseActivity implements View.OnClickListener {
	private ListView mPathListView;
	private RelativeLayout mParentContainer;
	private TextView mParentView;
	private ImageView mOkView;
	private ImageView mParentIcon;
	private List<String> mPathList;
	private DownloadSettingAdapter mSelectPathAdapter;
	//Parent path of current listview.
	private String mParentPath;
	//Path of selected item in the listview
	private String mSelectedPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_download_setting);
		super.onCreate(savedInstanceState);
		// setListener and fillData dereference the view fields, so they run only after the layout
		// is set and super.onCreate has returned.
		setListener();
		fillData();
	}
	
	private void setListener() {			
		mOkView.setOnClickListener(this);
		mParentContainer.setOnClickListener(this);
	}
	
	private void fillData() {
		mPathList = new ArrayList<String>();
		mSelectedPath = getIntent().getStringExtra("downloadPath");
		if(mSelectedPath != null) {
			File file = new File(mSelectedPath);
			// Only an existing selected path seeds the list; its parent becomes mParentPath only
			// if it has child dirs to show.
			if(file != null && file.exists()) {
				String parent = file.getParent();
				if(updatePathList(parent)) {
					mParentPath = parent;
				}
			} 
		} 
		// Falls back to the storage roots when no usable parent was found.
		if(mParentPath == null) {
			updatePathList(null);
		}
		// The adapter holds the same mPathList, so later updatePathList calls change its rows in
		// place and only need notifyDataSetChanged.
		mSelectPathAdapter = new DownloadSettingAdapter(this, mSelectedPath, mPathList);
		mPathListView.setAdapter(mSelectPathAdapter);
		// Set callback when listview item is clicked, it will show all of children in this item
		mPathListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String parent2 = (String)parent.getItemAtPosition(position);
				// Descends only when the tapped dir has listable children; otherwise the list and
				// mParentPath stay unchanged.
				if(updatePathList(parent2)) {
					mParentIcon.setVisibility(View.VISIBLE);
					mParentPath = parent2;
				}
			}
		});
	}
	
	@Override
	protected void init() {
		super.init();
		mPathListView = (ListView)findViewById(R.id.selectpath_pathlist);
		mParentContainer = (RelativeLayout)findViewById(R.id.selectpath_parentcontainer);
		mParentView = (TextView)findViewById(R.id.selectpath_parent);
		mOkView = (ImageView)findViewById(R.id.selectpath_ok);
		mParentIcon = (ImageView)findViewById(R.id.selectpath_parenticon);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.selectpath_ok:
			saveData();
			finish();
			break;
		case R.id.selectpath_parentcontainer:
			// At the root nothing happens; otherwise mParentPath moves one level up and is
			// relisted, and a null or missing result shows the roots.
			if(!isRootPath(mParentPath)) {
				if(mParentPath != null) {
					File file = new File(mParentPath);
					mParentPath = file.getParent();
				}
				updatePathList(mParentPath);
			}
			break;
		}
	}
	
	/**
	 * Return true if <code>path</code> is root dir
	 * @param path
	 * @return
	 */
	private boolean isRootPath(String path) {
		// The root is the parent of the external storage directory, matched by exact string, so a
		// null path is never root.
		return Environment.getExternalStorageDirectory().getParent().equals(path);
	}
	
	/**
	 * Update listview content 
	 * @param path Dir that Need to show, if null, not exists or root, root dir will be show
	 * @return Return false when <code>path</code> has no child dirs to show.
	 */
	private boolean updatePathList(String path) {
		File dir = null;
		if(path != null) {
			dir = new File(path);
			// A missing dir is treated like null, so the roots are shown.
			if(!dir.exists()) {
				path = null;
			}
		}
		if(path == null || isRootPath(path)) {
			mParentIcon.setVisibility(View.GONE);
			mParentView.setText(getString(R.string.is_root_dir));
			mPathList.clear();
			// The root view lists the primary storage path with "legacy" replaced by "0", plus
			// secondary storage when it differs and is writable.
			String external = System.getenv("EXTERNAL_STORAGE");
			external = external.replace("legacy", "0");
			mPathList.add(external);
			String sdcard=  System.getenv("SECONDARY_STORAGE");
            if(sdcard != null && !sdcard.equals(external) && new File(sdcard).canWrite()) {
               mPathList.add(sdcard);
            }
		} else {
			File[] files = listFiles(dir);
			// Returns false before mPathList is cleared, so the current listing stays on screen.
			if(files == null || files.length == 0) {
				return false;
			}
			mParentIcon.setVisibility(View.VISIBLE);
			mParentView.setText(getString(R.string.return_to_dir)+path);
			mPathList.clear();
			for(int i=0;i<files.length;i++) {
			   String fpath = files[i].getPath();
			   // The same "legacy" to "0" rewrite; the contains check drops duplicates it may
			   // produce.
			   if(fpath.contains("legacy")) {
			     fpath=fpath.replace("legacy","0");
			   }
			   if(!mPathList.contains(fpath))
				    mPathList.add(fpath);
			}
		}
		if(mSelectPathAdapter != null) {
			mSelectPathAdapter.notifyDataSetChanged();
		}
		return true;
	}
	
	/**
	 * List dirs in the <code>dir</code>
	 * @param dir
	 * @return Return null if error occurred
	 */
	private File[] listFiles(File dir) {
		return dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				String filename = file.getName();
				// Writable entries whose names contain a dot are skipped; everything else passes
				// only if it is a directory.
				if(file.canWrite() && filename.contains(".")) {
					return false;
				}
				return file.isDirectory();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A shown mAppMenuView is hidden and the key consumed; otherwise the selection is
			// saved before normal back handling.
			if(mAppMenuView.isShown()) {
				mAppMenuView.setVisibility(View.GONE);
			} else {
				saveData();
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}
	
	private void saveData() {
		// The adapter owns the current choice, changed by its checkbox clicks; the result code is
		// 0 and Config is saved at once.
		mSelectedPath = mSelectPathAdapter.getSelectedPath();
		Intent intent = new Intent();
		intent.putExtra("selectPath", mSelectedPath);
		this.setResult(0, intent);
		Config.getInstance().setDownloadPath(mSelectedPath);
		Config.getInstance().save();
	}
}
