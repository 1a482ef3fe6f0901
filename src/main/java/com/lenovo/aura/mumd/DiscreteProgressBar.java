/*
 * Lays out CheckImageView cells in a row and animates them as a stepped progress indicator. play()
 * starts a handler loop that checks one more cell per tick and wraps back to only the first cell
 * once all are lit. stop() ends the loop and shows a percentage as checked cells. Ticks pause
 * while the view is detached and resume on reattach if still running.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * This is a progress bar view, composite of <code>CheckImageView</code> {@link CheckImageView}
 */
public class DiscreteProgressBar extends LinearLayout {
	private Context mContext;
	private ArrayList<CheckImageView> mViewList = new ArrayList<CheckImageView>();
	private int mDuration;
	private boolean mIsRunning;
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// stop() only clears this flag, so the next queued tick does nothing and schedules no
			// further tick.
			if(mIsRunning) {
				if(mProgress < mViewList.size()) {
					mViewList.get(mProgress).setIsChecked(true);
					mProgress++;
				} else {
					// After the last cell, only cell 0 stays checked and progress becomes 1, so
					// the next tick checks cell 1.
					mProgress = 1;
					mViewList.get(0).setIsChecked(true);
					for(int i=1;i<mViewList.size();i++) {
						mViewList.get(i).setIsChecked(false);
					}
				}
				// The step delay uses integer division: duration 1000 with 3 cells gives 333 ms
				// per tick.
				mHandler.sendEmptyMessageDelayed(0, mDuration/mViewList.size());
			}
		}
	};
	
	public DiscreteProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}
	
	public DiscreteProgressBar(Context context) {
		super(context);
		mContext = context;
	}
	
	public DiscreteProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}
	
	public void setDuration(int duration) {
		mDuration = duration;
	}
	
	public void add(CheckImageView view) {
		mViewList.add(view);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = Util.dp2Px(2.5f, mContext);
		params.rightMargin = Util.dp2Px(2.5f, mContext);
		addView(view, params);
	}
	
	public void play() {
		// The size check keeps the tick's division by the cell count from dividing by zero;
		// otherwise play does nothing.
		if(mDuration > 0 && mViewList.size() > 0) {
			mIsRunning = true;
			mProgress = 0;
			// Dropping queued ticks first keeps a repeated play() from running two loops at once.
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mIsRunning) {
			mHandler.removeMessages(0);
			mHandler.sendEmptyMessage(0);
		}
	}

	// steps pause while the view is off the window, so the handler holds no detached view
	@Override
	protected void onDetachedFromWindow() {
		mHandler.removeMessages(0);
		super.onDetachedFromWindow();
	}
	
	private int mProgress;
	public void stop(int progress) {
		mIsRunning = false;
		// Rounds the percentage to a cell count: 50 with 5 cells gives 2.5, which rounds to 3
		// checked cells.
		int goodPath = (int)Math.round(progress*mViewList.size()/(double)100);
		for(int i=0;i<mViewList.size();i++) {
			mViewList.get(i).setIsChecked(i<goodPath);
		}
	}
}
