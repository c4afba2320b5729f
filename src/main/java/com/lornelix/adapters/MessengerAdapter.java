/*
 * Shows a conversation as a list of messages, using the inverted layout for outgoing messages and
 * the regular layout otherwise. Each row view is tagged with the SMSType its layout was inflated
 * for. A recycled view is inflated again only when that tag conflicts with the message's type, and
 * then the message text and its date are filled in.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.enums.SMSType;
import com.lornelix.models.SMSItem;

import java.util.Date;
import java.util.List;

public class MessengerAdapter extends BaseAdapter
{

	private List<SMSItem> mItems;
	private LayoutInflater mInflater;

	public MessengerAdapter(List<SMSItem> pList, Context pContext)
	{

		mItems = pList;
		mInflater = LayoutInflater.from(pContext);

	}

	@Override
	public int getCount()
	{

		return mItems.size();
	}

	@Override
	public Object getItem(int pPosition)
	{

		return mItems.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition)
	{
		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent)
	{

		if (pConvertView == null)
		{

			if (mItems.get(pPosition).getSmsType() == SMSType.OUTGOING)
			{

				pConvertView = mInflater.inflate(R.layout.messenger_item_inverted, null, false);
				pConvertView.setTag(SMSType.OUTGOING);

			}
			else
			{
				pConvertView = mInflater.inflate(R.layout.messenger_item, null, false);
				pConvertView.setTag(SMSType.INCOMING);

			}

		}
		else
		{
			// A view tagged INCOMING cannot show an outgoing message, and a view tagged OUTGOING
			// cannot show an incoming one, so each mismatch inflates the other layout. When the
			// types agree, the view is reused unchanged.
			if (((SMSType) pConvertView.getTag()) == SMSType.INCOMING && mItems.get(pPosition).getSmsType() == SMSType.OUTGOING)
			{

				pConvertView = mInflater.inflate(R.layout.messenger_item_inverted, null, false);
				pConvertView.setTag(SMSType.OUTGOING);
			}
			else if (((SMSType) pConvertView.getTag()) == SMSType.OUTGOING && mItems.get(pPosition).getSmsType() == SMSType.INCOMING)
			{
				pConvertView = mInflater.inflate(R.layout.messenger_item, null, false);
				pConvertView.setTag(SMSType.INCOMING);
			}
		}

		((TextView) pConvertView.findViewById(R.id.message)).setText(mItems.get(pPosition).getMessageText());
		((TextView) pConvertView.findViewById(R.id.time)).setText(new Date(mItems.get(pPosition).getDate()).toString());

		return pConvertView;
	}

}
