/*
 * Lists friends with a name, an avatar, an online dot and a secure icon. Rows are filled from
 * mObjects, the same list handed to ArrayAdapter, which also supplies the count and items. Each
 * bind first resets the avatar to the default profile drawable, then has Picasso load the friend's
 * avatar URL into it. Both indicators are hidden with INVISIBLE rather than GONE, so they keep
 * their space and the rows stay aligned.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.models.FacebookFriendData;
import com.squareup.picasso.Picasso;

import java.util.List;

public class FacebookContactAdapter extends ArrayAdapter<FacebookFriendData> {

	List<FacebookFriendData> mObjects;
	

	public FacebookContactAdapter(Context context, int resource,
			List<FacebookFriendData> objects) {

		super(context, resource, objects);
		
		mObjects = objects;

		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View tView;
		
		if (convertView != null){
			tView = convertView;
		}else{
			// The inflater is looked up from the context because the class keeps none. Passing the
			// parent with attachToRoot false gives the row the parent's layout params without
			// adding it to the parent.
			tView = ((LayoutInflater) getContext().getSystemService(
				      Context.LAYOUT_INFLATER_SERVICE)).inflate(
				        R.layout.facebook_contact_list_item, parent, false);
		}
		ImageView tAvatarView = (ImageView) tView.findViewById(R.id.avatar);
		TextView tNameView = (TextView) tView.findViewById(R.id.text_name);
		tAvatarView.setImageResource(R.drawable.profile);
		View tOnlineDot = tView.findViewById(R.id.imageOnlineDot);
		View tIsSecureIcon = tView.findViewById(R.id.iconSafe);
		
		Picasso.with(getContext()).setDebugging(false);
		Picasso.with(getContext()).load(mObjects.get(position).getAvatarUrl()).into(tAvatarView);
		
		tNameView.setText(mObjects.get(position).getName());
		
		if (mObjects.get(position).isOnline()){
			tOnlineDot.setVisibility(View.VISIBLE);
		}else{
			tOnlineDot.setVisibility(View.INVISIBLE);
		}
		
		if (mObjects.get(position).isSecure()){
			tIsSecureIcon.setVisibility(View.VISIBLE);
		}else{
			tIsSecureIcon.setVisibility(View.INVISIBLE);
		}
		
		return tView;
		
	}
	
}
