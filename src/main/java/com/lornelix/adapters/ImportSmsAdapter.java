/*
 * Lists SMS messages for import, with null entries in the list acting as date separators. A
 * non-null item gets a row with a From or To prefix and the contact name, the message text, the
 * time as hours and minutes, and a checkbox that mirrors the item's selected flag. A null item
 * gets a plain grey TextView showing the date of the item that follows it. Selection is driven by
 * the ListView's item clicks, and the checkbox forwards its clicks there.
 */
package com.lornelix.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.R;
import com.lornelix.enums.SMSType;
import com.lornelix.models.SMSItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ImportSmsAdapter extends BaseAdapter 
{

	private List<SMSItem> mSmsList;
	private Context mContext;
	private LayoutInflater mInflater;

	public ImportSmsAdapter(List<SMSItem> pSmsList, Context pContext)
	{

		mContext = pContext;
		mSmsList = pSmsList;
		mInflater = LayoutInflater.from(mContext);

	}

	@Override
	public int getCount()
	{
		return mSmsList.size();
	}

	@Override
	public SMSItem getItem(final int pPos)
	{

		return mSmsList.get(pPos);
	}

	@Override
	public long getItemId(final int pPos)
	{
		// Uses the message date as the id. Separator slots get a random id, which differs on every
		// call.
		return mSmsList.get(pPos) != null ? mSmsList.get(pPos).getDate() : new Random().nextLong();
	}
	

	@Override
	public View getView(final int pPos, View pConvertView, final ViewGroup pParent)
	{

		View tReturnView;
		if (this.getItem(pPos) != null)  
		{

			// A recycled separator is a bare TextView without sms_select_person, so it cannot hold
			// a message row and a fresh row is inflated instead.
			if (pConvertView == null || pConvertView
					.findViewById(R.id.sms_select_person) == null)
			{
				tReturnView = mInflater.inflate(R.layout.sms_import_item, pParent, false);

			}
			else
			{
				tReturnView = pConvertView;
			}

			StringBuilder tBuilder = new StringBuilder(this.getItem(pPos)
					.getSmsType() == SMSType.INCOMING ? "From: " : "To: ");

			tBuilder.append(this.getItem(pPos).getContactName());

			TextView person = ((TextView) tReturnView
					.findViewById(R.id.sms_select_person));

			person.setText(tBuilder.toString());

			TextView text = ((TextView) tReturnView
					.findViewById(R.id.sms_select_text));

			text.setText(this.getItem(pPos).getMessageText());

			TextView time = ((TextView) tReturnView
					.findViewById(R.id.sms_select_time));

			time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault())
					.format(new Date(this.getItem(pPos).getDate())));

			final CheckBox tCheck = (CheckBox) tReturnView.findViewById(R.id.sms_select_check);
			tCheck.setChecked(this.getItem(pPos).isSelected());
			tCheck.setFocusable(false);
			// The box only shows state. Its listener turns a click into an item click on the
			// parent, so pParent must be a ListView.
			tCheck.setClickable(false);

			final View view = tReturnView;
			tCheck.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View pV)
				{

					((ListView) pParent).performItemClick(view, pPos, view.getId());

				}
			});

		}
		else
		{

			tReturnView = new TextView(mContext);

			// A separator takes its date from the following entry, so a null at position 4 shows
			// the date of item 5. At the end of the list it stays empty.
			if (mSmsList.size() > pPos + 1)
			{
				((TextView) tReturnView).setText(new SimpleDateFormat("yyyy-MM-dd",
						Locale.getDefault()).format(new Date(this
								.getItem(pPos + 1).getDate())));
			}
			else
			{
				((TextView) tReturnView).setText("");
			}

			tReturnView.setBackgroundColor(Color
					.parseColor("#DEDEDE"));
			tReturnView.setPadding(10, 3, 3, 3);
		}

		return tReturnView;
	}

}
