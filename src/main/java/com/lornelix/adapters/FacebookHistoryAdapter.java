/*
 * Lists past messages, each row showing the contact name, the message text, a short time, a secure
 * icon and the contact's profile picture. Rows are recycled or inflated from
 * facebook_history_item, and every field is set again on each bind so a reused row does not show
 * its earlier message's values.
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
import com.lornelix.models.FacebookMessage;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FacebookHistoryAdapter extends BaseAdapter {

	List<FacebookMessage> mMessages;
	Context mContext;
	private LayoutInflater mInflater;
	
	public FacebookHistoryAdapter(Context context,
			List<FacebookMessage> messages) {
		mMessages = messages;
		mContext = context;

		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Here the row id is the message's own ID rather than its position, so it stays tied to
		// the message when the list shifts.
		return mMessages.get(position).getID();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.facebook_history_item,
					null, false);
		}

		FacebookMessage message = (FacebookMessage) getItem(position);

		ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
		ImageView iconSafe = (ImageView) convertView.findViewById(R.id.iconSafe);
		TextView messageText = (TextView) convertView
				.findViewById(R.id.facebook_message);
		TextView date = (TextView) convertView.findViewById(R.id.facebook_date);
		TextView name = (TextView) convertView.findViewById(R.id.facebook_name);

		if (message.getContactName() != null) {
			name.setText(message.getContactName());
		} else {
			// A null name becomes an empty string so a reused row does not keep the previous
			// contact's name.
			name.setText("");
		}

		Date tDate = message.getTime();
		// The pattern has no year, so messages on the same day and time in different years look
		// alike.
		date.setText(new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
					.format(tDate));

		messageText.setText(message.getMessage());
		
		if (message.isSecure()){
			iconSafe.setVisibility(View.VISIBLE);
		}else{
			iconSafe.setVisibility(View.GONE);
		}
		
		Picasso.with(mContext).setDebugging(false);
		// The picture is requested from the Graph API's picture path for the contact id, not from
		// a stored URL.
		Picasso.with(mContext).load(
				"https://graph.facebook.com/" + message.getContactId()
						+ "/picture").into(avatar);

		return convertView;
	}

}
