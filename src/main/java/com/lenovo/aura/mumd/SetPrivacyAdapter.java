/*
 * Binds a list of directory paths to rows that each show the directory's name, its media file
 * count for one media type, a check mark for membership in a second list, and a thumbnail. The two
 * lists are the caller's own objects, and addDir, setDir and setPublicZone edit them in place.
 * Background tasks load the thumbnails, at most one per path at a time as tracked in mTaskMap, and
 * store them in a byte-bounded LRU cache keyed by path. A finished task finds its row by the path
 * stored as that row's image view tag. The checked count is a separate number that follows the
 * public list only when it is set or refreshed.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SetPrivacyAdapter extends BaseAdapter {
	
	private Context mContext;
			
	private List<String> mDirs;
	private List<String> mPublicZone;
    /**
     * Starts as the public list's size. addDir and addToPublicZone do not touch it, so it changes
     * only through setAmountOfChecked or updateAmountOfChecked.
     */
    private int mAmountOfChecked;
	
	/**
	 * The budget is 5,242,880 bytes, and each bitmap is charged its row bytes times its height. A
	 * 200×150 bitmap at 4 bytes per pixel costs 800 × 150 = 120,000 bytes, so about 43 such
	 * thumbnails fit before the least recently used one is evicted.
	 */
	private LruCache<String, Bitmap> mThumbnailCache = new LruCache<String, Bitmap> (5*1024*1024) {    // 5M内存
		@Override
		protected int sizeOf(String key, Bitmap value) {
			// 在每次存入缓存时调用
			return value.getRowBytes() * value.getHeight();
		}
	};
	/**
	 * Holds paths whose thumbnail task has started and not yet finished. An entry blocks a second
	 * load for the same path until onPostExecute removes it.
	 */
	private HashMap<String, GetThumbnailTask> mTaskMap = new HashMap<String, GetThumbnailTask>();
	
	private int mMediaType;
	
	/**
	 * Keeps the passed lists themselves, not copies, so edits made through this adapter show in
	 * the caller's lists and the reverse.
	 */
	SetPrivacyAdapter(Context context, int mediaType, List<String> dir, List<String> publicZone) {
		mDirs = dir;
		mPublicZone = publicZone;
		mContext = context;
		mMediaType = mediaType;
        mAmountOfChecked = publicZone.size();
	}

    public int getAmountOfChecked() {
        return mAmountOfChecked;
    }

    public void setAmountOfChecked(int amountOfChecked) {
        this.mAmountOfChecked = amountOfChecked;
    }

    public void updateAmountOfChecked() {
        mAmountOfChecked = mPublicZone.size();
    }

	/**
	 * Adds the path to both lists, so a newly added directory appears checked.
	 */
	public void addDir(String path){
		Log.i("testmdmi", "dir===" + path);
		mDirs.add(path);
		mPublicZone.add(path);
	}

	public List<String> getDir() {
		return mDirs;
	}

	public List<String> getPublicZone() {
		return mPublicZone;
	}

	public void addToPublicZone(String dir) {
		mPublicZone.add(dir);
	}
	
	/**
	 * Merges in place: missing paths are appended, then any path not in dirs is dropped, so
	 * surviving entries keep their order. With mDirs [a, b] and dirs {b, c}, adding gives [a, b,
	 * c] and retaining gives [b, c]. A path already present is never added twice.
	 */
	public void setDir(Collection<String> dirs) {
		for (String dir : dirs) {
			if (!mDirs.contains(dir)) {
				mDirs.add(dir);
			}
		}
		// the activity's lists are copy-on-write, whose iterators can't remove
		mDirs.retainAll(dirs);
	}
	
	/**
	 * Applies the same in-place merge as setDir to the checked list.
	 */
	public void setPublicZone(Collection<String> publicZone) {
		for (String dir : publicZone) {
			if (!mPublicZone.contains(dir)) {
				mPublicZone.add(dir);
			}
		}
		mPublicZone.retainAll(publicZone);
	}
	
	@Override
	public int getCount() {
		return mDirs.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each row maps directly to the same position in mDirs.
		final String dir = mDirs.get(position);
		
		Holder holder;
		
		// A recycled row reuses the Holder stored in its tag. A new row inflates the layout and
		// looks up its child views once.
		if (convertView == null) {
			convertView = (LinearLayout)View.inflate(mContext, R.layout.view_fileitem, null);		
			holder = new Holder();
			convertView.setTag(holder);
			holder.nameView = (TextView)convertView.findViewById(R.id.setprivace_filename);
			holder.thumbnailView = (ImageView)convertView.findViewById(R.id.setprivace_thumbnail);
			holder.checkedView = (CheckImageView)convertView.findViewById(R.id.setprivace_checked);
			holder.acountView = (TextView)convertView.findViewById(R.id.setprivace_acount);
		}
		else {
			holder = (Holder)convertView.getTag();
		}

		// The tag ties this image view to the dir it now shows. A recycled row that shows another
		// dir no longer matches a finishing task's lookup.
		holder.thumbnailView.setTag(dir);
		setThunbanil(dir, convertView);
		
		// The count is fetched on the calling thread every time the row is bound.
		int count = MediaFileManager.getInstance().getFileCount(mMediaType, dir);
		
		holder.acountView.setText(count + "");
		
		holder.nameView.setText(new File(dir).getName());
		// The checked state is recomputed from the public list on each bind and is not stored in
		// the row.
		holder.checkedView.setIsChecked(mPublicZone.contains(dir));
		return convertView;
	}

	static class Holder {		
		TextView nameView;
		ImageView thumbnailView;
		CheckImageView checkedView;
		TextView acountView;
	}
	
    interface OnAllDirsSelectedListener {
    	void onAllSelected(Boolean isAllSelected);
    }

	/**
	 * On a cache miss the row shows the default picture until its dir's load is done.
	 */
	private void setThunbanil(String path, View view) {
		Bitmap thumbnail = mThumbnailCache.get(path);
		if (thumbnail == null) {
			((Holder) view.getTag()).thumbnailView.setImageResource(R.drawable.default_picture);
			if (!mTaskMap.containsKey(path)) { // 防止加载重复的缩略图
				GetThumbnailTask task = new GetThumbnailTask(path, view);
				// Runs on a pool of up to five threads with a 30-slot queue. When that queue is
				// full, CallerRunsPolicy runs the task on the calling thread.
				task.executeOnExecutor(new ThreadPoolExecutor(0, 5, 1,
						TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(
								30),
						new ThreadPoolExecutor.CallerRunsPolicy()));
				// Once registered, later getView calls for this path only show the default picture
				// until onPostExecute removes the entry.
				mTaskMap.put(path, task);
			}
		} else {
			Holder holder = (Holder) view.getTag();
			holder.thumbnailView.setImageBitmap(thumbnail);
		}
	}
	
	/**
	 * Worked example with a 300×225 target (ratio 1.33): an 800×400 source (ratio 2) scales by
	 * 225/400 = 0.5625 to 450×225. A 400×800 source scales by 300/400 = 0.75 to 300×600. A 200×400
	 * source is not wider than 300, so it comes back unchanged.
	 */
	private Bitmap zoomBitmap(Bitmap bitmap, int w, int h) {
		int width = bitmap.getWidth(); // 获取资源图片宽度
		int height = bitmap.getHeight(); // 获取资源图片高度

		// 图片过宽过长的处理
		float scale;
		// A source wider than the target is scaled to the target's height, any other to its width.
		if ((float) width / height > (float) w / h) {
			scale = (float) h / height;
		} else {
			scale = (float) w / width;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);

		Bitmap bm;
		// Only when both sides exceed the target is a new bitmap made: the whole image, scaled.
		// Otherwise the source is returned as it is.
		if (width > w && height > h) {
			bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		} else {
			bm = bitmap;
		}
		return bm;
	}
	
	/**
	 * Loads one directory's thumbnail off the main thread. The row view passed in is the one that
	 * asked, and by the time the load ends it may show another dir.
	 */
	class GetThumbnailTask extends AsyncTask<Void, Void, Object[]> {

		public GetThumbnailTask(String dir, View view) {
			this.dir = dir;
			this.view = view;
		}

		private String dir;
		private View view;
		
		@Override
		protected void onPreExecute() {
			Holder holder = (Holder) view.getTag();
			holder.thumbnailView.setImageResource(R.drawable.default_picture);
		}

		@Override
		protected Object[] doInBackground(Void... params) {
			Bitmap thumbnail = null;
			File dirFile = new File(dir);
			// Only files that pass the media filter are tried, in the order listFiles returns
			// them, and the first that yields a thumbnail wins. listFiles returns null when the
			// path is not a readable directory; the task then returns a null thumbnail.
			File[] files = dirFile.listFiles(new MediaHelper.MediaFileFilter(mMediaType));

			if (files != null) {
				for (int i = 0; i < files.length; ++i) {
					thumbnail = MediaHelper.getThumbnailFromFile(mMediaType, files[i].getPath());
					if (thumbnail != null) {
						break;
					}
				}
			}
			
			if (thumbnail != null) {
				// The target is 100×75 dp converted to pixels. zoomBitmap decides whether the
				// source is scaled or kept as it is.
				thumbnail = zoomBitmap(thumbnail,
                        Util.dp2Px(100.0F, mContext), Util.dp2Px(75.0F, mContext));
			}
			// A null element in this one-element array means no file produced a thumbnail, and
			// nothing is cached.
			return new Object[] { thumbnail };
		}

		@Override
		protected void onPostExecute(Object[] params) {
			Bitmap thumbnail = (Bitmap) params[0];
			// The search covers only the row view this task holds, matching by the dir that
			// getView set as the tag.
			ImageView thumbnailView = (ImageView) view.findViewWithTag(dir);
			// The result is cached; a row that now shows another dir is left alone, and the grid
			// is redrawn so the row that shows this dir takes it. The task entry is removed either
			// way, so a later getView can retry.
			if (thumbnail != null) {
				mThumbnailCache.put(dir, thumbnail);
				if (thumbnailView != null) {
					thumbnailView.setImageBitmap(thumbnail);
				} else {
					notifyDataSetChanged();
				}
			}
			mTaskMap.remove(dir); // 释放task
		}
	}

}
