/*
 * Lists resolved apps with their label and icon and either a selection checkbox or, in padlock
 * mode, a padlock with no checkbox. Selection is a boolean array parallel to the list by position,
 * sized once in the constructor, so the list must keep the same length while the adapter uses it.
 * Callers flip entries with setItemChecked, and getView shows them the next time a row is drawn.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelix.R;

import java.util.List;

public class ApplicationListAdapter extends BaseAdapter {
	
	// Fields
	// ===============================================================================================================
	private List<ResolveInfo> mAppsList;
	private PackageManager mPackageManager;
	private Context mContext;
	/**
	 * One flag per list position; its length is fixed to the list size at construction.
	 */
	private boolean[] mSelectedApps;
	private boolean mShowsPadlock;

	
	// Creators
	// ===============================================================================================================
	public ApplicationListAdapter(List<ResolveInfo> pAppsList, Context pContext, boolean pShowsPadlock) {
		mAppsList = pAppsList;
		mContext = pContext;
		mPackageManager = pContext.getPackageManager();
		mShowsPadlock = pShowsPadlock;
		mSelectedApps = new boolean[mAppsList.size()];
		for (int i = 0; i < mSelectedApps.length; i++) {
			mSelectedApps[i] = false;
		}
	}

	
	// Actions
	// ===============================================================================================================
	public boolean isSelectable() {
		// Padlock mode shows no checkboxes, so selection applies only when it is off.
		return !mShowsPadlock;
	}

	public void clearSelection() {
		for (int i = 0; i < mSelectedApps.length; i++) {
			mSelectedApps[i] = false;
		}
	}

	/**
	 * Stops at the first selected entry; an empty list gives false.
	 */
	public boolean isAnyAppSelected() {
		boolean tResult = false;
		for (boolean selectedApp : mSelectedApps) {
			if (selectedApp) {
				tResult  = true;
				break;
			}
		}
		return tResult;
	}

	@Override
	public int getCount() {
		return mAppsList.size();
	}

	@Override
	public ResolveInfo getItem(int pPosition) {
		return mAppsList.get(pPosition);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, so IDs are not stable if the list is reordered.
		return position;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

		if (pConvertView == null) {
			pConvertView = LayoutInflater.from(mContext).inflate(R.layout.app_blocker_list_tem, pParent, false);
		}

		TextView tAppLable = (TextView) pConvertView.findViewById(R.id.app_name);
		tAppLable.setText(mAppsList.get(pPosition).loadLabel(mPackageManager));
		ImageView tAppIcon = (ImageView) pConvertView.findViewById(R.id.app_icon);
		loadAppIcon(pPosition, tAppIcon);
	
		// Mode is fixed per adapter, so recycled views never need their checkbox or padlock
		// visibility switched back.
		if (!mShowsPadlock) {
			CheckBox tAppSelectorCheckBox = (CheckBox) pConvertView.findViewById(R.id.app_checkbox);
			tAppSelectorCheckBox.setChecked(mSelectedApps[pPosition]);

		} else {
			pConvertView.findViewById(R.id.app_checkbox).setVisibility(View.GONE);
			pConvertView.findViewById(R.id.padlock).setVisibility(View.VISIBLE);
		}
		
		return pConvertView;
	}


	// Support
	// ===============================================================================================================
	private void loadAppIcon(int pPosition, ImageView pIconView) {
		// The icon is loaded on the calling thread on every bind, with no caching.
		Drawable tIcon = mAppsList.get(pPosition).loadIcon(mPackageManager);
		pIconView.setImageDrawable(tIcon);
	}

	// Getters & Setters
	// ===============================================================================================================
	public void setItemChecked(int pPosition, boolean pIsChecked) {
		// Only the array changes; a visible checkbox shows the new value once getView runs for
		// that position again.
		mSelectedApps[pPosition] = pIsChecked;
	}

	public boolean isItemChecked(int pPosition) {
		return mSelectedApps[pPosition];
	}
}
