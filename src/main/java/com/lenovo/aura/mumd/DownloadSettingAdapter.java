/*
 * Backs the directory ListView with the list it is given, shared with the activity, and tracks one
 * selected path. Each row shows the last path segment and a CheckImageView checked when its path
 * equals the selection. Tapping an unchecked box selects that row's path and redraws all rows, so
 * the check moves to it.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * Class responsible for providing children's path of a certain dir in listview.
 */
public class DownloadSettingAdapter extends BaseAdapter {
	private Context mContext;
	private List<String> mPathList;
	private String mSelectedPath;
	
	public String getSelectedPath() {
		return mSelectedPath;
	}
	
	public void setSelectedPath(String path) {
		mSelectedPath = path;
	}
	
	DownloadSettingAdapter(Context context, String selectPath, List<String> list) {
		mContext = context;
		mSelectedPath = selectPath;
		mPathList = list;
	}
	
	@Override
	public int getCount() {
		return mPathList != null ? mPathList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return mPathList != null ? mPathList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every id is 0; rows are addressed by position instead.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String path = mPathList.get(position);
		Holder holder;
		if(convertView == null) {
			convertView = View.inflate(mContext, R.layout.view_pathitem, null);
			holder = new Holder();
			holder.pathView = (TextView)convertView.findViewById(R.id.selectpath_path);
			holder.selectStatusView = (CheckImageView)convertView.findViewById(R.id.selectpath_selectstatus);
			// The listener is attached once per inflated row and reused with the view; it reads
			// the row position from the tag.
			holder.selectStatusView.setOnClickListener(new OnSelectStatusViewClickListener()); 
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		// The position tag is reset on each bind because recycled views move between positions.
		holder.selectStatusView.setTag(position);
		holder.selectStatusView.setIsChecked(mSelectedPath != null && mSelectedPath.equals(path));
		// For example "/storage/emulated/0/Download" shows as "/Download".
		holder.pathView.setText("/"+new File(path).getName());
		
		return convertView;
	}
	
	static class Holder {
		CheckImageView selectStatusView;
		TextView pathView;
	}
	
	class OnSelectStatusViewClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			CheckImageView imageView = (CheckImageView)view;
			// Clicking an already checked box does nothing, so the selection cannot be cleared
			// here.
			if(!imageView.isChecked()) {
				int position = (Integer)imageView.getTag();
				setSelectedPath(mPathList.get(position));
				notifyDataSetChanged();
			}
		}
		
	}
}
