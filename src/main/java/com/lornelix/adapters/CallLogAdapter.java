/*
 * Shows a call log with one row per CallLogItem, giving an icon for the call type and the call
 * time. getView reuses a recycled row or inflates call_log_item, then sets both views on every
 * call so no value carries over.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.enums.CallType;
import com.lornelix.models.CallLogItem;

import java.util.Date;
import java.util.List;

public class CallLogAdapter extends BaseAdapter{

	private List<CallLogItem> mItems;
	private LayoutInflater mInflater;
	
	public CallLogAdapter(List<CallLogItem> pList, Context pContext) {
		mItems = pList;
		mInflater = LayoutInflater.from(pContext);
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int pPosition) {
		
		return mItems.get(pPosition);
	}

	@Override
	public long getItemId(int arg0) {
		
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.call_log_item, null, false);
		}
		
		ImageView tIcon = (ImageView) convertView.findViewById(R.id.type_icon);
		// Missed, outgoing and rejected calls each get their own icon. Any other type, including
		// null, falls through to the incoming icon.
		if (mItems.get(position).getCallType() == CallType.MISSED) {
			tIcon.setImageResource(R.drawable.icon_missed);
			
		} else if (mItems.get(position).getCallType() == CallType.OUTGOING) {
			tIcon.setImageResource(R.drawable.icon_outgoing);
			
		} else if (mItems.get(position).getCallType() == CallType.REJECTED) {
			tIcon.setImageResource(R.drawable.icon_rejected);
			
		} else {
			tIcon.setImageResource(R.drawable.icon_incoming);
		}
		
		TextView tTime = (TextView) convertView.findViewById(R.id.time);
		// getCallDate is read as epoch milliseconds. Date.toString prints it in the default time
		// zone in a fixed, non-localized layout.
		tTime.setText(new Date(mItems.get(position).getCallDate()).toString());
		
		return convertView;
	}
	
	

}
