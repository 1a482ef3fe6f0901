/*
 * Settings screen that shows the download path, a gesture on/off switch and an IP setting, and
 * that links to the download-setting and privacy screens. Values are read from and written to the
 * Config singleton. The gesture switch is saved on every toggle. The IP mode and last address
 * segment are stored only when the user leaves by the back arrow or the Back key and the assembled
 * address passes validateIp. The IP mode is picked from a two-row popup shown through mHandler,
 * and the last segment is typed into a field whose input filter and text watcher constrain and
 * flag it.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lenovo.aura.mumd.sdk.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingsActivity extends BaseActivity implements
		View.OnClickListener {

	private View mSettingsDocmanageContainer;
	private View mSettingsSetprivacyContainer;
	private TextView mPathContentView;
	private TextView mCopyRightView;
	
	private ToggleButton mGestureSwitcher;
	private boolean mIsGestureEnabled;
	
	private ImageView mBackView;
	
	private String mDownloadPath;
	
	private TextView mTvIpSetting;
	private PopupWindow mPopupWindow;
	private EditText mEtIP;
	/**
	 * Matches a full IPv4 address: three segments of 0–255, where two-digit forms such as 05 are
	 * allowed, followed by a last segment limited to 2–254.
	 */
	private Pattern mPattern = Pattern
			.compile("^(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.([2-9]|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-4])$");
	
	/**
	 * The only message mHandler acts on; it opens the IP mode popup.
	 */
	private static final int MSG_SHOW_POPUP_WINDOW = 1;
	
	/**
	 * Holds the list position last chosen. Only updateIp writes it to Config.
	 */
	private int mIPConfigType;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets the layout before super.onCreate and attaches listeners after it. setListener and
		// getSettings use views that init assigns, and this class never calls init itself.
		setContentView(R.layout.activity_settings);
		super.onCreate(savedInstanceState);
		setListener();
		getSettings();
	}

	private void getSettings() {
		mDownloadPath = Config.getInstance().getDownloadPath();
		// A null or empty stored path leaves the layout's own text in place.
		if (mDownloadPath != null && !"".equals(mDownloadPath)) {
			mPathContentView.setText(mDownloadPath);
		}
	}

	@Override
	protected void init() {
		super.init();
		mPathContentView = (TextView) findViewById(R.id.settings_path_content);
		mCopyRightView = (TextView) findViewById(R.id.copyright);
		mSettingsDocmanageContainer = findViewById(R.id.settings_docmanage_container);
		mSettingsSetprivacyContainer = findViewById(R.id.settings_setprivacycontainer);
		mGestureSwitcher = (ToggleButton)findViewById(R.id.settings_gestureswitcher_switcher);
		mIsGestureEnabled = Config.getInstance().isGestureEnabled();
		mGestureSwitcher.setChecked(mIsGestureEnabled);
		// The background image follows the checked state, and the toggle listener repeats this on
		// each change.
		mGestureSwitcher.setBackgroundResource(mGestureSwitcher.isChecked() ? R.drawable.on : R.drawable.off);
		mBackView = (ImageView) findViewById(R.id.settings_back);
		
		mTvIpSetting = (TextView) findViewById(R.id.et_ip_setting);
		mIPConfigType = Config.getInstance().getIPConfigType();
		// Only the manual type shows the address field; any other stored value is treated as auto.
		if (mIPConfigType == Config.IP_CONFIG_TYPE_MANUAL) {
			findViewById(R.id.ip_container).setVisibility(View.VISIBLE);
			mTvIpSetting.setText(R.string.ip_item1);
		} else {
			findViewById(R.id.ip_container).setVisibility(View.GONE);
			mTvIpSetting.setText(R.string.ip_item0);
		}
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View ipItems = inflater.inflate(R.layout.view_ipconfigtypeitems, null); 
		ListView lvIP= (ListView) ipItems.findViewById(R.id.lv_iptypes);
		
		final List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		// Each row is a one-key map. SimpleAdapter copies its tv_ip value into the row's tv_ip
		// view.
		Map<String, String> map = new HashMap<String, String>();
		map.put("tv_ip", getString(R.string.ip_item0));
		data.add(map);
		map = new HashMap<String, String>();
		map.put("tv_ip", getString(R.string.ip_item1));
		data.add(map);
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.view_ipitem, new String[] { "tv_ip" },
				new int[] { R.id.tv_ip });
		lvIP.setAdapter(adapter);
		lvIP.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String selectedValue = data.get(position).get(
						"tv_ip");
				mTvIpSetting.setText(selectedValue);

				// The list position is the config type: auto for item0, manual for item1. It is
				// stored only when leaving with a valid address.
				if (position == Config.IP_CONFIG_TYPE_MANUAL) {
					findViewById(R.id.ip_container)
							.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.ip_container).setVisibility(View.GONE);
				}

				// Dismissing fires the dismiss listener, which turns the arrow icon back down.
				mPopupWindow.dismiss();
				
				mIPConfigType = position;
			}
		});
		// The popup's width and height are set just before each showing, in mHandler.
		mPopupWindow = new PopupWindow(ipItems);
		mPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		mPopupWindow.setFocusable(true);
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			public void onDismiss() {
				Drawable drawable;
				Resources res = getResources();
				drawable = res.getDrawable(R.drawable.icon_arrow_down);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				mTvIpSetting
						.setCompoundDrawables(null, null, drawable, null);
			}
		});

		mTvIpSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A tap while the popup is already up does nothing. hideSoftInputFromWindow
				// returns true only if it closed the keyboard; the popup is then shown 150 ms
				// later, and otherwise on the next handler turn.
				if (!mPopupWindow.isShowing()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					boolean hided = imm.hideSoftInputFromWindow(
							mEtIP.getWindowToken(), 0);
					if (hided) {
						mHandler.sendEmptyMessageDelayed(MSG_SHOW_POPUP_WINDOW,
								150);
					} else {
						mHandler.sendEmptyMessage(MSG_SHOW_POPUP_WINDOW);
					}
				}
			}
		});
		
		TextView tvIP = (TextView) findViewById(R.id.tv_ip_textprefix);
		// The fixed part of the address is the ipPrefix string plus the stored third segment and a
		// dot. Only the last segment is editable.
		String ipPrefix = getString(R.string.ipPrefix) + Config.getInstance().getIPThirdSegment() + ".";
		tvIP.setText(ipPrefix);
		mEtIP = (EditText) findViewById(R.id.et_ip);
		mEtIP.clearFocus();

		// This is set before the watcher and the filter are attached, so the stored value is
		// neither filtered nor flagged with an icon until the next edit.
		mEtIP.setText("" + Config.getInstance().getIPLastSegment());
		
		mEtIP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs after each edit and flags the whole address as right or wrong. A value of 1
				// passes the input filter but fails validateIp, so it shows the wrong icon and is
				// never saved.
				if (validateIp()) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.icon_right_normal);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					mEtIP.setCompoundDrawables(null, null, drawable, null);

				} else {
					Drawable drawable = getResources().getDrawable(
							R.drawable.icon_wrong);
					drawable.setBounds(0, 0, drawable.getMinimumWidth(),
							drawable.getMinimumHeight());
					mEtIP.setCompoundDrawables(null, null, drawable, null);

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		InputFilter[] filters = {new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				// Accepts an edit only if the current text with the new text appended at its end
				// reads as 1–254 with no leading zero. Returning null keeps the edit, and an empty
				// string drops it. Typing 2 after 19 gives 192, which is kept; 9 after 25 gives
				// 259, which is dropped; a first 0 gives 0, which is dropped.
				Pattern ps = Pattern.compile("^([1-9]|[1-9]\\d|1\\d\\d|2[0-4]\\d|25[0-4])$");
				Matcher ma = ps.matcher(dest.toString()+source);
				if(ma.matches()){
					return null;
				}
				return "";
			}
		}};
		mEtIP.setFilters(filters);

	}

	private void setListener() {
		mSettingsDocmanageContainer.setOnClickListener(this);
		mSettingsSetprivacyContainer.setOnClickListener(this);
		mBackView.setOnClickListener(this);
		// Each toggle updates the field, swaps the background and saves Config at once.
		mGestureSwitcher.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				mIsGestureEnabled = isChecked;
				mGestureSwitcher.setBackgroundResource(mIsGestureEnabled? R.drawable.on : R.drawable.off);
				Config.getInstance().setIsGestureEnabled(mIsGestureEnabled);
				Config.getInstance().save();
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.settings_docmanage_container:
			gotoDocumentManagement();
			break;
		case R.id.settings_setprivacycontainer:
			gotoSetPrivacy();
			break;
		// The back arrow stores the IP only when validateIp passes, then finishes either way, so
		// an invalid entry is discarded.
		case R.id.settings_back:
			if (validateIp()) {
				updateIp(getIp());
			}
			finish();
			break;
		default:
			break;
		}
	}

	private void gotoDocumentManagement() {
		Intent intent = new Intent(this, DownloadSettingActivity.class);
		intent.putExtra("downloadPath", mDownloadPath);
		// Uses request code 0. onActivityResult checks no request or result code and reads only
		// the selectPath extra.
		startActivityForResult(intent, 0);
	}

	private void gotoSetPrivacy() {
		startActivity(new Intent(this, SetPrivacyActivity.class));
	}

	@Override
	protected void onStart() {
		super.onStart();
		String version = Config.getInstance().getVersion();
		mCopyRightView.setText(getText(R.string.app_name) + " " + version
				+ "\n" + getText(R.string.copyright));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result carrying a non-null selectPath replaces both the shown path and the path
		// passed on the next download-setting launch. No data or no extra leaves both unchanged.
		if (data != null) {
			String selectPath = data.getStringExtra("selectPath");
			if (selectPath != null) {
				mDownloadPath = selectPath;
				mPathContentView.setText(mDownloadPath);
			}
		}
	}

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SHOW_POPUP_WINDOW) {
				Drawable drawable;
				Resources res = getResources();
				// The arrow icon flips up here, and the popup's dismiss listener flips it back
				// down.
				drawable = res.getDrawable(R.drawable.icon_arrow_up);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(),
						drawable.getMinimumHeight());
				mTvIpSetting.setCompoundDrawables(null, null, drawable,
						null);
				// The popup matches the field's width, is three field heights tall and is anchored
				// 5 px below the field.
				mPopupWindow.setWidth(mTvIpSetting.getWidth());
				mPopupWindow.setHeight(mTvIpSetting.getHeight() * 3);
				mPopupWindow.showAsDropDown(mTvIpSetting, 0, 5);
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press stores a valid IP, as the back arrow does, and the base class
		// then handles the key. Repeats from a held key skip the store.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (validateIp()) {
				updateIp(getIp());
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs only after validateIp has accepted the address built from the field, so the text is a
	 * last segment in 2–254 and Integer.valueOf parses it. The segment is stored along with the
	 * type, even when the type is auto.
	 */
	private void updateIp(String ip) {
		Config.getInstance().setIPConfigType(mIPConfigType);
		
		Config.getInstance().setIPLastSegment(Integer.valueOf(mEtIP.getText().toString()));
	}

	/**
	 * Checks the full address as getIp builds it, not only the typed segment.
	 */
	private boolean validateIp() {
		Matcher ma = mPattern.matcher(getIp());
		return ma.matches();
	}

	private String getIp() {
		return  getString(R.string.ipPrefix) + Config.getInstance().getIPThirdSegment() + "." + mEtIP.getText().toString();	
	}
}
