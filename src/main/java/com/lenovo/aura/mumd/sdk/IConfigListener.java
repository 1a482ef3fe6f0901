package com.lenovo.aura.mumd.sdk;

import android.util.SparseArray;

import java.util.Collection;
import java.util.HashSet;

/**
 * 	IConfigListener is used to monitor the changes in configuration information.
 * 
 */
public interface IConfigListener {
	/**
	 * 	onIsGestureEnabledChanged 
	 *  called when configuration information has been changed
	 * 
	 * @param isGestureEnabled
	 * 		true means the shake detection is enabled, otherwise false
	 */
	void onIsGestureEnabledChanged(boolean isGestureEnabled);
	
	/**
	 * 	onPrivacyZoneChanged
	 * 	called when public zone information has been changed,for example
	 *  addZoneinfo would be null means the public info newly added is empty	
	 * 
	 * @param addZoneinfo
	 *     public dir added
	 * @param deleteZoneinfo
	 *     public dir deleted
	 */
	void onPrivacyZoneChanged(SparseArray<HashSet<String>> addZoneinfo,
			SparseArray<Collection<String>> deleteZoneinfo);
}
