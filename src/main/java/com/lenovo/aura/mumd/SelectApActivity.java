/*
 * Lets the user pick one access point from a scan list passed in the launching intent and reports
 * the choice by broadcasting ACTION_AP_SELECTED. The adapter starts with the first entry selected;
 * tapping another row moves the selection. While the screen is resumed, a handler replaces the
 * adapter's list with the controller's scan results every second. OK and Cancel both broadcast and
 * finish, but only OK attaches the selected AP under EXTRA_SELECTED_AP; Back also broadcasts
 * without an AP.
 */
package com.lenovo.aura.mumd;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lenovo.aura.mumd.sdk.Logger;

import java.util.List;

public class SelectApActivity extends BaseActivity implements View.OnClickListener {

	private static final int MSG_UPDATE_AP_LIST = 0;
	private static final int UPDATE_AP_LIST_INTERVAL = 1000;

	/**
	 * broadcast action, notice the ap is selected
	 */
	public static final String ACTION_AP_SELECTED = "com.lenovo.aura.mdmi.apSelected";

	/**
	 * key to get selected AP from intent
	 */
	public static final String EXTRA_SELECTED_AP = "selectedAP";

	/**
	 * key to the AP list
	 */
	public static final String EXTRA_AP_LIST = "apList";

	private ListView mDevicesListView;
	private SelectApAdpter mAdapter;
	private boolean mCanUpdateAP;
	private Intent mSelectApBroadcastTntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_selectap);

		super.onCreate(savedInstanceState);

		setListener();

		fillData();

		// The screen closes when the app or its service is missing, after the list has already
		// been filled.
		if ((mApp == null) || (mApp.getService() == null)) {
			Logger.i(this, "no service. finished.");
			finish();
		}

	}

	private void fillData() {

		Intent i = getIntent();

		List<ScanResult> list = i
				.<ScanResult>getParcelableArrayListExtra(EXTRA_AP_LIST);

		// A missing or empty list leaves mAdapter null, so OK then broadcasts no AP and the
		// refresh loop stops at its first tick.
		if ((list == null) || (list.size() == 0)) {
			return;
		}

		mAdapter = new SelectApAdpter(this, list);

		mDevicesListView.setAdapter(mAdapter);

		// set item clicked listener
		mDevicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Taps on the checked row or on the row whose BSSID matches the selection do
				// nothing; any other row becomes the selection and the list redraws.
				ScanResult selectedResult = mAdapter.getSelectedAP();

				ScanResult currentResult = mAdapter.getApList().get(position);

				CheckImageView checkImageView = (CheckImageView) view
						.findViewById(R.id.checked);

				// click current item
				if (checkImageView.isChecked()) {
					return;
				}

				// click the selected item
				if ((selectedResult != null)
						&& (selectedResult.BSSID.equals(currentResult.BSSID))) {

					return;
				}

				mAdapter.setSelectedAP(currentResult);

				mAdapter.notifyDataSetChanged();
			}
		});

	}

	private void setListener() {
		this.findViewById(R.id.bt_selAP_OK).setOnClickListener(this);
		this.findViewById(R.id.bt_selAP_CANCLE).setOnClickListener(this);
	}

	protected void init() {
		super.init();

		mDevicesListView = (ListView) findViewById(R.id.list);

		// One intent is reused by onClick and onKeyDown, each setting the action before sending.
		mSelectApBroadcastTntent = new Intent();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler re-posts only while this flag is true, so the refresh chain ends at its next
		// tick.
		mCanUpdateAP = false;
	}

	@Override
	protected void onResume() {

		super.onResume();

		mCanUpdateAP = true;
		// The first refresh runs 1000 ms after resuming; each refresh then schedules the next.
		mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AP_LIST,
				UPDATE_AP_LIST_INTERVAL);
	}

	@Override
	public void onClick(View v) {

		mSelectApBroadcastTntent.setAction(ACTION_AP_SELECTED);

		// confirm button
		if (v.getId() == R.id.bt_selAP_OK && mAdapter != null) {
			mSelectApBroadcastTntent.putExtra(EXTRA_SELECTED_AP,
					mAdapter.getSelectedAP());
		}

		sendBroadcast(mSelectApBroadcastTntent);

		finish();
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_UPDATE_AP_LIST:
				if ((mCanUpdateAP) && (mApp != null)
						&& (mApp.getService() != null)
						&& (mApp.getService().getController() != null)
						&& (mAdapter != null)) {
					// setAPList drops the selection when the new list no longer holds an AP with
					// the same SSID and BSSID.
					mAdapter.setAPList(mApp.getService().getController()
							.getScanResultList());

					mHandler.sendEmptyMessageDelayed(MSG_UPDATE_AP_LIST,
							UPDATE_AP_LIST_INTERVAL);
				}
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:

			// With the app menu showing, Back only hides it and neither broadcasts nor leaves.
			if (mAppMenuView.isShown()) {
				mAppMenuView.setVisibility(View.GONE);

				ret = true;
			} else {
				// send broadcast without a selected ap while leaving
				mSelectApBroadcastTntent.setAction(ACTION_AP_SELECTED);
				sendBroadcast(mSelectApBroadcastTntent);

				ret = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}

		return ret;

	}

}
