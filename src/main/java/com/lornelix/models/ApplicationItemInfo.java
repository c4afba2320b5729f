/*
 * Holds a launchable app entry identified by package and activity name, along with a row id, an
 * encryption key id and a premium flag. Setters return this so calls can be chained.
 * getResolveInfo asks the PackageManager whether that exact component still resolves, and getKeyId
 * fills in the current store key id the first time it is read while no key is set. Equality looks
 * only at the package name.
 */
package com.lornelix.models;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.exceptions.AppNotInstalledException;

public class ApplicationItemInfo {
	
	private String mPackageName;
	private String mActivityName;
	
	private long mId;
	/**
	 * -1 means no key has been assigned yet, and getKeyId replaces it on first read.
	 */
	private long mKeyId = -1;
	private boolean mIsPremium;
	
	public ApplicationItemInfo() {
		mId = 0;
	}
	
	public ApplicationItemInfo(String pPackageName, String pActivityName, long pId, long pKeyId) {
		mPackageName = pPackageName;
		mActivityName = pActivityName;
		mId = pId;
		mKeyId = pKeyId;
	}

	/**
	 * Builds an explicit intent for the stored package and activity pair. resolveActivity returns
	 * null when that component cannot be found, and that becomes AppNotInstalledException, so
	 * callers get either a non-null ResolveInfo or the exception.
	 */
	public ResolveInfo getResolveInfo(Context pContext) throws AppNotInstalledException {

		Intent intent = new Intent();
		ComponentName componentName = new ComponentName(mPackageName, mActivityName);
		intent.setComponent(componentName);

		PackageManager pManager = pContext.getPackageManager();
        ResolveInfo app = pManager.resolveActivity(intent, 0);

        if (app == null) {
        	throw new AppNotInstalledException();
        }
        
        return app;
	}
	
	public String getPackageName() {
		return mPackageName;
	}

	public ApplicationItemInfo setPackageName(String pPackageName) {
		this.mPackageName = pPackageName;
		return this;
	}

	public String getActivityName() {
		return mActivityName;
	}

	public ApplicationItemInfo setActivityName(String pActivityName) {
		this.mActivityName = pActivityName;
		return this;
	}

	public long getID() {
		return mId;
	}

	public ApplicationItemInfo setID(long pID) {
		this.mId = pID;
		return this;
	}
	
	public long getKeyId() {
		// The first read while unset copies the store key id in, so later reads keep that value
		// even if the current key changes; calling setKeyId(-1) brings back the lookup.
		if (mKeyId == -1) {
			mKeyId = EncryptionManager.getCurrentStoreKeyId();
		}
		return mKeyId;
	}

	public ApplicationItemInfo setKeyId(long pKeyId) {
		this.mKeyId = pKeyId;
		return this;
	}

	public boolean isPremium() {
		return mIsPremium;
	}
	
	public ApplicationItemInfo setPremium(boolean isPremium) {
		this.mIsPremium = isPremium;
		return this;
	}
	
	@Override
	public boolean equals(Object pObject) {
		ApplicationItemInfo tInfo = (ApplicationItemInfo)pObject;
		// Two entries with the same package but different activities compare equal.
		return (mPackageName.equals(tInfo.mPackageName));
	}
}
