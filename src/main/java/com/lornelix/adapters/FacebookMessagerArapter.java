/*
 * Shows a conversation as chat rows, choosing an outgoing or incoming layout for each message and
 * filling in the text, time, avatar and secure icon. Outgoing rows show the current user's
 * picture, built from the id given to the constructor; incoming rows show the contact's picture.
 * Count and items come from mItems, the same list handed to ArrayAdapter.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.models.FacebookMessage;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FacebookMessagerArapter extends ArrayAdapter<FacebookMessage> {

	private String mUserId;
	private LayoutInflater mInflater;
	private List<FacebookMessage> mItems;

	public FacebookMessagerArapter(Context context, int resource,
			int textViewResourceId, List<FacebookMessage> objects, String userFbId) {
		
		super(context, resource, textViewResourceId, objects);
		this.mUserId = userFbId;
		mInflater = LayoutInflater.from(context);
		mItems = objects;

	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public FacebookMessage getItem(int pPosition) {

		return mItems.get(pPosition);
	}

	@Override
	public long getItemId(int arg0) {

		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		boolean isOutGoing = mItems.get(position).isOutgoing();
		
		if (convertView == null) {
			if (isOutGoing){
				convertView = mInflater.inflate(
					R.layout.facebook_output_message_item, null, false);
			}else{
				convertView = mInflater.inflate(
						R.layout.facebook_input_message_item, null, false);
			}
		} else {
			// A recycled view is reused only when its layout matches the message direction, and
			// the presence of view_to_detect marks the incoming layout. For example, an incoming
			// view passed in for an outgoing message is replaced by a new outgoing layout, and an
			// outgoing view passed in for an incoming message is replaced the other way round.
			if ((convertView.findViewById(R.id.view_to_detect) != null) && isOutGoing){
				convertView = mInflater.inflate(R.layout.facebook_output_message_item,
					null, false);
			} else if((convertView.findViewById(R.id.view_to_detect) == null) && !isOutGoing){
				convertView = mInflater.inflate(R.layout.facebook_input_message_item,
					null, false);
			}
		}

		
		TextView tMessage = (TextView) convertView.findViewById(R.id.message);
		tMessage.setText(mItems.get(position).getMessage());
		
		TextView tTime = (TextView) convertView.findViewById(R.id.time);
		// hh is the 12-hour hour field, so a message sent at 14:05 shows its time as 02:05.
		tTime.setText(DateFormat.format("dd/MM/yy hh:mm",
		mItems.get(position).getTime()));

		ImageView tAvatarView = (ImageView) convertView
				.findViewById(R.id.avatar);
		Picasso.with(getContext()).setDebugging(false);
		if (mItems.get(position).isOutgoing()){
			Picasso.with(getContext()).load(
					"https://graph.facebook.com/" + this.mUserId	+ "/picture").into(tAvatarView);
		}else{
			Picasso.with(getContext()).load(
					"https://graph.facebook.com/" + mItems.get(position).getContactId()
							+ "/picture").into(tAvatarView);
		}	
		
		ImageView isSafeIcon = (ImageView) convertView.findViewById(R.id.iconSafe);
		
		// The secure icon uses GONE, so its space is freed when it is hidden.
		if (mItems.get(position).isSecure()){
			isSafeIcon.setVisibility(View.VISIBLE);
		}else{
			isSafeIcon.setVisibility(View.GONE);
		}


		return convertView;
		
	}

}
