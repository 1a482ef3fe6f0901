/*
 * ImageView that shows one of two drawable resources depending on a checked flag. The pair comes
 * from the CheckImageView styleable attributes or from setResource, and every setter reapplies the
 * image for the current state.
 */
package com.lenovo.aura.mumd;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CheckImageView extends ImageView {
    /**
     * The Context-only constructor leaves both at -1 and sets no image until setResource or
     * setIsChecked runs.
     */
    private int mCheckedResID = -1;
    private int mUncheckedResID = -1;
    private boolean mIsChecked;

    public CheckImageView(Context context) {
        super(context);
    }

    public CheckImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CheckImageView);
        // A missing attribute gives 0.
        mCheckedResID = array.getResourceId(R.styleable.CheckImageView_checkedResID, 0);
        mUncheckedResID = array.getResourceId(R.styleable.CheckImageView_uncheckedResID, 0);
        array.recycle();

        // mIsChecked is still false here, so the unchecked drawable is shown first.
        setImageResource(mIsChecked ? mCheckedResID : mUncheckedResID);
    }

    public void setResource(int checkedResID, int uncheckedResID) {
        mCheckedResID = checkedResID;
        mUncheckedResID = uncheckedResID;
        setImageResource(mIsChecked ? mCheckedResID : mUncheckedResID);
    }

    public void setIsChecked(boolean isChecked) {
        mIsChecked = isChecked;
        setImageResource(mIsChecked ? mCheckedResID : mUncheckedResID);
    }

    public boolean isChecked() {
        return mIsChecked;
    }

}
