/*
 * Static helpers copy call-log rows and text messages from the phone's content providers into the
 * app's local store reached through DAOFactory. They also delete those entries from the phone,
 * write stored messages back, and match phone numbers against a contact list read from the phone.
 * Number matching is loose: the import and delete methods build LIKE patterns from the number,
 * dropping its first three characters when it holds a "+", and isTheSameNumber accepts containment
 * with a small length gap. The contact list is cached in a static field on first use and reused by
 * the name and photo lookups. Most methods are static synchronized, so two of those never run at
 * once.
 */
package com.lornelix.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.lornelix.DAO.CallLogDAO;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.SMSItemDAO;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.CallType;
import com.lornelix.enums.SMSType;
import com.lornelix.exceptions.PremiumException;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ContactsUtils {
	/**
	 * Filled by getAllContactList and reloaded only while null or empty; nothing in this class
	 * clears it, so contacts added or removed on the phone after the first load are not seen by
	 * the lookups.
	 */
	private static List<Contact> mContactList;

	/**
	 * Each matching phone row is inserted as a new local CallLogItem; no check is made against
	 * earlier imports, and the phone rows are left in place.
	 */
	public static synchronized void saveCalllogToDatabase(String pNumber,
			long pContactId, Context pContext, long pKeyId) {

		// Call-log rows whose number ends with pNumber are copied into the local store under
		// pContactId, so one number can match several formatted variants. As in
		// deleteCallLogByNumber, a number containing "+" loses its first three characters.
		String tStrippedNumber = pNumber.contains("+") ? pNumber.substring(3) : pNumber;
		String[] tProjection = new String[] { android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE };
		String tSelection = android.provider.CallLog.Calls.NUMBER + " LIKE ?";
		// Only a leading wildcard, so the stored number must end with the pattern: "+4412345678"
		// becomes "12345678" and the pattern "%12345678", which matches both "012345678" and
		// "+4412345678".
		String[] tSelectionArgs = new String[] { "%" + tStrippedNumber };

		Cursor tCursor = pContext.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, tProjection, tSelection, tSelectionArgs, null);

		if (tCursor.moveToFirst()) {
			do {
				// The local item starts with id 0, so the phone row's _ID is not carried over.
				long tId = 0;
				CallType tCallType;
				int tCallTypeCursor = tCursor.getInt(tCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));

				// Only the incoming, missed and outgoing codes map one to one; every other
				// provider code is stored as REJECTED.
				switch (tCallTypeCursor) {
				case CallLog.Calls.INCOMING_TYPE:
					tCallType = CallType.INCOMING;
					break;
				case CallLog.Calls.MISSED_TYPE:
					tCallType = CallType.MISSED;
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					tCallType = CallType.OUTGOING;
					break;
				default:
					tCallType = CallType.REJECTED;
				}

				long tCallDate = tCursor.getLong(tCursor.getColumnIndex(android.provider.CallLog.Calls.DATE));

				CallLogItem tItem = new CallLogItem(tId, pContactId, tCallType, tCallDate);

				tItem.setKeyID(pKeyId);

				DAOFactory.getInstance(pContext.getApplicationContext()).getCallLogDao().insert(tItem);
			} while (tCursor.moveToNext());
		}

		tCursor.close();
	}

	public static synchronized void deleteCallLogByNumber(Context pContext, String pNumber) {

		// For "+4412345678" the two delete passes below use "%12345678" and then "%+4412345678";
		// without a "+" both passes use the same pattern.
		String tStrippedNumber = pNumber.contains("+") ? pNumber.substring(3) : pNumber;
		String tQueryString = android.provider.CallLog.Calls.NUMBER + " LIKE ?";

		// Strip a leading country code such as +44 and match the end of the number
		pContext.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, tQueryString, new String[] { "%" + tStrippedNumber });

		// Also match the number as given
		pContext.getContentResolver().delete(android.provider.CallLog.Calls.CONTENT_URI, tQueryString, new String[] { "%" + pNumber });
	}

	/**
	 * Copies phone messages whose address contains pNumber (without its first three characters
	 * when it contains "+", as in deleteSmsLogFromPhone) into the local store. Returns false
	 * only when the non-premium limit blocks the copy; failures on single messages still return
	 * true.
	 */
	public static synchronized boolean saveSmsLogToDatabase(final String pNumber, long pContactId, final Context pContext, long pKeyId) {

		boolean tIsImported = true;
		String tStrippedNumber = pNumber.contains("+") ? pNumber.substring(3) : pNumber;
		String tSelection = "address LIKE ?";
		// Wildcards on both sides, unlike the call-log pattern, so the stripped number may appear
		// anywhere in the address.
		String[] tSelectionArgs = new String[] { "%" + tStrippedNumber + "%" };
		Cursor tCursor = pContext.getContentResolver().query(Uri.parse("content://sms/"), null, tSelection, tSelectionArgs, null);

		// Count of messages already in the local store, taken from the initialized factory
		// instance rather than one built from pContext.
		int tSmsCount = DAOFactory.getInitializedInstance().getSMSItemDao().getEverythingCount();

		// The limit covers the whole batch: with 60 messages stored and 41 matching, 101 > 100
		// blocks all 41, while 40 matching would pass. Premium users skip the check.
		if (!PremiumMaintenance.getInstance(pContext.getApplicationContext()).isPremium() && (tCursor.getCount() + tSmsCount) > 100) {

			tCursor.close();

			((Activity) pContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PremiumMaintenance.getInstance().showMessageSmsStoreLimitExceeded(pContext, false);
				}
			});

			tIsImported = false;
		} else {
			if (tCursor.moveToFirst()) {
				do {

					String tMessage = tCursor.getString(tCursor.getColumnIndex("body"));
					long tDate = tCursor.getLong(tCursor.getColumnIndex("date"));
					SMSType tType;

					// Type 2 becomes OUTGOING and every other value INCOMING; restoreSMS writes
					// the same codes back.
					if (tCursor.getInt(tCursor.getColumnIndex("type")) == 2) {
						tType = SMSType.OUTGOING;
					} else {
						tType = SMSType.INCOMING;
					}

					SMSItem tSms = new SMSItem(pContactId, tMessage, tDate, tType).setKeyID(pKeyId);

					// A PremiumException shows the limit message but does not end the loop, so
					// later messages can raise it again.
					try {
						DAOFactory.getInstance(pContext).getSMSItemDao().insert(tSms);
					} catch (PremiumException e) {
						PremiumMaintenance.getInstance().showMessageSmsStoreLimitExceeded(pContext, false);
						e.printStackTrace();
					} catch (SQLiteException e) {
						e.printStackTrace();
						TestFlight.passCheckpoint(e.toString());
					}

				} while (tCursor.moveToNext());
			}

			tCursor.close();
		}

		return tIsImported;
	}

	/**
	 * Reads every message on the phone with no filter and returns them in cursor order, each tied
	 * to its raw address and to the store key id current at the time of the call.
	 */
	public static synchronized List<SMSItem> getAllSmses(Context pContext) {
		List<SMSItem> tSmsList = new ArrayList<SMSItem>();

		Cursor tCursor = pContext.getContentResolver().query(Uri.parse("content://sms/"), null, null, null, null);

		StringBuffer info = new StringBuffer();

		for (int idx = 0; idx < tCursor.getColumnCount(); idx++) {
			info.append("Column: " + tCursor.getColumnName(idx) + "\n");
		}

		String s = info.toString();

		if (tCursor.moveToFirst()) {
			do {

				String tMessage = tCursor.getString(tCursor.getColumnIndex("body"));
				long tDate = tCursor.getLong(tCursor.getColumnIndex("date"));
				SMSType tType;

				if (tCursor.getInt(tCursor.getColumnIndex("type")) == 2) {
					tType = SMSType.OUTGOING;
				} else {
					tType = SMSType.INCOMING;
				}

				SMSItem tSms = new SMSItem(tCursor.getString(tCursor.getColumnIndex("address")), tMessage, tDate, tType, pContext).setKeyID(
						EncryptionManager.getCurrentStoreKeyId());

				tSmsList.add(tSms);
			} while (tCursor.moveToNext());
		}

		tCursor.close();

		return tSmsList;
	}

	/**
	 * Uses the same "%number%" pattern as saveSmsLogToDatabase, so it removes the messages that
	 * import copied, plus any whose address contains the number.
	 */
	public static synchronized void deleteSmsLogFromPhone(String pNumber, long pContactId, Context pContext) {

		String tStrippedNumber = pNumber.contains("+") ? pNumber.substring(3) : pNumber;
		String tSelection = "address LIKE ?";
		String[] tSelectionArgs = new String[] { "%" + tStrippedNumber + "%" };

		// Any provider exception is printed and swallowed, so callers get no sign that the delete
		// failed.
		try {
			pContext.getContentResolver().delete(Uri.parse("content://sms/"), tSelection, tSelectionArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns every phone call-log row into a CallLogItem with id and contact id 0 and the raw
	 * number, then sorts them by CallLogItem's own ordering.
	 */
	public static synchronized List<CallLogItem> getAllCalls(Context pContext) {
		List<CallLogItem> tCallList = new ArrayList<CallLogItem>();
		String[] tProjection = new String[] { android.provider.CallLog.Calls._ID, android.provider.CallLog.Calls.NUMBER, android.provider.CallLog.Calls.TYPE, android.provider.CallLog.Calls.DATE };

		Cursor tCursor = pContext.getContentResolver().query(android.provider.CallLog.Calls.CONTENT_URI, tProjection, null, null, null);

		if (tCursor.moveToFirst()) {
			do {
				long tId = 0;
				long tContactId = 0;
				CallType tCallType;
				int tCallTypeCursor = tCursor.getInt(tCursor.getColumnIndex(android.provider.CallLog.Calls.TYPE));

				switch (tCallTypeCursor) {
				case CallLog.Calls.INCOMING_TYPE:
					tCallType = CallType.INCOMING;
					break;
				case CallLog.Calls.MISSED_TYPE:
					tCallType = CallType.MISSED;
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					tCallType = CallType.OUTGOING;
					break;
				default:
					tCallType = CallType.REJECTED;
				}

				long tCallDate = tCursor.getLong(tCursor.getColumnIndex(android.provider.CallLog.Calls.DATE));

				CallLogItem tItem = new CallLogItem(tId, tContactId, tCallType, tCallDate).setNumber(tCursor.getString(tCursor
						.getColumnIndex(android.provider.CallLog.Calls.NUMBER)));

				tCallList.add(tItem);
			} while (tCursor.moveToNext());
		}

		tCursor.close();

		Collections.sort(tCallList);

		return tCallList;
	}

	/**
	 * Writes the message back to the phone's inbox or sent box as read, then removes it from the
	 * local store. The phone insert runs first, so a throw or a refused insert (null) there keeps
	 * the local copy. Returns whether the phone took the message.
	 */
	public static synchronized boolean restoreSMS(SMSItem pItem, Context pContext) {

		ContentValues values = new ContentValues();
		values.put("address", pItem.getContactNumber());
		values.put("body", pItem.getMessageText());
		values.put("date", pItem.getDate());
		values.put("read", "1");
		// Mirrors the import mapping: OUTGOING is written as 2 and any other type as 1.
		values.put("type", (pItem.getSmsType() == SMSType.OUTGOING) ? 2 : 1);

		Uri tInsertUri = null;

		switch (pItem.getSmsType()) {
		case INCOMING:
			tInsertUri = Uri.parse("content://sms/inbox");
			break;
		case OUTGOING:
			tInsertUri = Uri.parse("content://sms/sent");
			break;
		default:
			//there should be no other case for restoring SMS
		}

		// The local copy is deleted only when the provider returns a Uri for the new row.
		if (pContext.getContentResolver().insert(tInsertUri, values) != null) {
			DAOFactory.getInstance(pContext).getSMSItemDao().delete(pItem);
			return true;
		}
		return false;
	}

	/**
	 * Scans the cached contacts in order and returns the first name that passes isTheSameNumber;
	 * with no match, the number itself is returned as the name.
	 */
	public static String getContactNameByNumber(String pNumber, Context pContext) {
		List<Contact> tContactList = getAllContactList(pContext);
		for (Contact tContact : tContactList) {
			if (isTheSameNumber(pNumber, tContact.getNumber())) {
				return tContact.getDisplayName();
			}
		}
		return pNumber;
	}

	/**
	 * Uses the same scan as getContactNameByNumber and returns 0 when no contact matches.
	 */
	public static long getPhotoIdByNumber(String pNumber, Context pContext) {
		List<Contact> tContactList = getAllContactList(pContext);
		for (Contact tContact : tContactList) {
			if (isTheSameNumber(pNumber, tContact.getNumber())) {
				return tContact.getPhotoID();
			}
		}
		return 0;
	}

	/**
	 * A match needs one string to contain the other and their lengths to differ by at most four.
	 * "12345678" against "+4412345678" differs by 3 and matches; "1234" differs by 7 and does not.
	 * Null on either side gives false, and an empty string matches any number shorter than five
	 * characters.
	 */
	public static boolean isTheSameNumber(String pNumber1, String pNumber2) {
		boolean tRet = false;

		if ((pNumber1 != null) && (pNumber2 != null)) {
			tRet = pNumber1.contains(pNumber2) || pNumber2.contains(pNumber1);

			if (tRet) {
				tRet = (Math.abs(pNumber1.length() - pNumber2.length()) < 5);
			}

		}
		return tRet;
	}

	/**
	 * Reads every phone-number row from the contacts provider once and then returns the same list
	 * object to every caller.
	 */
	public static synchronized List<Contact> getAllContactList(Context pContext) {

		if ((mContactList == null) || mContactList.isEmpty()) {

			mContactList = new ArrayList<Contact>();

			Uri tContactsUri = android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
			String[] projection = new String[] {
					android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,

					android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,

					android.provider.ContactsContract.CommonDataKinds.Phone._ID,

					android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
					android.provider.ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, };

			String selection = null;
			String[] selectionArgs = null;
			Cursor cursor = pContext.getContentResolver().query(tContactsUri, projection, selection, selectionArgs, null);

			if (cursor.moveToFirst()) {
				do {
					int columnIndex = cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER);

					String number = cursor.getString(columnIndex);

					columnIndex = cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

					String name = cursor.getString(columnIndex);

					long contactId = cursor.getLong(cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone._ID));

					long photoId = cursor.getLong(cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.PHOTO_ID));

					String tLookup = cursor.getString(cursor.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));

					// One Contact per phone row, so a person with two numbers appears twice.
					// Dashes and spaces are removed, so "555-12 34" is stored as "5551234" for
					// isTheSameNumber. The id kept is the phone row's _ID.
					mContactList.add(new Contact(contactId, name, number.replace("-", "").replace(" ", ""), photoId, false).setKeyID(-1).setLookUpKey(tLookup));

				} while (cursor.moveToNext());
			}

			cursor.close();
		}

		return mContactList;
	}

	/**
	 * Matches only on the date column, so every phone message with the same millisecond timestamp
	 * is removed, whatever its address or body.
	 */
	public static synchronized void removeSmsFromPhone(SMSItem pItem, Context pContext) {

		String tSelection = "date=?";

		pContext.getContentResolver().delete(Uri.parse("content://sms/"), tSelection, new String[] { Long.toString(pItem.getDate()) });
	}

	/**
	 * Looks the number up through PhoneLookup, then deletes the first hit whose display name
	 * equals name ignoring case, using its lookup key; that removes the whole contact. Returns
	 * false when nothing matches or the provider throws. The cached contact list is not updated.
	 */
	public static synchronized boolean deleteContact(Context ctx, String phone, String name) {

		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
		Cursor cur = ctx.getContentResolver().query(contactUri, null, null, null, null);
		try {
			if (cur.moveToFirst()) {
				do {
					if (cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME)).equalsIgnoreCase(name)) {
						String lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
						Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
						ctx.getContentResolver().delete(uri, null, null);
						cur.close();
						return true;
					}

				} while (cur.moveToNext());
			}

		} catch (Exception e) {
			System.out.println(e.getStackTrace());
		}
		cur.close();
		return false;
	}

	/**
	 * Deletes one item at a time: first every local call-log item, then every message stored for
	 * the contact id. The phone's own logs are not touched.
	 */
	public static void deleteAllContent(long pId, Context pContext) {

		CallLogDAO callDAO = DAOFactory.getInstance(pContext).getCallLogDao();
		SMSItemDAO smsDAO = DAOFactory.getInstance(pContext).getSMSItemDao();

		List<CallLogItem> callList = callDAO.getByContactId(pId);

		for (CallLogItem c : callList) {
			callDAO.delete(c);
		}

		List<SMSItem> smsList = smsDAO.getByContactId(pId);

		for (SMSItem s : smsList) {
			smsDAO.delete(s);
		}
	}
}
