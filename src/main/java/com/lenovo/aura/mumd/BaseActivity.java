/*
 * Base screen for the app's activities. It installs a process-wide crash handler and shows one
 * shared AlertDialog whose window content switches between a gesture/notice panel, a quit panel
 * and a photo panel, all from one inflated layout, plus a separate Wi-Fi error view. While the
 * activity is resumed it listens for shake and positioning broadcasts, and it moves the App's
 * shared camera view into its own root. Every hide of the dialog goes through
 * operationOnDialogHidden, which keeps or deletes a pending merged photo and may finish the
 * activity. The IMDMIListener callbacks do nothing unless a subclass overrides them, except the
 * photo-merge result.
 */
package com.lenovo.aura.mumd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.aura.mumd.sdk.Config;
import com.lenovo.aura.mumd.sdk.FaceInfo;
import com.lenovo.aura.mumd.sdk.IMDMIListener;
import com.lenovo.aura.mumd.sdk.Logger;
import com.lenovo.aura.mumd.sdk.MDMIController;
import com.lenovo.aura.mumd.sdk.media.MediaFileManager;
import com.lenovo.aura.mumd.sdk.media.MediaHelper;
import com.lenovo.aura.mumd.sdk.positioning.DevicePositioner;

import java.io.File;
import java.util.HashSet;
import java.util.List;

/**
 * Subclasses get onShakeStarted and onResetShakeAction as hooks, and can override any
 * IMDMIListener callback.
 */
public class BaseActivity extends Activity implements IMDMIListener {

	/**
	 * Broadcast action and extras read by mGSensorReceiver. STATE_SHAKE_NOPUBLICPHOTO can also be
	 * set locally when connected with an empty public photo zone.
	 */
	public final static String ACTION_SHAKE = "com.lenovo.aura.mdmi.MDMIService.shakestate";
	public final static String EXTRA_SHAKE_STATE = "shakestate";
	public final static int STATE_SHAKE_START = 0;
	public final static int STATE_SHAKE_STOP = 1;
	public final static int STATE_SHAKE_COMPLETED = 2;
	public final static int STATE_SHAKE_NOPUBLICPHOTO = 3;

	/**
	 * The positioning state extra is compared against DevicePositioner states, and the info extra
	 * against its error codes.
	 */
	public final static String ACTION_POSITIONING = "com.lenovo.aura.mdmi.MainActivity.positionstate";
	public final static String EXTRA_POSITIONING_STATE = "positionstate";
	public final static String EXTRA_POSITIONING_STATE_INFO = "positionstateinfo";

	/**
	 * DESTROY_DELAY is in milliseconds and used by startDestroyTimer; the two MSG codes are
	 * handled by mHandler.
	 */
	private static final int DESTROY_DELAY = 3000;
	private static final int MSG_DESTROY = 1;
	private static final int MSG_HIDE_NOTICE = 0;
	

	protected View mAppMenuView;
	protected View mQuitView;
	protected Button mAppDialogGestureButtonView;
	protected TextView mAppDialogGestureContentView;
	protected ProgressBar mAppDialogGestureProgressView;

	protected App mApp;

	protected AlertDialog mAlertDialog;

	private AlertDialog.Builder mBuilder;
	private View mAppDialogQuitContainerView;
	private View mAppDialogGestureContainerView;
	private View mAppDialogGestureButtonsContainerView;
	private Button mAppDialogGestureLeftButtonView;
	private Button mAppDialogGestureRightButtonView;

	private View mAppDialogPhotoContainerView;
	protected TextView mAppDialogPhotoContentView;
	private Button mAppDialogPhotoButtonView;

	private Button mAppDialogPhotoLeftButtonView;

	private Button mAppDialogPhotoRightButtonView;

	private View mAppDialogPhotoButtonsContainerView;

	private ImageView mAppDialogPhotoContentImageView;

	protected TextView mAppDialogPhotoTitleTextView;

	/**
	 * When true, the next hide of the dialog finishes this activity. operationOnDialogHidden
	 * clears it first, so this happens only once.
	 */
	protected boolean mIsNeedToKillActivity = false;

	/**
	 * Set by onReceivedPhotoMergeMessage and by the photo buttons, then read and cleared in
	 * operationOnDialogHidden.
	 */
	protected boolean mIsNeedToModifyFile = false;
	protected boolean mIsSaveFile = false;

