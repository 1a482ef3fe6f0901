/*
 * Runs the main screen, which finds a Wi-Fi access point, connects to it through an MDMIController
 * taken from a bound MDMIService, and then turns on the shake, positioning and face features.
 * Binding the service in onCreate leads to onServiceConnected. That callback either shows the
 * connected UI, starts an AP search, or first opens privacy setup. From there, search results,
 * AP-picker broadcasts and controller callbacks move the screen between the searching/connecting,
 * reconnect and connected views through gotoSearchingOrConnecting, gotoReconnect and
 * setControlState. mHandler runs the delayed view changes after a connect result and hides the
 * group popup. A 60 second CountDownTimer tracks a face merge session, and stopCountDownTimer
 * resets the timer, the button and the popup together.
 */
package com.lenovo.aura.mumd;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.MDMIController;
import com.lenovo.aura.mumd.sdk.positioning.DevicePositioner;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the controller callbacks declared by BaseActivity and handles the clicks of every view
 * wired in setListener; mIsConnected, mSelectedAPName and mErrorCode are the shared state read
 * across those paths.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener{
	 
	/**
	 * What codes for mHandler: the first two are sent with a delay after a connect result, the
	 * third five seconds after the group popup appears.
	 */
	private static final int DELAY_TO_SHOW_TITLE = 0;
	private static final int DELAY_TO_SHOW_RECONNECTION = 1;
	private static final int DELAY_TO_HIDE_GROUP_POP = 2;
	/**
	 * Values written to mState by gotoReconnect, gotoSelectAP and gotoSearchingOrConnecting.
	 */
	private static final int STATE_DISCONNECTED = 0x00;
	private static final int STATE_SEARCHING = 0x01;
	private static final int STATE_SELECTING_AP = 0x02;
	private static final int STATE_CONNECTING = 0x03;
	private static final int STATE_CONNECTED = 0x04;
	/** mSelectedAP saved the AP chosen to connect to */
	private ScanResult mSelectedAP;
	/** mErrorCode saved the error code with local connection failures */
	private int mErrorCode = 0;
	
	/** containerview  */
	private View mTitleContainerView, mConnectionsStatusContainerView, 
					mReconnectionContainer;
	private Button mConnectionstatusReconnectionView;
	private Button mResetShakeActionView;
	private Button mFaceMergeContainerView;
	//Moondial Button 
	private Button mBtnMoondialView;

	private View mErrorTipView;
	private View mConnectionstatusConnectionView;
	private Button mFaceDetectContainerView;
	private ImageView mSettingContainerView;
	private View mBottomSettingContainerView;

	private TextView mConnectionstatusContentView,mTutorialGuideView;
	private TextView mConnectionstatusGuideView;
	private TextView mConnectionTargetTextView;
	/* indicator used to show the connection progress animation */
	private View mAniButton1, mAniButton2, mAniButton3;
	/** AP name taken from the selected AP's SSID */
	private String mSelectedAPName;	
	/**
	 * Last list passed to onAPSearchCompleted; it may be null when the search returned nothing.
	 */
	private List<ScanResult> mAPList;
     
	/**
	 * Non-null only while a face merge countdown runs; stopCountDownTimer sets it back to null,
	 * and a new timer is only created while it is null, so at most one countdown exists.
	 */
	private CountDownTimer mTimer;
	
	/**
	 * Same two tutorial pages, with highlighted images in the enabled adapter and plain images in
	 * the disabled one; setPagerViewStatus picks one from the connection result.
	 */
	private TutorialViewPagerAdapter mEnabledTutorialAdapter,mDisabledTutorialAdapter;
	private ViewPager mViewPager;
	private RadioGroup mDotRadioGroup;
	/**
	 * Built once in init and reused for every broadcast; each send overwrites the extras it
	 * carries.
	 */
	private Intent mPositionerBroadcastIntent, mShakeIntent;
	private Intent mServiceIntent;
	private MDMIService mService;
	private MDMIController mMDMIController;
	/**
	 * mIsConnectAnimationPlaying stays true across onPause so onResume knows to restart the
	 * progress animation.
	 */
	private boolean mIsConnectAnimationPlaying,mIsConnected;
	private BroadcastReceiver mAPReceiver,mIsFirstSetPrivacyReceiver;
	
	private int mState = STATE_DISCONNECTED;
	
	private View mGroupPopView;
	
	/**
	 * Only ever goes from 0 to 1, so the jump to the second tutorial page happens once per
	 * activity instance.
	 */
	private int mConnectSuccessCount;   // connect success count
	/**
	 * Starts at 1 through init; the face merge click refuses to proceed while it is 1 or less.
	 */
	private int mUserCount;  // user count
	/**
	 * Receives the bound service asynchronously after bindService in onCreate; every use of
	 * mService and mMDMIController elsewhere depends on this having run.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
		
			// The cast assumes the service returns its in-process LocalBinder from onBind.
			mService = ((MDMIService.LocalBinder)service).getService();
			Logger.i(this, "mService is " + (mService == null));
			// Stores the service on the application object, so onResume, onShakeStarted and
			// onResetShakeAction can reach it through mApp.
			mApp.setService(mService);
			// set shake enable to begin shake detect
			mService.setShakeEnable(true);
			// get MDMIController from MDMIService
			mMDMIController = mService.getController();
			//only go on when the controller is available
			if(mMDMIController != null){	

				// The controller can already be connected when the service outlived an earlier
				// activity, so the search is skipped and the connected UI is shown at once.
				if (mMDMIController.isConnected()) {
					//directly update UI to show connect success
					Logger.i(this, "onServiceConnected enter and call setControlState");
					setControlState(true);
						
					// Sent without delay here, unlike the 3000 ms delay used after a fresh connect
					// in onConnectCompleted.
					mHandler.sendEmptyMessage(DELAY_TO_SHOW_TITLE);
				} else {
					
					// While privacy setup is still pending, the search is deferred;
					// mIsFirstSetPrivacyReceiver starts it once SetPrivacyActivity broadcasts
					// back.
					if(!Config.getInstance().isFirstSetPrivacy()){
						//when service connected success,just start to search AP
						startSearchAP();
					}else{
						// Opens SetPrivacyActivity one second after binding instead of searching.
						mHandler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								startActivity(new Intent(MainActivity.this, SetPrivacyActivity.class));
							}
						},1000);
					}			
				}
				if (mService != null) {
					// Gives the service the camera view held by the app, for device positioning.
					mService.setSurfaceViewForPositioning(mApp.getCameraView());
				}

				// On the first privacy run only, phones that fail PhoneIdentifier.isGestureSupport
				// get a toast, and gestures are switched off in Config.
				if(Config.getInstance().isFirstSetPrivacy()){
					if(!PhoneIdentifier.isGestureSupport()){
						Toast.makeText(MainActivity.this,MainActivity.this.getText(R.string.not_support_phone_detection),
								Toast.LENGTH_LONG).show();
						Config.getInstance().setIsGestureEnabled(false);
					}
				}

			}else{
				Logger.i(this, "mMDMIController is null");
			}
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears only mService; mMDMIController and the copy stored on mApp keep their
			// references.
			mService = null;				
		}
	};
	
	/**
	 * Runs delayed UI transitions on the main thread; each case checks the connection again
	 * because it may have changed during the delay.
	 */
	private Handler mHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Fades the status container out. The connection is checked once more when the
			// animation ends, because the link can drop during the animation; in that case the
			// reconnect view is shown instead.
			case DELAY_TO_SHOW_TITLE:{
				Logger.i(this, "DELAY_TO_SHOW_TITLE");
				if(mMDMIController.isConnected()) {
					Animation outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.out);
					mConnectionsStatusContainerView.startAnimation(outAnimation);
					outAnimation.setAnimationListener(new AnimationListener() {					
						@Override
						public void onAnimationStart(Animation animation) {
						}					
						@Override
						public void onAnimationRepeat(Animation animation) {
						}					
						@Override
						public void onAnimationEnd(Animation animation) {
							if (mMDMIController.isConnected()) {
								mConnectionsStatusContainerView.setVisibility(View.GONE);
								setPagerViewStatus(true);
								mBottomSettingContainerView.setVisibility(View.GONE);
								//guide user to known how to flatwise
								if (mConnectSuccessCount == 0) {
									mViewPager.setCurrentItem(1, true);
									mConnectSuccessCount++;
								}
								
							} else {
								gotoReconnect();
							}
						}
					});
				} else {
					gotoReconnect();
				}
				break;
			}
			case DELAY_TO_SHOW_RECONNECTION:{
				Logger.i(this, "DELAY_TO_SHOW_RECONNECTION");
				// Shows the reconnect view only if no connection arrived during the 2000 ms delay.
				if(!mMDMIController.isConnected()) {
					gotoReconnect();
				}
				break;
			}	
			case DELAY_TO_HIDE_GROUP_POP:
				hideGroupPopWithAnimation();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Sets up the layout, listeners, service binding and the two broadcast receivers, and records
	 * the screen size on the app object.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		Logger.i(MainActivity.class, "------------------------onCreate,TaskID:" + getTaskId());
		// Must run before onServiceConnected calls PhoneIdentifier.isGestureSupport.
		PhoneIdentifier.init();
		
		setContentView(R.layout.activity_main);
		super.onCreate(savedInstanceState);
		// setListener dereferences view fields that are assigned only in init, so it must run
		// after init has filled them.
		setListener();
		// bind service
		mServiceIntent = new Intent(this,MDMIService.class);
		// BIND_AUTO_CREATE creates the service if needed; the result arrives later in mConnection.
		bindService(mServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
		
		mAPReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {
				// Result of SelectApActivity: a chosen AP starts the connection, and a missing
				// extra means nothing was picked, so the reconnect view is shown.
				ScanResult selectAP = intent.getParcelableExtra("selectedAP");
				if(selectAP != null) {
					mSelectedAP = selectAP;
					startConnectAP();
				} else {	
					gotoReconnect();
				}
			}
		};
		registerAppReceiver(mAPReceiver, new IntentFilter("com.lenovo.aura.mdmi.apSelected"));
		//registering broadcast of isFirstSetPrivacyReceiver
		mIsFirstSetPrivacyReceiver = new BroadcastReceiver() {						
			@Override
			public void onReceive(Context context, Intent intent) {				
					// Any broadcast on this action starts a search; the intent contents are
					// ignored.
					startSearchAP();
			}
		};
		registerAppReceiver(mIsFirstSetPrivacyReceiver, new IntentFilter("com.lenovo.aura.mdmi.SetPrivacyActivity.isFirstSetPrivacy"));
		
		//record the width,height of the screen
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mApp.screenWidth = dm.widthPixels;
		mApp.screenHeight = dm.heightPixels;
	}
	
	private void setListener() {
		mConnectionstatusReconnectionView.setOnClickListener(this);
		mResetShakeActionView.setOnClickListener(this);
		mSettingContainerView.setOnClickListener(this);
		mFaceMergeContainerView.setOnClickListener(this);
		mFaceDetectContainerView.setOnClickListener(this);
		mErrorTipView.setOnClickListener(this);
		mBtnMoondialView.setOnClickListener(this);
		mBottomSettingContainerView.setOnClickListener(this);
	}
	
	/**
	 * Moves the three indicator views along X on an endless 1.5 s loop. The distance is scaled by
	 * density: at density 2.0, view 1 goes from -10 to 120 px, view 2 to 240 px and view 3 to 360
	 * px, so later dots move faster and spread out.
	 */
	private void startConnectAnimation() {
		mIsConnectAnimationPlaying = true;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// After onPause cancels it, the view still holds its animation, so reset and start restart
		// it instead of creating a new one.
		Animation ani1 = mAniButton1.getAnimation();
		if(ani1 != null) {
			ani1.reset();
			ani1.start();
		} else {
			ani1 = new TranslateAnimation(-10,60*dm.density,0,0);
			ani1.setDuration(1500);
			LinearInterpolator lp = new LinearInterpolator();
			ani1.setInterpolator(lp);
			ani1.setRepeatCount(Animation.INFINITE);
			ani1.setRepeatMode(Animation.RESTART);		
			mAniButton1.startAnimation(ani1);
		}
		Animation ani2 = mAniButton2.getAnimation();
		if(ani2 != null) {
			ani2.reset();
			ani2.start();
		} else {
			ani2 = new TranslateAnimation(0,60*2*dm.density,0,0);
			ani2.setDuration(1500);
			LinearInterpolator lp = new LinearInterpolator();
			ani2.setInterpolator(lp);
			ani2.setRepeatCount(Animation.INFINITE);
			ani2.setRepeatMode(Animation.RESTART);	
			mAniButton2.startAnimation(ani2);
		}
		Animation ani3 = mAniButton3.getAnimation();
		if(ani3 != null) {
			ani3.reset();
			ani3.start();
		} else {
			ani3 = new TranslateAnimation(0,60*3*dm.density,0,0);
			ani3.setDuration(1500);
			LinearInterpolator lp = new LinearInterpolator();
			ani3.setInterpolator(lp);
			ani3.setRepeatCount(Animation.INFINITE);
			ani3.setRepeatMode(Animation.RESTART);	
			mAniButton3.startAnimation(ani3);
		}
	}
	
	/**
	 * isNeedResume true (from onPause) cancels the animations but keeps mIsConnectAnimationPlaying
	 * set, so onResume restarts them.
	 */
	private void stopConnectAnimation(boolean isNeedResume) {
		if(!isNeedResume) {
			mIsConnectAnimationPlaying = false;
		}
		Animation ani1 = mAniButton1.getAnimation();
		if(ani1 != null) {
			ani1.cancel();
		}
		Animation ani2 = mAniButton2.getAnimation();
		if(ani2 != null) {
			ani2.cancel();
		}
		Animation ani3 = mAniButton3.getAnimation();
		if(ani3 != null) {
			ani3.cancel();
		}
	}
	
	/**
	 * Looks up the views and sets their start state. The feature buttons stay disabled until
	 * setControlState, setUserCount or the shake callbacks enable them.
	 */
	@Override
	protected void init() {
		super.init();

		mGroupPopView = findViewById(R.id.take_group_pop);
		
		mIsConnectAnimationPlaying = false;
		mAniButton1 = findViewById(R.id.animation_button1);
		mAniButton2 = findViewById(R.id.animation_button2);
		mAniButton3 = findViewById(R.id.animation_button3);
		
		mConnectionTargetTextView = (TextView) this.findViewById(R.id.main_connection_target);

		mDotRadioGroup = (RadioGroup) this.findViewById(R.id.main_dot_radioGroup);
		mBottomSettingContainerView = this.findViewById(R.id.main_bottom_settingscontainer);
		
		
		
		mTitleContainerView = findViewById(R.id.main_title_container);	
		mConnectionsStatusContainerView = findViewById(R.id.main_connectionstatus_container);	    
		mConnectionstatusContentView = (TextView) findViewById(R.id.main_connectionstatus_content); 
		mReconnectionContainer = findViewById(R.id.main_reconnection_container);
		mErrorTipView = findViewById(R.id.main_error_tip);
		mConnectionstatusConnectionView = findViewById(R.id.main_connectionstatus_connection);
		mConnectionstatusReconnectionView = (Button) findViewById(R.id.main_connectionstatus_reconnection);
		mResetShakeActionView = (Button) findViewById(R.id.main_resetshakeaction);
		// Enabled later only when the controller reports canResetShakeAction.
		mResetShakeActionView.setEnabled(false);


		

		mBtnMoondialView = (Button) findViewById(R.id.main_moondial);
		mBtnMoondialView.setEnabled(false);
		
		mTutorialGuideView = (TextView) findViewById(R.id.main_tutorial_guide);
		
		
		mConnectionstatusGuideView = (TextView) findViewById(R.id.main_connectionstatus_guide);

		mTitleContainerView.setVisibility(View.VISIBLE);
		mConnectionsStatusContainerView.setVisibility(View.INVISIBLE);
		mSettingContainerView = (ImageView) findViewById(R.id.main_setting);
		mFaceMergeContainerView = (Button) findViewById(R.id.main_FaceMerage);
		mFaceMergeContainerView.setEnabled(false);
		mFaceMergeContainerView.setActivated(false);
		
		mFaceDetectContainerView = (Button) findViewById(R.id.main_ScanFace);
		mFaceDetectContainerView.setEnabled(false);
		
		mTutorialGuideView.setText(this.getString(R.string.shake_and_share));
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mEnabledTutorialAdapter = new TutorialViewPagerAdapter(this,
				new int[] { R.drawable.guide_shake_hl,
						R.drawable.guide_flatwise_hl });
		mDisabledTutorialAdapter = new TutorialViewPagerAdapter(this,
				new int[] { R.drawable.guide_shake, R.drawable.guide_flatwise });
		// Starts with the plain images; setPagerViewStatus(true) switches to the highlighted set
		// after a connect.
		mViewPager.setAdapter(mDisabledTutorialAdapter);		
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {	
			@Override
			public void onPageSelected(int arg0) {
				// Page 0 shows the shake text and page 1 the flatwise text; the matching dot is
				// checked only if the group has that many children.
				switch (arg0)
				{
				case 0:
					mTutorialGuideView.setText(MainActivity.this.getString(R.string.shake_and_share));
					break;
				case 1:
					mTutorialGuideView.setText(MainActivity.this.getString(R.string.keep_flatwise_and_positioning));
					break;
				default:
					break;
				}
				if (arg0 < mDotRadioGroup.getChildCount()) {
					((RadioButton) mDotRadioGroup.getChildAt(arg0)).setChecked(true);
				}
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
			
		});
		
		mPositionerBroadcastIntent = new Intent(ACTION_POSITIONING);
		
		mShakeIntent = new Intent(ACTION_SHAKE);
		// A count of 1 leaves the face merge button disabled.
		setUserCount(1);
	}
		
	/**
	 * Branches on the number of matching APs: none records ERROR_AP_NOT_FOUND and shows the
	 * reconnect view; exactly one connects directly; several open the picker and post a
	 * notification, and the choice returns through mAPReceiver.
	 */
	@Override
	public void onAPSearchCompleted(List<ScanResult> apList) {
		this.mAPList = apList;
		if(mAPList == null || mAPList.size() == 0) {
			mErrorCode = MDMIController.ERROR_AP_NOT_FOUND;
			gotoReconnect();
		} else if(mAPList.size() == 1) {
			mSelectedAP = mAPList.get(0);
			startConnectAP();
		} else if(mAPList.size() > 1) {
			gotoSelectAP(mAPList);
			multipleApNotification(mAPList);
		}
	}

	@Override
	public void onStartReconnect() {
		//set UI gotoSearchingOrConnecting(true/false)
		//for true: during searching ap
		//for false: during connecting ap
		gotoSearchingOrConnecting(false);
	}
	
	/**
	 * The UI changes only when the controller accepts the search; on false, or before the service
	 * is bound, the screen stays as it was.
	 */
	private void startSearchAP() {
		if(mMDMIController != null && mMDMIController.startSearchAP()) {
			gotoSearchingOrConnecting(true);
		}
	}
	
	/**
	 * After connectAP accepts, a toast warns when checkAP flags the AP. The AP name is the second
	 * underscore field of the SSID, so "X_Kitchen_01" gives "Kitchen"; an SSID with fewer than
	 * three fields keeps the previous name. The name is also stored on the service, so
	 * setControlState can recover it after the activity is recreated.
	 */
	private void startConnectAP() {			
		if(mMDMIController != null && mMDMIController.connectAP(mSelectedAP)) {
			if(mMDMIController.checkAP(mSelectedAP)){
					Toast.makeText(this, R.string.noise_AP, Toast.LENGTH_LONG).show();
			}
			String[] split = mSelectedAP.SSID.split("_");
			if((split != null) &&(split.length >= 3 )) {
				mSelectedAPName = split[1];
				Logger.i(this, "startConnectAP mSelectedAPName is:" + mSelectedAPName);
				if(mService != null) {
					mService.setSelectedAPName(mSelectedAPName);
				}
			}
			gotoSearchingOrConnecting(false);
		}	
	}
	
	/**
	 * The cast requires apList to be an ArrayList at runtime.
	 */
	private void multipleApNotification(List<ScanResult> apList) {
		
		Intent resultIntent = new Intent(this, NotifacationActity.class);
		resultIntent.putParcelableArrayListExtra("apList",(ArrayList<ScanResult>) apList);
		mService.updateNotification(getText(R.string.ap_found), 
				getText(R.string.multi_ap_found_select), 
				getText(R.string.touch_select_ap), 
				resultIntent);
	}

	
	/**
	 * Enables the feature buttons from the connect result. Moondial additionally needs the service
	 * and a hidden device agent, which onDeviceAgentVisibilityChanged later keeps in step.
	 */
	private void setControlState(boolean bSuccess) {
		mBtnMoondialView.setEnabled(bSuccess && (mService != null) && (!mService.getController().isDeviceAgentVisible()));
		mFaceMergeContainerView.setEnabled(bSuccess);
	    mFaceDetectContainerView.setEnabled(bSuccess); 
		
	    // log when the connection state is reported as connected again
	    if ( mIsConnected && (mIsConnected == bSuccess) ) {
	    	Logger.i(this, "setControlState. connection status is connected. has no change");
	    }
	    mIsConnected = bSuccess;
	    if(bSuccess && (mService != null)) {
	    	// mSelectedAPName is null when this activity never ran startConnectAP, for example
	    	// when the service was already connected, so it is read back from the service.
	    	if(mSelectedAPName == null) {
	    		Logger.i(this, "setControlState mSelectedAPName is null and mService.getSelectedAPName:" + mService.getSelectedAPName());
	    		mSelectedAPName = mService.getSelectedAPName();
	    	}
    		mService.updateNotification(getText(R.string.connected_to) + mSelectedAPName,
    				getText(R.string.connected_to) + mSelectedAPName, 
    				getText(R.string.start_identify_gesture_and_share), 
    				new Intent(this, NotifacationActity.class));
    	}
		if (bSuccess) {
			Logger.i(this, "setControlState mSelectedAPName is:" + mSelectedAPName);
			if (mSelectedAPName == null && mService != null) {
				Logger.i(this, "setControlState mSelectedAPName is null and mService.getSelectedAPName:" + mService.getSelectedAPName());
				mSelectedAPName = mService.getSelectedAPName();
			}
			mConnectionTargetTextView.setVisibility(View.VISIBLE) ;
			mConnectionTargetTextView.setText(getString(R.string.connected_to) + mSelectedAPName);
		}
	}

	/**
	 * Shows the result in the status container, then schedules the next view: on success
	 * DELAY_TO_SHOW_TITLE after 3000 ms, on failure DELAY_TO_SHOW_RECONNECTION after 2000 ms. Any
	 * face merge countdown is ended.
	 */
	@Override
	public void onConnectCompleted(boolean bSuccess,int errorCode) {
		Logger.i(this, "onConnectCompleted enter and call setControlState");
		setControlState(bSuccess);
		mErrorCode = errorCode;
	
		mConnectionstatusConnectionView.setVisibility(View.VISIBLE);
		mReconnectionContainer.setVisibility(View.INVISIBLE);
		
		//stop animation
		stopConnectAnimation(false);	
		//update text string
		mConnectionstatusContentView.setText(bSuccess?getString(R.string.connection_success):getString(R.string.connection_fail));
		mConnectionstatusGuideView.setText(bSuccess?getString(R.string.connected_to) + mSelectedAPName:getString(R.string.reconnect));
		Message message = mHandler.obtainMessage();  
		message.what = bSuccess ? DELAY_TO_SHOW_TITLE : DELAY_TO_SHOW_RECONNECTION;
		mHandler.sendMessageDelayed(message, bSuccess?3000:2000);  
		
		if(!bSuccess) {
			mResetShakeActionView.setEnabled(false);
		}

		stopCountDownTimer();
	}
	
    /**
     * Sets the text grey for connected or lighter grey for disconnected, returns to page 0 and its
     * dot, and swaps the adapter, which rebuilds the pager pages.
     */
    private void setPagerViewStatus(boolean success){
    	mTutorialGuideView.setTextColor(success?0xFF838383:0xFFA9A9A9);
    	mTutorialGuideView.setText(this.getString(R.string.shake_and_share));
    	if (mDotRadioGroup.getChildCount() > 0) {
			((RadioButton) mDotRadioGroup.getChildAt(0)).setChecked(true);
		}
    	mViewPager.setAdapter(success ? mEnabledTutorialAdapter : mDisabledTutorialAdapter);	
    }
	/**
	 * Shows the reconnect view, disables every connection-dependent button, hides the target label
	 * and ends any face merge countdown.
	 */
	@Override
	public void onDisconnected() {
		gotoReconnect();
		mResetShakeActionView.setEnabled(false);
		mBtnMoondialView.setEnabled(false);
		mFaceMergeContainerView.setEnabled(false);
		mFaceDetectContainerView.setEnabled(false);
		mConnectionTargetTextView.setVisibility(View.GONE) ;

		stopCountDownTimer();
	}

	@Override
	public void onNoHeartBeatWarning(int times) {
		Toast.makeText(this, getText(R.string.no_heart_beat_warning) + " " + times, Toast.LENGTH_LONG).show();
	}

	/**
	 * Rebroadcasts positioning state through the reused intent, with both extras replaced on each
	 * call.
	 */
	@Override
	public void onPositioningStateChanged(int state, int stateInfo) {
		mPositionerBroadcastIntent.putExtra(EXTRA_POSITIONING_STATE, state);
		mPositionerBroadcastIntent.putExtra(EXTRA_POSITIONING_STATE_INFO, stateInfo);
		sendBroadcast(mPositionerBroadcastIntent);
	}

	/**
	 * Only the three image errors produce a toast; other codes are ignored.
	 */
	@Override
	public void onPositioningError(int error) {
		switch(error) {
		case DevicePositioner.ERROR_DARK_IMAGE:
			Toast.makeText(this, getText(R.string.error_dark_image), Toast.LENGTH_LONG).show();
			break;
		case DevicePositioner.ERROR_LIGHT_IMAGE:
			Toast.makeText(this, getText(R.string.error_light_image), Toast.LENGTH_LONG).show();
			break;
		case DevicePositioner.ERROR_COLOR_SHIFT:
			Toast.makeText(this, getText(R.string.error_color_shift), Toast.LENGTH_LONG).show();
			break;
			default:
			break;
		}
	}

	/**
	 * Controller callback, separate from the lifecycle onDestroy: stops both timers and exits the
	 * app through mApp.
	 */
	@Override
	public void onDestroyed() {	
		stopCountDownTimer();
		stopDestroyTimer();
		mApp.exitApp();
	}
	
	@Override
	public void onShakeCompleted(){
		mShakeIntent.putExtra(EXTRA_SHAKE_STATE, STATE_SHAKE_COMPLETED);
		sendBroadcast(mShakeIntent);
	}
	
	/**
	 * A visible device agent disables moondial; clicking moondial asks the controller to show it.
	 */
	@Override
	public void onDeviceAgentVisibilityChanged(boolean bVisible) {
		mBtnMoondialView.setEnabled(!bVisible);
	}
	
	/**
	 * Both shake callbacks refresh the reset button from canResetShakeAction, and only while
	 * service and controller exist.
	 */
	@Override
	protected void onShakeStarted() {
		if(mApp.getService() != null && mApp.getService().getController() != null) {
			mResetShakeActionView.setEnabled(mApp.getService().getController().canResetShakeAction());
		}
	}

	@Override
	protected void onResetShakeAction() {
		if(mApp.getService() != null && mApp.getService().getController() != null) {
			mResetShakeActionView.setEnabled(mApp.getService().getController().canResetShakeAction());
		}
	}
	
	@Override
	public void onUserChange(int userCount) {
		setUserCount(userCount);
	}

	/**
	 * A begin command starts a session only when the controller is in FACE_MERGE_ENTRYING and no
	 * countdown runs, so repeated begin messages are ignored. Each tick shows whole seconds left;
	 * 42500 ms gives "(42s)". An end command stops the countdown and restores the connected
	 * notification. The base class still gets every message.
	 */
	@Override
	public void onReceivedPhotoMergeMessage(FaceInfo info) {
		Logger.i(this, "onReceivedPhotoMergeMessage ,command is " + info.getCommand() +", state is " + mApp.getService().getController().getFaceMergeState());
		if((info.getCommandtype() == FaceInfo.FACE_MERGE_BEGIN) && (mApp.getService().getController().getFaceMergeState() == MDMIController.FACE_MERGE_ENTRYING)){
			
			if(mTimer==null){
				// 60 second face merge countdown, ticking every second
				mTimer = new CountDownTimer(60000L, 1000L) {		
					@Override
					public void onTick(long millisUntilFinished) { 
						mFaceMergeContainerView.setText(MainActivity.this.getString(R.string.facemerage) 
								+ "("+(int)(millisUntilFinished / 1000L) + "s)");
						
					}
					
					@Override
					public void onFinish() {
						stopCountDownTimer();
					}
				}.start();

			    mFaceMergeContainerView.setText(getString(R.string.facemerage) + "(60s)");
			    // Must come before showGroupPopWithAnimation, which only shows the popup when this
			    // button is activated.
			    mFaceMergeContainerView.setActivated(true);			    
				showGroupPopWithAnimation();
			    mService.updateNotification(getText(R.string.face_merge_notify), 
			    		getText(R.string.connected_to) + mSelectedAPName, 
			    		getString(R.string.face_merge_notify), 
	    				new Intent(this, NotifacationActity.class));
			}				
		} else if(info.getCommandtype() == FaceInfo.FACE_MERGE_END) {
			// merge finished, stop the countdown
			stopCountDownTimer();			
			mService.updateNotification(getText(R.string.start_identify_gesture_and_share) + mService.getSelectedAPName(), 
					getText(R.string.connected_to) + mService.getSelectedAPName(), 
					getText(R.string.start_identify_gesture_and_share), 
					new Intent(this, NotifacationActity.class));
		} 
		super.onReceivedPhotoMergeMessage(info);
	}

	/**
	 * Does nothing to the timer when none is running, but always resets the button text and state
	 * and hides the popup.
	 */
	private void stopCountDownTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer=null;
		}
		mFaceMergeContainerView.setText(getString(R.string.facemerage));
		mFaceMergeContainerView.setActivated(false);
		hideGroupPopWithAnimation();
	}

	/**
	 * Settings and scan-face clicks go straight to gotoActivity; face merge first checks the user
	 * count.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_setting:
		case R.id.main_ScanFace:
		case R.id.main_bottom_settingscontainer:
			gotoActivity(v.getId());
			break;
		case R.id.main_connectionstatus_reconnection:
			startSearchAP();
			break;
		// Maps mErrorCode to feedback: AP not found and TCP errors show a text dialog, an AP
		// connection error shows the Wi-Fi dialog and leaves the switch at once, and any other
		// code shows nothing.
		case R.id.main_error_tip:{	
			String errorInfo = null;	
			if(mErrorCode == MDMIController.ERROR_AP_NOT_FOUND)
			errorInfo = this.getString(R.string.ap_not_found);
			else if(mErrorCode == MDMIController.ERROR_AP_CONNECTION) {
				showWifiErrorDialog();
				break;
				}
			else if(mErrorCode == MDMIController.ERROR_TCP_CONNECTION)
				errorInfo = this.getString(R.string.tcp_connection_error);
			if(errorInfo != null) {
				showNotifyDialog(true, false, true, false, getString(R.string.ok), 
					"", "", errorInfo);
			}
			break;
		}
		case R.id.main_resetshakeaction:
			// Resets first, then re-reads canResetShakeAction so the button shows the new state.
			mMDMIController.resetShakeAction();
			onResetShakeAction();
			Toast.makeText(this, getText(R.string.reshake_notice), Toast.LENGTH_SHORT).show();
			break;	
		case R.id.main_moondial:
			mMDMIController.setDeviceAgentVisibility(true, true);
				break;
		// Stops any running countdown and popup. With one user or none, it shows an explanation
		// and disables the button; setUserCount enables it again once more than one user is
		// reported.
		case R.id.main_FaceMerage:
			//dismiss an active popup
			stopCountDownTimer();

			Logger.i(this, "facemerage click,user number is "+ getUserCount());
			if (getUserCount() <= 1) {
				 // show a popup to notify users the "merge photo" is not enable due to only one user.
				this.showPhotoDialog(0,
						getText(R.string.facemerage).toString(),
						getText(R.string.face_merge_one_user).toString(), false, getText(R.string.face_merge_time_out_confirm).toString(),
						null,null);
				mFaceMergeContainerView.setEnabled(false);
				break;
			}
			gotoActivity(v.getId());
			break;
		default:			
			break;
		}
	}
	
	/**
	 * Back toggles mAppMenuView instead of leaving the screen and returns true, so the default
	 * back handling never runs; other keys go to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch(keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if(mAppMenuView.isShown()) {
				mAppMenuView.setVisibility(View.GONE);
			} else {
				mAppMenuView.setVisibility(View.VISIBLE);
			}
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}
	
	/**
	 * Ids without a case start nothing.
	 */
	private void gotoActivity(int activityID)
	{
		switch(activityID) {
		case R.id.main_setting:
		case R.id.main_bottom_settingscontainer:
			startActivity(new Intent(this, SettingsActivity.class));
			break;
		case R.id.main_ScanFace:
			startActivity(new Intent(this, ScanFaceActivity.class));
			break;
		case R.id.main_FaceMerage:
			startActivity(new Intent(this, FaceMergeActivity.class));
			break;
		}		
	}
	
	/**
	 * The picker reports its choice by broadcast, which mAPReceiver handles.
	 */
	private void gotoSelectAP(List<ScanResult> apList) {
		mState = STATE_SELECTING_AP;
		Intent intent = new Intent(this, SelectApActivity.class);
		intent.putParcelableArrayListExtra("apList", (ArrayList<ScanResult>) apList);
		startActivity(intent);
	}	
	
	/**
	 * Switches to the reconnect view and notification. The error tip is visible only while
	 * mErrorCode is non-zero, so a search or connect error stays reachable through its click.
	 */
	private void gotoReconnect() {
		Logger.i(this, "goto reconnect UI");
		mState = STATE_DISCONNECTED;
		mIsConnected = false;
		showConnectionsStatusContainerViewWithAnim();
		mConnectionstatusConnectionView.setVisibility(View.INVISIBLE);
		mReconnectionContainer.setVisibility(View.VISIBLE);
		
		mErrorTipView.setVisibility((mErrorCode != 0)?View.VISIBLE:View.INVISIBLE);
		
		stopConnectAnimation(false);
		
		setPagerViewStatus(false);
		
		mService.updateNotification(getText(R.string.connection_fail), 
				getText(R.string.connection_fail), 
				getText(R.string.touch_reconnect), 
				new Intent(this, NotifacationActity.class));
	}
	
	/**
	 * true shows the searching text and false the connecting text with the AP name, both with the
	 * running progress animation and matching notification text.
	 */
	private void gotoSearchingOrConnecting(boolean isSearchingOrConnecting) {	
		Logger.i(this, "go to searching or connecting UI");
		mState = isSearchingOrConnecting?STATE_SEARCHING:STATE_CONNECTING;
		mIsConnected = false;
		showConnectionsStatusContainerViewWithAnim();
		mConnectionstatusConnectionView.setVisibility(View.VISIBLE);
		mReconnectionContainer.setVisibility(View.INVISIBLE);
		
		mConnectionstatusContentView.setText(getString(isSearchingOrConnecting?R.string.searching_ap:R.string.connecting));
		mConnectionstatusGuideView.setText(getString(R.string.waiting_for_connection_success));
		startConnectAnimation();
		
		mService.updateNotification(isSearchingOrConnecting?getText(R.string.searching_ap):
			getText(R.string.connecting) + mSelectedAPName, 
				isSearchingOrConnecting?getText(R.string.searching_ap):
					getText(R.string.connecting) + mSelectedAPName, 
    					"", new Intent(this, NotifacationActity.class));
	}

	/**
	 * Slides the status container in only when it is not already visible; it and the bottom
	 * settings become visible when the animation ends.
	 */
	private void showConnectionsStatusContainerViewWithAnim() {
		if(mConnectionsStatusContainerView.getVisibility() != View.VISIBLE) {
			Animation outAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.in);
			mConnectionsStatusContainerView.startAnimation(outAnimation);
			outAnimation.setAnimationListener(new AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}					
				@Override
				public void onAnimationRepeat(Animation animation) {
				}					
				@Override
				public void onAnimationEnd(Animation animation) {
					mConnectionsStatusContainerView.setVisibility(View.VISIBLE);
					mBottomSettingContainerView.setVisibility(View.VISIBLE);
					}
				});
			}
	}	
	
	/**
	 * Shows the popup again if a face merge is active, and restarts the progress animation stopped
	 * in onPause. While first-run privacy is pending, SetPrivacyActivity opens on every resume
	 * once the controller is bound.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showGroupPopWithAnimation();
		if(mIsConnectAnimationPlaying) {
			startConnectAnimation();
		}
		
		if(mApp.getService() != null && mApp.getService().getController() != null) {
			mResetShakeActionView.setEnabled(mApp.getService().getController().canResetShakeAction());
		}
		//on first run, show the privacy settings once the controller is available
		if (Config.getInstance().isFirstSetPrivacy() && (mMDMIController != null)) {
			startActivity(new Intent(this, SetPrivacyActivity.class));				
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(mIsConnectAnimationPlaying) {
			stopConnectAnimation(true);
		}
	}
	
	/**
	 * Undoes what onCreate registered: both receivers and the service binding.
	 */
	@Override
	protected void onDestroy() {
	
		unregisterReceiver(mAPReceiver);
		unregisterReceiver(mIsFirstSetPrivacyReceiver);
		unbindService(mConnection);
		super.onDestroy();
	}
	
	/**
	 * Only enables face merge for counts above one; lower counts never disable it here.
	 */
	public void setUserCount(int count) {
		Logger.i(this, "set user count ,count is " + count);
		mUserCount=count;
		if (count > 1){
			mFaceMergeContainerView.setEnabled(true);
		}
	}

	public int getUserCount() {
		return mUserCount;
	}
	
	// group pop animations
	private void showGroupPopWithAnimation() {
		// Fades the popup in over 1000 ms only while it is hidden and a face merge is active, and
		// queues an automatic hide after 5000 ms.
		if((mGroupPopView.getVisibility() != View.VISIBLE) && mFaceMergeContainerView.isActivated()) {
			AlphaAnimation showAlphaAnimation = new AlphaAnimation(0, 1);
			showAlphaAnimation.setDuration(1000);
			showAlphaAnimation.setFillAfter(true);
			showAlphaAnimation.setAnimationListener(new AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {
				}					
				@Override
				public void onAnimationRepeat(Animation animation) {
				}					
				@Override
				public void onAnimationEnd(Animation animation) {
					
					mGroupPopView.setVisibility(View.VISIBLE);
					}
				});				
			// Made visible before the fade so the alpha change is drawn; setFillAfter keeps the
			// end opacity.
			mGroupPopView.setVisibility(View.VISIBLE);
			mGroupPopView.startAnimation(showAlphaAnimation);	
			mHandler.sendEmptyMessageDelayed(DELAY_TO_HIDE_GROUP_POP,5000);
		}
	}
	private void hideGroupPopWithAnimation() {
		// Removes any pending automatic hide, so a queued message cannot hide a popup shown again
		// later.
		mHandler.removeMessages(DELAY_TO_HIDE_GROUP_POP);
		if(mGroupPopView.getVisibility() == View.VISIBLE) {
			AlphaAnimation hideAlphaAnimation = new AlphaAnimation(1, 0);
			hideAlphaAnimation.setDuration(1000);
			hideAlphaAnimation.setFillAfter(true);
			hideAlphaAnimation.setAnimationListener(new AnimationListener() {					
				@Override
				public void onAnimationStart(Animation animation) {}					
				@Override
				public void onAnimationRepeat(Animation animation) {}					
				@Override
				public void onAnimationEnd(Animation animation) {
					mGroupPopView.setVisibility(View.INVISIBLE);}
				});	
			mGroupPopView.setVisibility(View.INVISIBLE);
			mGroupPopView.startAnimation(hideAlphaAnimation);		
		}
	}

}
