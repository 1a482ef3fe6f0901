/*
 * First-run guide. onCreate reads a private preference flag: when it is set, the activity forwards
 * to MainActivity and finishes; otherwise it sets the flag at once and shows three inflated pages
 * in a ViewPager. Page changes update the title and the dot indicator, and the begin button is
 * visible only on the last page, where it opens MainActivity.
 */
package com.lenovo.aura.mumd;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class GuidActivity extends Activity {

	private ViewPager mViewPager;
	private TextView mGuidTitleTextView;
	private RadioGroup mGuidRadioGroup;
	private LinearLayout mGestureLayout;
	private RelativeLayout mScanFaceRelativeLayout;
	private RelativeLayout mMergePhotoRelativeLayout;
	private Button mGuidButton;
	/**
	 * Needs the content view to be set first, since every lookup uses findViewById.
	 */
	private void init() {
		mGuidButton = (Button) findViewById(R.id.guid_begin_btn);
		mGuidButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GuidActivity.this, MainActivity.class));
				GuidActivity.this.finish();
			}
		});
		mGuidTitleTextView = (TextView) findViewById(R.id.guid_title_textView);
		mGuidRadioGroup = (RadioGroup) findViewById(R.id.guid_dot_radioGroup);
		mViewPager = (ViewPager) findViewById(R.id.guid_viewpager);
		mGestureLayout = (LinearLayout) View.inflate(this, R.layout.view_gesture_guid, null);
		mScanFaceRelativeLayout = (RelativeLayout) View.inflate(this, R.layout.view_scan_face_guid, null);
		mMergePhotoRelativeLayout = (RelativeLayout) View.inflate(this, R.layout.view_merge_photo_guid, null);
		// The order added here fixes page positions 0 to 2, which the switch below matches with
		// titles.
		List<View> childViews = new ArrayList<View>();
		childViews.add(mGestureLayout);
		childViews.add(mScanFaceRelativeLayout);
		childViews.add(mMergePhotoRelativeLayout);
		GuidViewPagerAdapter adapter = new GuidViewPagerAdapter(childViews);
		mViewPager.setAdapter(adapter);
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {

				// Hidden on every page change so that only page 2 shows it.
				mGuidButton.setVisibility(View.GONE);
				switch (position) {
				case 0:
					mGuidTitleTextView.setText(getString(R.string.guid_gesture_string));
					break;
				case 1:
					mGuidTitleTextView.setText(getString(R.string.guid_scanface_string));
					break;
				case 2:
					mGuidTitleTextView.setText(getString(R.string.guid_photomerge_string));
					mGuidButton.setVisibility(View.VISIBLE);
					break;

				default:
					break;
				}
				// Skips the indicator when the group has fewer dots than pages.
				if (position < mGuidRadioGroup.getChildCount()) {
					((RadioButton) mGuidRadioGroup.getChildAt(position)).setChecked(true);
				}
			}
			
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sharedPreferences = getSharedPreferences("AuraUGuide", Activity.MODE_PRIVATE);
		boolean bGuideShowed = sharedPreferences.getBoolean("isGuideShowed", false);
		if (bGuideShowed) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		} else {
			// Written before the guide is shown, so leaving early still stops it from showing
			// again; commit writes synchronously.
			sharedPreferences.edit().putBoolean("isGuideShowed", true).commit();
			setContentView(R.layout.activity_guid);
			init();
		}
	}
}
