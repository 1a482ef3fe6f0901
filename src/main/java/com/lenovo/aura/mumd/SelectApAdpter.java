package com.lenovo.aura.mumd;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class SelectApAdpter extends BaseAdapter {

	private List<ScanResult> mApList;
	private Context mContext;
	private ScanResult mSelectedAP;

	SelectApAdpter(Context context, List<ScanResult> apList) {
		mContext = context;
		mApList = apList;
		// Preselects the first AP, so the list must not be empty. SelectApActivity only builds the
		// adapter for a non-empty list.
		mSelectedAP = mApList.get(0);
	}

	public ScanResult getSelectedAP() {
		return mSelectedAP;
	}

	public void setSelectedAP(ScanResult scanResult) {
		mSelectedAP = scanResult;
	}

	// notice: mApList is cleared and replaced when the AP list is updated
	public List<ScanResult> getApList() {
		return mApList;
	}

	public void setAPList(List<ScanResult> scanResult) {
		// The old list object is emptied, so a reference taken earlier from getApList sees no
		// items after this call.
		mApList.clear();

		mApList = scanResult;

		if (mSelectedAP != null) {
			// the AP list doesn't contain mSelectedAP
			boolean bFound = false;
			// The selection survives only if an AP with the same SSID and BSSID is in the new
			// list. Otherwise it is cleared, and OK then sends no AP.
			for (ScanResult sr : mApList) {
				if ((sr.SSID.equals(mSelectedAP.SSID))
						&& (sr.BSSID.equals(mSelectedAP.BSSID))) {
					bFound = true;
					break;
				}
			}

			if (!bFound) {
				// remove mSelectedAP from selection
				mSelectedAP = null;
			}
		}

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mApList.size();
	}

	@Override
	public Object getItem(int position) {
		// Rows are reached through getApList rather than through getItem.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;
		Holder mHolder = null;

		ScanResult scanResult = mApList.get(position);

		final String ssid = scanResult.SSID;

		// A recycled row reuses the Holder stored in its tag, which avoids repeating the view
		// lookups.
		if (convertView == null) {
			view = View.inflate(mContext, R.layout.view_apitem, null);

			mHolder = new Holder();

			view.setTag(mHolder);

			mHolder.machineName = (TextView) view.findViewById(R.id.ap_bssid);
			mHolder.checked = (CheckImageView) view.findViewById(R.id.checked);

		} else {
			view = convertView;
			mHolder = (Holder) convertView.getTag();
		}

		// display machine name, the second "_" separated part of the SSID
		String[] ss = ssid.split("_");
		// For example, "A_B_C" shows "B". SSIDs with fewer than three parts show no name.
		if ((ss != null) && (ss.length >= 3)) {
			mHolder.machineName.setText(ss[1]);
		} else {
			mHolder.machineName.setText("");
		}

		// display if the AP is seleted
		mHolder.checked.setIsChecked((mSelectedAP != null)
				&& (scanResult.BSSID.equals(mSelectedAP.BSSID))
				&& (scanResult.SSID.equals(mSelectedAP.SSID)));

		return view;
	}

	static class Holder {

		TextView machineName; // machine name
		CheckImageView checked; // whether the AP is selected
	}

}