	/**
	 * Merged photo waiting for the user's keep or discard choice; it is null when nothing is
	 * pending.
	 */
	private File mReceiveFile;

	/**
	 * Photo dialog kind; the two photo buttons change mIsSaveFile only when it equals
	 * MSG_EXTERNAL_RECEIVED.
	 */
	private int mPhotoMsgType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		Logger.i(this, "onCreate,TaskID:" + getTaskId());

		// 设置一个exception handler
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				try {
					mApp.getService().stopSelf();
				} catch (Exception e) {
					e.printStackTrace();
				}

				Logger.e(this, "FATAL exception", ex);
				android.os.Process.killProcess(android.os.Process.myPid());

			}

		});

		super.onCreate(savedInstanceState);

		// Must run before setExitLayout, which reads mQuitView and the dialog panels that init
		// assigns.
		init();

		setExitLayout();
	}

	@Override
	protected void onStart() {
		Logger.i(this, "onStart,TaskID:" + getTaskId());

		super.onStart();

	}

	@Override
	protected void onPause() {

		Logger.i(this, "onPause,TaskID:" + getTaskId());

		super.onPause();

		// Pairs with the registrations in onResume, so the receivers only get broadcasts between
		// resume and pause.
		unregisterReceiver(mGSensorReceiver);
		unregisterReceiver(mPositionStateReceiver);
		// The camera view is detached here so the next resumed activity can add it to its own
		// root; a view can have only one parent.
		ViewGroup root = getRootView();
		if (mApp.getCameraView() != null) {
			root.removeView(mApp.getCameraView());
		}

		// 开始计时，到时后释放camera
		mApp.startReleaseCameraTask();

	}

	@Override
	protected void onResume() {

		Logger.i(this, "onResume,TaskID:" + getTaskId());

		super.onResume();

		registerAppReceiver(mGSensorReceiver, new IntentFilter(ACTION_SHAKE));
		registerAppReceiver(mPositionStateReceiver, new IntentFilter(
				ACTION_POSITIONING));

		// 有activity恢复，查看计时的定时器是否启动，若启动，则关闭
		mApp.cancelReleaseCameraTask();

		// Index 0 puts the camera view beneath the layout's other children.
		getRootView().addView(mApp.getCameraView(), 0);

		// 如果已连接且服务处于后台，则更新通知并标记为前台
		MDMIService service = mApp.getService();
		// When the app comes back while connected and the service is marked as in the background,
		// the notification text is updated and the background flag is cleared, so this runs once
		// per return.
		if (service != null) {
			MDMIController controller = service.getController();
			if (controller != null && controller.isConnected()
					&& service.isBackground()) {
				service.updateNotification(
						getText(R.string.start_identify_gesture_and_share)
								+ service.getSelectedAPName(),
						getText(R.string.connected_to)
								+ service.getSelectedAPName(),
						getText(R.string.start_identify_gesture_and_share),
						new Intent(this, NotifacationActity.class));
				service.setIsBackground(false);
			}
		}

	}

	/**
	 * Returns the first child of the content frame, that is the top view of the layout set by
	 * setContentView, which must be a ViewGroup.
	 */
	private ViewGroup getRootView() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		ViewGroup root = (ViewGroup) content.getChildAt(0);
		return root;
	}

	/**
	 * The OK and Cancel listeners are attached again on every quit click; each click replaces the
	 * previous listeners.
	 */
	private void setExitLayout() {

		// 添加退出框点击事件监听
		if (mQuitView != null) {
			mQuitView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Hides the menu and the other panels so that only the quit panel shows inside
					// the shared dialog layout.
					mAppMenuView.setVisibility(View.GONE);
					mAppDialogGestureContainerView.setVisibility(View.GONE);
					mAppDialogGestureButtonsContainerView
							.setVisibility(View.GONE);
					mAppDialogPhotoContainerView.setVisibility(View.GONE);
					mAppDialogQuitContainerView.setVisibility(View.VISIBLE);

					showNotifyDialog(mDialogView, true);

					mAppDialogQuitContainerView.findViewById(R.id.bt_quit_ok)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View arg0) {
									// Hiding runs operationOnDialogHidden before the exit starts.
									hideNotifyDialog();

									// 通知手机断开连接并退出
									if (mApp.getService() != null && mApp.getService().getController() != null) {
										mApp.getService().getController()
												.startDestroy();
									}

									// 启动定时器，超时后直接退出应用
									startDestroyTimer();

								}
							});
					mAppDialogQuitContainerView.findViewById(R.id.bt_quit_cancle).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							hideNotifyDialog();
						}
					});
				}
			});
		}
	}

	/**
	 * Gets the App, registers this activity with it, inflates the shared dialog layout once and
	 * builds the single AlertDialog. It then wires the panel buttons and creates, but does not
	 * register, both receivers.
	 */
	protected void init() {
		mApp = (App) getApplication();
		mApp.addActivity(this);
		mAppMenuView = findViewById(R.id.app_menu);
		mQuitView = findViewById(R.id.app_quit);
		mDialogView = (RelativeLayout) View.inflate(this,
				R.layout.view_dailogview, null);
		mAppDialogGestureContainerView = mDialogView
				.findViewById(R.id.app_dialog_gesture_container);

		mAppDialogQuitContainerView = mDialogView
				.findViewById(R.id.app_dialog_quit_container);
		mAppDialogPhotoContainerView = mDialogView
				.findViewById(R.id.app_dialog_photo_container);
		mAppDialogPhotoContentView = (TextView) mDialogView
				.findViewById(R.id.app_dialog_photo_content);
		mAppDialogPhotoButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_photo_ok);
		mAppDialogPhotoLeftButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_photo_button_left);
		mAppDialogPhotoRightButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_photo_button_right);
		mAppDialogPhotoButtonsContainerView = mDialogView
				.findViewById(R.id.app_dialog_photo_buttons_container);
		mAppDialogPhotoContentImageView = (ImageView) mDialogView
				.findViewById(R.id.app_dialog_photo_image);
		mAppDialogPhotoTitleTextView = (TextView) mDialogView
				.findViewById(R.id.app_dialog_photo_title);
		mBuilder = new AlertDialog.Builder(this);

		mBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent key) {

				// Returning true consumes the key, so the dialog does not cancel.
				boolean result = true;
				switch (keyCode) {

				case KeyEvent.KEYCODE_BACK:
					// 照片对话框显示时，屏蔽返回键
					if (mAppDialogPhotoContainerView.getVisibility() != View.VISIBLE) {
						result = false;
					}
					break;
				default:
					result = false;
					break;
				}

				return result;
			}
		});

		mAlertDialog = mBuilder.create();
		// Cancelling a dialog also dismisses it, so operationOnDialogHidden can run twice per hide.
		// The first pass clears both flags and mReceiveFile, so the second pass does nothing.
		mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				BaseActivity.this.operationOnDialogHidden();
			}
		});

		mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {

				BaseActivity.this.operationOnDialogHidden();
			}
		});

		mAppDialogGestureContentView = (TextView) mDialogView
				.findViewById(R.id.app_dialog_gesture_content);
		mAppDialogGestureProgressView = (ProgressBar) mDialogView
				.findViewById(R.id.app_dialog_gesture_progress);
		mAppDialogGestureButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_gesture_button);
		mAppDialogGestureButtonsContainerView = mDialogView
				.findViewById(R.id.app_dialog_gesture_buttonscontainer);
		mAppDialogGestureLeftButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_gesture_button_left);
		mAppDialogGestureRightButtonView = (Button) mDialogView
				.findViewById(R.id.app_dialog_gesture_button_right);
		mAppDialogGestureBottomContainerView = mDialogView
				.findViewById(R.id.app_dialog_bottom_container);
		// Lets long notice text scroll inside the fixed-size panel.
		mAppDialogGestureContentView
				.setMovementMethod(ScrollingMovementMethod.getInstance());

		setListener();

		// Runs only while registered, between onResume and onPause.
		mGSensorReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				mAppDialogGestureContainerView.setVisibility(View.VISIBLE);

				// A missing extra gives -1, which matches no case, so only the container
				// visibility changes.
				int state = intent.getIntExtra(EXTRA_SHAKE_STATE, -1);

				// 已连接时，若公共照片区为空，则按没有公共照片处理
				if (mApp != null
						&& mApp.getService() != null
						&& mApp.getService().getController() != null
						&& mApp.getService().getController().isConnected()) {

					HashSet<String> publicPhotoZone = Config.getInstance()
							.getPublicZone(MediaFileManager.MEDIA_TYPE_PHOTO);
					if (publicPhotoZone == null
							|| publicPhotoZone.size() == 0) {
						state = STATE_SHAKE_NOPUBLICPHOTO;
					}
				}

				switch (state) {
				case STATE_SHAKE_START:
					// 新的摇一摇的状态开始
					playShakeEffect();
					// Bottom container and progress bar are shown with no buttons; tapping outside
					// can close it.
					showNotifyDialog(true, true, false, false, null, null,
							null, getString(R.string.shaking));
					onShakeStarted();
					break;
				case STATE_SHAKE_STOP:
					hideNotifyDialog();
					break;
				case STATE_SHAKE_COMPLETED:
				case STATE_SHAKE_NOPUBLICPHOTO:
					// 摇动完毕后提示已经完成震动
					playShakeEffect();
					String content = null;
					if (state == STATE_SHAKE_COMPLETED) {
						content = getString(R.string.shake_completed);
					} else {
						content = getString(R.string.no_public_photos);
					}
					// Text only, with no bottom container. The handler message below closes it
					// later.
					showNotifyDialog(false, false, false, false, null, null,
							null, content);

					// 5秒后隐掉
					mHandler.removeMessages(MSG_HIDE_NOTICE);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_NOTICE, 5000);
					break;
				}
			}
		};

		mPositionStateReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The panels are set here even for state -1, which otherwise shows nothing.
				mAppDialogGestureContainerView.setVisibility(View.VISIBLE);
				mAppDialogQuitContainerView.setVisibility(View.GONE);
				mAppDialogPhotoContainerView.setVisibility(View.GONE);

				// A missing state extra gives -1, so nothing is shown. STATE_NONE maps stateInfo to
				// an error message, STATE_POSITIONED hides the dialog, and every other value shows
				// the progress notice.
				int state = intent.getIntExtra(EXTRA_POSITIONING_STATE, -1);
				int stateInfo = intent.getIntExtra(
						EXTRA_POSITIONING_STATE_INFO, 0);

				switch (state) {
				case -1:
					break;
				case DevicePositioner.STATE_NONE:
					// 定位出错，根据错误信息提示用户
					MDMIService service = mApp.getService();
					// The low-battery toast appears in addition to the error dialog chosen below.
					if (service != null && service.isLowBattery()) {
						Toast.makeText(
								BaseActivity.this,
								getString(R.string.low_battery_cant_detect_phone),
								Toast.LENGTH_SHORT).show();

					}
					// A missing info extra defaults to INFO_NONE, which falls through to the generic
					// positioning_fail text.
					switch (stateInfo) {
					// Each error case shows the bottom container with a single OK button and no
					// progress bar.
					case DevicePositioner.ERROR_COLOR_SHIFT:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.error_color_shift));
						break;
					case DevicePositioner.ERROR_LIGHT_IMAGE:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.error_light_image));
						break;
					case DevicePositioner.ERROR_DARK_IMAGE:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.error_dark_image));
						break;
					case DevicePositioner.ERROR_IS_BUSY:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.error_system_busy));
						break;
					case DevicePositioner.ERROR_CAMERA_FAILED:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.error_camera_failed));
						break;
					default:
						showNotifyDialog(true, false, true, false,
								getString(R.string.ok), null, null,
								getString(R.string.positioning_fail));
						break;
					}
					break;
				case DevicePositioner.STATE_POSITIONED:
					hideNotifyDialog();
					break;
				default:
					// Any state other than -1, STATE_NONE and STATE_POSITIONED counts as still
					// positioning.
					showNotifyDialog(true, true, false, false, null, null,
							null, getString(R.string.positioning_doing));
					break;
				}
			}
		};
	}

	private void playShakeEffect() {
		// 振动一下
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// Vibrates for 500 ms; this needs the VIBRATE permission.
		vibrator.vibrate(500);
	}

	/**
	 * Created in init and registered in onResume.
	 */
	private BroadcastReceiver mGSensorReceiver;
	private BroadcastReceiver mPositionStateReceiver;
	/**
	 * A photo dialog kind kept in mPhotoMsgType, not a code sent to mHandler.
	 */
	private static final int MSG_EXTERNAL_RECEIVED = 3;
	private View mAppDialogGestureBottomContainerView;
	/**
	 * Created with no Looper argument during field setup on the activity's thread, so messages run
	 * on that thread. MSG_DESTROY exits the app and MSG_HIDE_NOTICE hides the dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {

			case MSG_DESTROY:

				Logger.i(this, "MSG_DESTROY");

				mApp.exitApp();
				break;

			case MSG_HIDE_NOTICE:
				hideNotifyDialog();
				break;
			
			}

		};
	};
	/**
	 * Single layout holding the gesture, quit and photo panels; showNotifyDialog sets it as the
	 * dialog's window content.
	 */
	private RelativeLayout mDialogView;

	private void setListener() {

		mAppDialogPhotoRightButtonView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The flag must be set before hideNotifyDialog, because the dismiss
						// listener reads it at once. The right button keeps the received file.
						switch (mPhotoMsgType) {

						case MSG_EXTERNAL_RECEIVED:

							mIsSaveFile = true;
							break;
						}

						hideNotifyDialog();

					}
				});

		mAppDialogPhotoLeftButtonView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// The left button discards the received file once the dialog closes.
						switch (mPhotoMsgType) {

						case MSG_EXTERNAL_RECEIVED:
							mIsSaveFile = false;
							break;

						}

						hideNotifyDialog();
					}
				});

		mAppDialogPhotoButtonView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Leaves mIsSaveFile as it is. After a merge result it is still false, so a
				// pending file is deleted.
				hideNotifyDialog();
			}
		});

		mAppDialogGestureButtonView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						hideNotifyDialog();
					}
				});

		mAppDialogGestureLeftButtonView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Hides first, then resets the shake on the controller if there is one,
						// then calls the subclass hook.
						hideNotifyDialog();
						if (mApp.getService() != null
								&& mApp.getService().getController() != null) {
							mApp.getService().getController()
									.resetShakeAction();
						}
						onResetShakeAction();
					}
				});

		mAppDialogGestureRightButtonView
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						hideNotifyDialog();
					}
				});

	}

	/**
	 * Hook called after a new shake starts and its notice is shown; empty by default.
	 */
	protected void onShakeStarted() {

	}

	/**
	 * Hook called after the user resets the shake from the gesture panel's left button; empty by
	 * default.
	 */
	protected void onResetShakeAction() {

	}

	/**
	 * A non-null bitmap replaces the text content. With two buttons the left gets buttonString1
	 * and the right gets buttonString2; otherwise the single button gets buttonString1. Tapping
	 * outside cannot close it, and Back is blocked by the key listener, so only a button closes
	 * it.
	 */
	protected void showPhotoDialog(int msgType, String title, String content,
			boolean bShowTwoButtons, String buttonString1,
			String buttonString2, Bitmap bitmap) {
		mPhotoMsgType = msgType;
		mAppDialogGestureContainerView.setVisibility(View.GONE);
		mAppDialogQuitContainerView.setVisibility(View.GONE);
		mAppDialogPhotoContainerView.setVisibility(View.VISIBLE);

		if (bitmap != null) {
			mAppDialogPhotoContentView.setVisibility(View.GONE);
			mAppDialogPhotoContentImageView.setVisibility(View.VISIBLE);
			mAppDialogPhotoContentImageView.setImageBitmap(bitmap);

		} else {
			mAppDialogPhotoContentView.setVisibility(View.VISIBLE);
			mAppDialogPhotoContentImageView.setVisibility(View.GONE);
			mAppDialogPhotoContentView.setText(content);
		}

		mAppDialogPhotoTitleTextView.setText(title);

		if (bShowTwoButtons) {
			mAppDialogPhotoButtonView.setVisibility(View.GONE);
			mAppDialogPhotoButtonsContainerView.setVisibility(View.VISIBLE);

			mAppDialogPhotoLeftButtonView.setText(buttonString1);
			mAppDialogPhotoRightButtonView.setText(buttonString2);
		}

		else {

			mAppDialogPhotoButtonView.setVisibility(View.VISIBLE);
			mAppDialogPhotoButtonsContainerView.setVisibility(View.GONE);
			mAppDialogPhotoButtonView.setText(buttonString1);
		}
		showNotifyDialog(mDialogView, false);
	}

	/**
	 * Sets up the gesture panel from the flags. The button text is applied only when that button
	 * is shown. Tapping outside can close it.
	 */
	protected void showNotifyDialog(boolean bShowBottomContainer,
			boolean bShowProgressbar, boolean bShowButton,
			boolean bShowButtons, String buttonString, String buttonString1,
			String buttonString2, String content) {
		mAppDialogGestureBottomContainerView
				.setVisibility(bShowBottomContainer ? View.VISIBLE : View.GONE);
		mAppDialogGestureContainerView.setVisibility(View.VISIBLE);
		mAppDialogQuitContainerView.setVisibility(View.GONE);
		mAppDialogPhotoContainerView.setVisibility(View.GONE);

		mAppDialogGestureProgressView
				.setVisibility(bShowProgressbar ? View.VISIBLE : View.GONE);
		mAppDialogGestureButtonView
				.setVisibility(bShowButton ? View.VISIBLE : View.GONE);
		// Shows the two-button row exactly when bShowButtons is true.
		mAppDialogGestureButtonsContainerView
				.setVisibility(!bShowButtons ? View.GONE : View.VISIBLE);
		mAppDialogGestureContentView.setGravity(Gravity.CENTER);
		mAppDialogGestureContentView.setText(content);
		if (bShowButton) {
			mAppDialogGestureButtonView.setText(buttonString);
		}
		if (bShowButtons) {
			mAppDialogGestureLeftButtonView.setText(buttonString1);
			mAppDialogGestureRightButtonView.setText(buttonString2);
		}

		showNotifyDialog(mDialogView, true);
	}

	/**
	 * Registers a receiver for the app's own broadcasts; from Android 13 on, other apps can't
	 * reach it.
	 */
	protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The dialog is shown before setContentView because AlertDialog installs its own layout when
	 * first shown, and setting the view afterwards replaces it. Called while already showing, this
	 * swaps the content and reapplies the attributes and the touch-outside setting.
	 */
	private void showNotifyDialog(View view, boolean needTouchOutsideExit) {

		if (mAlertDialog != null && !mAlertDialog.isShowing()) {
			mAlertDialog.setCanceledOnTouchOutside(needTouchOutsideExit);
			mAlertDialog.show();
		}
		// Repeated here so a dialog that was already showing also gets the new setting.
		mAlertDialog.setCanceledOnTouchOutside(needTouchOutsideExit);

		Window dialogWindow = mAlertDialog.getWindow();
		dialogWindow.setGravity(Gravity.CENTER);

		WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
		// Light dim behind the dialog. The window is centred and shifted 29 pixels up, with a
		// fixed width from Util.dp2Px(290, this) and a height that follows the content.
		lp.dimAmount = 0.2f;
		lp.y = -29; // 新位置Y坐标

		lp.width = Util.dp2Px(290, this);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; // 高度

		// Replaces the window content on each call, which is how one dialog switches between
		// mDialogView and the Wi-Fi error view.
		dialogWindow.setContentView(view);
		dialogWindow.setAttributes(lp);

	}

	/**
	 * Dismissing fires the dismiss listener, so operationOnDialogHidden runs; when the dialog is
	 * not showing, nothing happens.
	 */
	public void hideNotifyDialog() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
	}

	/**
	 * 对话框隐藏时，根据用户选择保存或删除接收的文件，必要时关闭activity
	 */
	public void operationOnDialogHidden() {

		// Only a pending merge result reaches this branch. Keeping hands the file to
		// MediaFileManager, discarding deletes it, and either way the reference and flag are
		// cleared.
		if (mIsNeedToModifyFile) {
			if (mIsSaveFile) {
				if (mReceiveFile != null) {
					MediaFileManager.getInstance().addDownloadedFile(
							mReceiveFile);
				}
				mReceiveFile = null;
			} else {
				if (mReceiveFile != null) {
					mReceiveFile.delete();
				}
				mReceiveFile = null;
			}

			mIsNeedToModifyFile = false;
		}

		// The flag is cleared before finish so a second hide pass does not finish again.
		if (mIsNeedToKillActivity) {
			// 如果需要kill这个activity，
			mIsNeedToKillActivity = false;

			finish();

		}
	}

	@Override
	protected void onStop() {
		Logger.i(this, "onStop, TaskID:" + getTaskId());

		// Dismissing here runs operationOnDialogHidden. A pending received file is deleted unless
		// confirmed, and a requested finish takes effect.
		hideNotifyDialog();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.i(this, "onDestroy,TaskID:" + getTaskId());

		// Pairs with addActivity in init.
		mApp.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes the in-layout menu overlay; only when it is hidden does the
			// default Back handling run.
			if (mAppMenuView.isShown()) {
				mAppMenuView.setVisibility(View.GONE);
				result = true;
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}

		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {

		// Toggles the in-layout menu overlay. Returning false stops the system options menu from
		// opening.
		if (mAppMenuView.isShown()) {
			mAppMenuView.setVisibility(View.GONE);
		} else {
			mAppMenuView.setVisibility(View.VISIBLE);
		}

		return false;
	}

	/***************************************************************************************
	 * IMDMIListener接口,如果没有重写，子类默认什么都不干
	 * 
	 * *****************************************************
	 */

	@Override
	public void onAPSearchCompleted(List<ScanResult> apList) {

	}

	@Override
	public void onConnectCompleted(boolean bSuccess, int nErrorCode) {
	}

	@Override
	public void onDeviceAgentVisibilityChanged(boolean isVisible) {

	}

	@Override
	public void onPositioningStateChanged(int state, int stateInfo) {

	}

	@Override
	public void onPositioningError(int nErrorCode) {

	}

	@Override
	public void onShakeCompleted() {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onStartReconnect() {

	}

	@Override
	public void onNoHeartBeatWarning(int remainTime) {

	}

	@Override
	public void onDestroyed() {

	}

	@Override
	public void onReceivedFaceScanMessage(FaceInfo info) {

	}

	@Override
	public void onReceivedPhotoMergeMessage(FaceInfo info) {
		// Only a FACE_MERGE_RESULT with RESULT_SUCCESS and a thumbnail that could be loaded leads
		// to a dialog; any other message is ignored.
		if (info.getCommandtype() == FaceInfo.FACE_MERGE_RESULT) {
			// 处理解析拼图的照片结果消息

			if (info.getMergeResult() == FaceInfo.RESULT_SUCCESS) {

				// 如果拼图成功；
				Bitmap photoBitmap = MediaHelper.getThumbnailFromFile(
						MediaFileManager.MEDIA_TYPE_PHOTO, info.getPath());

				if (photoBitmap != null) {
					mReceiveFile = new File(info.getPath());
					if (mReceiveFile != null) {
						// The file is marked pending with discard as the default, so closing
						// without pressing confirm deletes it.
						mIsNeedToModifyFile = true;
						mIsSaveFile = false;

						// Left is cancel and right is confirm, matching how the photo button
						// listeners set mIsSaveFile.
						showPhotoDialog(MSG_EXTERNAL_RECEIVED,
								getText(R.string.facemerage).toString(), null,
								true, getText(R.string.face_merge_cancel)
										.toString(),
								getText(R.string.face_merge_confirm)
										.toString(), photoBitmap);

					}
				}

			}

		}

	}

	@Override
	public void onUserChange(int userCount) {
		
	}

	/**
	 * Uses its own view in place of mDialogView; the next showNotifyDialog call puts the shared
	 * layout back.
	 */
	protected void showWifiErrorDialog() {
		View dialogView = View.inflate(this,
				R.layout.view_dialog_wifierror, null);
		dialogView.findViewById(R.id.ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseActivity.this.hideNotifyDialog();
					}
				});
		TextView errorContent = (TextView) dialogView
				.findViewById(R.id.errorcontent1);
		// The drawable's resource id is inserted as decimal text between the two strings.
		// Html.fromHtml passes each image source to the ImageGetter below, which parses it back
		// into an int id.
		String info = getString(R.string.ap_connection_error2)
				+ R.drawable.icon_wifi_error
				+ getString(R.string.ap_connection_error3);
		errorContent.setText(Html.fromHtml(info, new Html.ImageGetter() {

			@Override
			public Drawable getDrawable(String source) {

				int id = Integer.parseInt(source);

				Drawable d = getResources().getDrawable(id);

				// Bounds are set to the drawable's own size so the inline image is drawn at that
				// size.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				return d;
			}

		}, null));
		// Tapping outside can close it, just like the OK button.
		showNotifyDialog(dialogView, true);
	}
	/**
	 * Each call queues another MSG_DESTROY; stopDestroyTimer removes all pending ones at once.
	 */
	protected void startDestroyTimer() {
		mHandler.sendEmptyMessageDelayed(MSG_DESTROY, DESTROY_DELAY);		
	}

	protected void stopDestroyTimer() {
		mHandler.removeMessages(MSG_DESTROY);		
	}	
}
