/*
 * Backs a contact list with one row per Contact, filling the name, private-contact icon and
 * selection box directly and loading the avatar and the newest call or SMS on background threads.
 * getView tags each row with its position. Each background job posts its result to the UI thread
 * through the Activity context and applies it only if the row's tag still equals the position it
 * started with, so a recycled row shows only the data of the contact it now holds. The avatar
 * comes from photo bytes held on the Contact, else from the provider's thumbnail URI on Honeycomb
 * and later, else from the provider's photo blob copied to a cache file.
 */
package com.lornelix.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.R;
import com.lornelix.activities.ContactsListActivity;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PhoneContactAdapter extends BaseAdapter{
	
	/**
	 * Background threads started in getView index into this list by position after getView has
	 * returned.
	 */
	private List<Contact> mContactsLists;
	/**
	 * Cast to Activity for runOnUiThread and to ContactsListActivity when a selection box is
	 * clicked, so it must be such an Activity.
	 */
	private Context mContext;
	
	public PhoneContactAdapter(List<Contact> pContactsList, Context pContext)
	{
		mContactsLists = pContactsList;
		mContext = pContext;
	}
	
	@Override
	public int getCount() {
		return mContactsLists.size();
	}

	@Override
	public Contact getItem(int pPosition) {
		return mContactsLists.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		// Returns the contact's own ID rather than the position, so the id follows the contact and
		// not its place in the list.
		return mContactsLists.get(pPosition).getID();
	}

	@Override
	/**
	 * The view contains of
	 * -> TextView with name of contact
	 * -> CheckBox with selection
	 * -> Image View with an avatar of the contact
	 * -> ImageView and TextView showing the last action (message, incoming, outgoing, missed, rejected)
	 */
	public View getView(final int position, View pConvertView, ViewGroup parent) {
		
		// Boxed copy of the position, compared with the row's tag when background results arrive.
		final Integer tPosition = position;
		
		View tView;
		if (pConvertView != null) {
			tView = pConvertView;
		} else {
			// Construct the inflater
			LayoutInflater tInflater = LayoutInflater.from(mContext);
			// Passing the parent with attachToRoot false applies the parent's layout params while
			// leaving attachment to the list view.
			tView = tInflater.inflate(R.layout.phone_contact_list_item, parent, false);
		}
		
		
		final ImageView tAvatarView = (ImageView) tView.findViewById(R.id.avatar);
		
		TextView tNameView = (TextView) tView.findViewById(R.id.text_name);
		tNameView.setText(mContactsLists.get(position).getDisplayName());
		
		CheckBox tSelectionBox = (CheckBox) tView.findViewById(R.id.check_selected);
		
		ImageView tPrivateContact = (ImageView) tView.findViewById(R.id.icon_is_private);
		tPrivateContact.setVisibility(mContactsLists.get(position).isPrivateContact() ? 
																View.VISIBLE : 
																View.GONE);
		
		// Show the placeholder until the contact photo is loaded in the background.
		Picasso.with(mContext)
			   .load(R.drawable.silhouette)
			   .into(tAvatarView);
		
		if (mContactsLists.get(position).isSelectable()) {
			tSelectionBox.setVisibility(View.VISIBLE);
			tSelectionBox.setChecked(mContactsLists.get(position).isSelected());
			// The listener is replaced on every bind, so a recycled row reports the contact it
			// currently shows.
			tSelectionBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					((ContactsListActivity) mContext).changeSelection(mContactsLists.get(position));
				}
			});
		} else {
			tSelectionBox.setVisibility(View.INVISIBLE);
		}
		
		// The position, used to detect recycled rows
		tView.setTag(position);
		
		// Load the photo in a background thread
		final View view = tView;
		new Thread(){
			public void run() {
				// Sources are tried in order: photo bytes already on the Contact, the provider's
				// thumbnail URI (API 11 and up), or the provider's photo blob written to a file.
				if (mContactsLists.get(position).getPhoto() != null) {
					try {
						// Picasso loads files, URIs and resources rather than byte arrays, so the
						// bytes go to a uniquely named temp file in the cache dir; deleteOnExit
						// removes it only when the VM exits.
						final File tPhotoFile = File.createTempFile("photo", ".bmp", mContext.getCacheDir());
						
						FileOutputStream tStream;
						tStream = new FileOutputStream(tPhotoFile);
						tStream.write(mContactsLists.get(position).getPhoto());
						tStream.close();
						
						tPhotoFile.deleteOnExit();
						((Activity)mContext).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// The tag still equals this position only if the row was not
								// rebound meanwhile; otherwise the photo belongs to another
								// contact and is dropped.
								if( tPosition.intValue() == ((Integer) view.getTag()).intValue()){
									Picasso.with(mContext)
										   .load(tPhotoFile)
										   .into(tAvatarView);
								}
							}
						});
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						final Uri uri = loadContactPhotoUri(mContext.getContentResolver(), 
																	  mContactsLists.get(position).getID(),
																	  mContactsLists.get(position).getPhotoID());
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if( tPosition.intValue() == ((Integer) view.getTag()).intValue()){
									Picasso.with(mContext)
										   .load(uri)
										   .into(tAvatarView);
								}
							}
						}); 
					} else {
						// Null when the provider has no photo blob or writing the file fails.
						final File tPhotoFile = loadContactPhotoFile(mContext.getContentResolver(), 
																	  mContactsLists.get(position).getID(),
																	  mContactsLists.get(position).getPhotoID());
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if( tPosition.intValue() == ((Integer) view.getTag()).intValue()){
									Picasso.with(mContext)
										   .load(tPhotoFile)
										   .into(tAvatarView);	
								}
							}
						}); 
					}
				}
			}
		}.start();
		// Runs independently of the photo thread; both rely on the same position tag to discard
		// stale results.
		getNewestContactAction(mContactsLists.get(position).getID(),tView, tPosition);
		
		return tView;
	}

	/**
	 * Queries the Data row with the given photo ID for its PHOTO blob and decodes it on the
	 * calling thread, or decodes the silhouette drawable when the row or blob is missing.
	 */
	public Bitmap loadContactPhoto(ContentResolver cr,long id, long photo_id) {
	    byte[] photoBytes = null;
	     Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
	     Cursor c = cr.query(photoUri,       
                  new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
	     try {
	          if (c.moveToFirst())
	              photoBytes = c.getBlob(0);

	     }
	     catch (Exception e) {
	          e.printStackTrace();
	     }
	     finally {
	           // Closed in finally so the cursor is released even when reading the blob throws.
	           c.close();
	    }
	    if (photoBytes != null)
	        return BitmapFactory.decodeByteArray(photoBytes, 0,photoBytes.length);
	    else
	        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.silhouette);
	     }
	
	/**
	 * Same query as loadContactPhoto, but writes the blob to a new cache temp file and returns it,
	 * or null when there is no blob or the write fails; synchronized on the adapter, so row
	 * threads run it one at a time.
	 */
	public synchronized File loadContactPhotoFile(ContentResolver cr,long id, long photo_id) {
	    byte[] photoBytes = null;
	     Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
	     Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
	     try {
	          if (c.moveToFirst())
	              photoBytes = c.getBlob(0);
	     }
	     catch (Exception e) {
	          e.printStackTrace();
	     }
	     finally {
	           c.close();
	    }
	    File tPhotoFile = null;
	    if (photoBytes != null) {
	    	try {
				tPhotoFile = File.createTempFile("photo", ".bmp", mContext.getCacheDir());
				FileOutputStream tStream;
					tStream = new FileOutputStream(tPhotoFile);
					tStream.write(photoBytes);
					tStream.close();
					tPhotoFile.deleteOnExit();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    } 
        return tPhotoFile;
	 }
	
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public synchronized Uri loadContactPhotoUri(ContentResolver cr,long id, long photo_id) {
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
		Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI }, null, null, null);
		Uri tUri = null;
		if (c != null && c.moveToFirst()) {
			tUri = Uri.parse(c.getString(0));
			c.close();
		} else if (c != null) {
			c.close();
		}
		return tUri;
	 }
	
	// Loads the newest call or SMS of the contact in the background and shows it in the row,
	// unless the row has been recycled for another position in the meantime.
	private void getNewestContactAction (final long id, final View tView, final Integer pPosition) {
		new Thread() {
			public void run() {
				DAOFactory tDaoFactory = DAOFactory.getInstance(mContext);
				// Each DAO call locks the DAO, then the factory. Taking the factory's lock first here
				// would deadlock with a DAO call on another thread (an SMS insert during an import).
				final CallLogItem tNewestCall = tDaoFactory.getCallLogDao().getNewestCallLog(id);
				final SMSItem tNewestSMS = tDaoFactory.getSMSItemDao().getNewestSMS(id);

				((Activity) mContext).runOnUiThread(new Runnable() {

					// These lookups run when the Runnable is constructed, on the worker thread,
					// not inside run.
					ImageView tIcon = (ImageView) tView.findViewById(R.id.last_action_icon);
					TextView  tText = (TextView)  tView.findViewById(R.id.last_action_text);

					@Override
					public void run() {
						if (pPosition.intValue() == ((Integer) tView.getTag()).intValue()) {
							// Nothing found hides both views; an SMS wins when there is no call or
							// its date is at least the call's date, so a call and an SMS both at
							// 1000 show the SMS text; otherwise the call is shown.
							if (tNewestCall == null && tNewestSMS == null) {
								tIcon.setVisibility(View.INVISIBLE);
								tText.setVisibility(View.INVISIBLE);
							} else if (tNewestSMS != null &&
									   ((tNewestCall == null) ||
									    (tNewestCall != null && tNewestCall.getCallDate() <= tNewestSMS.getDate()))) {
								tIcon.setVisibility(View.VISIBLE);
								tText.setVisibility(View.VISIBLE);
								tIcon.setImageResource(R.drawable.icon_messages);
								tText.setText( tNewestSMS.getMessageText());
							} else {
								tIcon.setVisibility(View.VISIBLE);
								tText.setVisibility(View.VISIBLE);
								
								// A call type outside these four cases leaves the icon and text as
								// the row last had them, now visible.
								switch (tNewestCall.getCallType()) {
									case INCOMING:
										tIcon.setImageResource(R.drawable.icon_incoming);
										tText.setText( "Incoming call");
										break;
									case OUTGOING:
										tIcon.setImageResource(R.drawable.icon_outgoing);
										tText.setText( "Outgoing call");
										break;
									case MISSED:
										tIcon.setImageResource(R.drawable.icon_missed);
										tText.setText( "Missed call");
										break;
									case REJECTED:
										tIcon.setImageResource(R.drawable.icon_rejected);
										tText.setText( "Rejected call");
										break;
								}
							}
						}
					}
				});
			}
		}.start();
	}
}
