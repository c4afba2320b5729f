/*
 * Tests the contacts list screen: adding a contact from the phone's contacts or by hand, the
 * long-press menu, manage mode, and the SMS import limit. Each test seeds FakePhone's tables (sms,
 * calls, data, raw_contacts), opens the list, and then drives its dialogs through
 * ContactsTestBase's helpers. Results are checked both in the app's DAOs (stored, vault, calls)
 * and in the phone's tables. Much of the app's work runs on its own threads, so outcomes are
 * awaited with waitUntil. The private helpers pick and scanAndRemove chain together the
 * add-from-contacts flow.
 */
package com.lornelix;

import android.content.ContentUris;
import android.content.Intent;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.ListView;
import android.widget.TextView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.AddOrEditContactActivity;
import com.lornelix.activities.ContactsListActivity;
import com.lornelix.activities.SmsCallActivity;
import com.lornelix.enums.ContactActionType;
import com.lornelix.models.Contact;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.app.Activity.RESULT_OK;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsListTest extends ContactsTestBase {

	/** Add contact, from contacts: the picker hands back that phone row, then the action is chosen. */
	private void pick(ContactsListActivity list, long row, String action) {
		menu(list, R.id.contact_add);
		choose(list, R.string.add_contact);
		choose(list, R.string.from_contacts);
		// The picker is started for a result and must ask for a phone row (Phone.CONTENT_TYPE).
		Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, pick.getType());
		shadowOf(list).receiveResult(pick, RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, row)));
		idle();
		// The action entry is picked by its text, e.g. "Mute" or "Answer".
		choose(action);
	}

	/** Scan: yes, remove from the phone's contacts: yes; then waits for the import and the removal. */
	private void scanAndRemove(int smsLeft) throws Exception {
		// Two positive presses: the scan question, then the question about removing from the
		// phone.
		press(BUTTON_POSITIVE);
		press(BUTTON_POSITIVE);
		// Waits until the phone keeps only smsLeft messages, has no calls, and has no data rows
		// with lookup 'key', and the stored contact is flagged as removed.
		waitUntil(() -> FakePhone.count("sms", null) == smsLeft && FakePhone.count("calls", null) == 0
				&& FakePhone.count("data", "lookup='key'") == 0 && stored().get(0).isRemovedFromPhone());
	}

	@Test
	public void addsFromPhoneContactsWithItsSmsAndCalls() throws Exception {
		// A photo row whose data15 holds {7, 8}; its id links it to Bob, and those bytes are
		// checked later.
		long photo = FakePhone.db.insert("data", null, FakePhone.values("data15", new byte[] { 7, 8 }, "photo_thumb_uri", "file:///none"));
		long bob = FakePhone.contact("Bob", "+447700900123", photo, "key");
		FakePhone.sms("+447700900123", "hi", 1000, 1);
		// The national form 07700900123 is matched to the same contact, so 2 messages and 2 calls
		// are imported; only 5550000's message is left (smsLeft 1).
		FakePhone.sms("07700900123", "kept in national form", 2000, 2);
		FakePhone.sms("5550000", "someone else", 3000, 1);
		FakePhone.call("+447700900123", CallLog.Calls.INCOMING_TYPE, 4000);
		FakePhone.call("07700900123", CallLog.Calls.MISSED_TYPE, 5000);
		ContactsListActivity list = contacts();

		pick(list, bob, "Mute");
		scanAndRemove(1);
		Contact c = stored().get(0);
		assertEquals("Bob", c.getDisplayName());
		assertTrue(c.isPrivateContact());
		assertEquals(ContactActionType.MUTE, c.getActionType());
		assertArrayEquals(new byte[] { 7, 8 }, c.getPhoto());
		assertEquals(2, vault(c).size());
		assertEquals(2, calls(c));
		assertEquals(1, rows(list));
	}

	@Test
	public void addsManuallyAndRefusesAnEmptyField() throws Exception {
		ContactsListActivity list = contacts();
		menu(list, R.id.contact_add);
		choose(list, R.string.add_contact);
		choose(list, R.string.add_manually);
		AddOrEditContactActivity edit = nextForResult(list);
		// An empty number shows the toast, and the edit screen stays open.
		edit(edit, "Ann", "", 0);
		assertEquals(list.getString(R.string.name_and_number_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		// Spinner index 3 gives REJECT; the number "555-12 34" is stored as 5551234, with the dash
		// and space dropped.
		addManually(list, "Ann", "555-12 34", 3);
		Contact c = stored().get(0);
		assertEquals("5551234", c.getNumber());
		assertEquals(ContactActionType.REJECT, c.getActionType());
		assertTrue(c.isPrivateContact());
		assertEquals(1, rows(list));
	}

	@Test
	public void contextMenuActions() throws Exception {
		// Not Ann's number at first; after the edit to 5551235, the protect scan imports this
		// message.
		FakePhone.sms("5551235", "to import", 1000, 1);
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		ListView rows = (ListView) list.findViewById(R.id.contactsList);

		// Send message opens SmsCallActivity with the contact's id and number as extras.
		longPress(rows, 0, R.string.contacts_menu_send_msg);
		Intent history = shadowOf(app).getNextStartedActivity();
		assertEquals(SmsCallActivity.class.getName(), history.getComponent().getClassName());
		assertEquals(stored().get(0).getID(), history.getLongExtra("contact_id", 0));
		assertEquals("5551234", history.getStringExtra("contact_number"));
		longPress(rows, 0, R.string.contacts_menu_call);
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5551234", call.getDataString());

		// Unprotect is confirmed, and the test waits for the flag to clear in the DAO.
		longPress(rows, 0, R.string.contacts_menu_unprotect);
		press(BUTTON_POSITIVE);
		waitUntil(() -> !stored().get(0).isPrivateContact());

		// An edit keeps the stored protection, and the list shows the edited contact.
		longPress(rows, 0, R.string.contacts_menu_edit);
		AddOrEditContactActivity edit = nextForResult(list);
		assertEquals("5551234", ((TextView) edit.findViewById(R.id.number_edit)).getText().toString());
		// "555 1235" is stored as 5551235, and spinner index 1 gives MUTE.
		edit(edit, "Anna", "555 1235", 1);
		returnResult(list, edit);
		waitUntil(() -> "Anna".equals(((Contact) rows.getItemAtPosition(0)).getDisplayName()));
		Contact c = stored().get(0);
		assertFalse(c.isPrivateContact());
		assertEquals("5551235", c.getNumber());
		assertEquals(ContactActionType.MUTE, c.getActionType());
		assertEquals(1, rows(list));

		// Protect sets the flag and then asks whether to scan; yes imports the one message.
		longPress(rows, 0, R.string.contacts_menu_protect);
		waitUntil(() -> stored().get(0).isPrivateContact() && shown(R.string.would_you_like_to_scan));
		press(BUTTON_POSITIVE);
		assertTrue(shown(R.string.private_contact_added_messages_imported));
		assertEquals(1, vault(c).size());

		longPress(rows, 0, R.string.contacts_menu_delete_records);
		press(BUTTON_POSITIVE);
		assertEquals(0, vault(c).size());

		longPress(rows, 0, R.string.contacts_menu_restore);
		synchronized (DAOFactory.getInstance(app)) { // the restore's storage work waits until the click is handled
			press(BUTTON_POSITIVE);
		}
		// Polls up to 10 s for the DAO to empty, without idling the main looper, so the adapter
		// keeps its one row until waitUntil idles it.
		for (int i = 0; i < 100 && !stored().isEmpty(); i++)
			Thread.sleep(100);
		Thread.sleep(300);
		assertEquals(1, rows(list)); // the list changes on the UI thread only
		waitUntil(() -> stored().isEmpty() && rows(list) == 0);
	}

	/** A phone contact without a name can't be stored, and the pick says so. */
	@Test
	public void pickingANamelessContactReportsTheFailure() throws Exception {
		// A contact with a null name and no photo row.
		long row = FakePhone.contact(null, "5550001", 0, "key");
		ContactsListActivity list = contacts();
		pick(list, row, "Answer");
		// Declines the dialog on screen, after which the failure toast is expected.
		press(BUTTON_NEGATIVE);
		assertEquals(list.getString(R.string.contact_failed_to_insert), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void manageModeRestoresAndDeletesSelected() throws Exception {
		// Bob's two messages, inbox type 1 and sent type 2; scanAndRemove(0) leaves the phone with
		// no messages.
		long bob = FakePhone.contact("Bob", "5550001", 0, "key");
		FakePhone.sms("5550001", "from Bob", 1000, 1);
		FakePhone.sms("5550001", "to Bob", 2000, 2);
		ContactsListActivity list = contacts();
		pick(list, bob, "Answer");
		scanAndRemove(0);
		addManually(list, "Cid", "5550003", 0);
		ListView rows = (ListView) list.findViewById(R.id.contactsList);

		// A phone that refuses the messages keeps Bob in the vault with them.
		FakePhone.refuseSms = true;
		menu(list, R.id.contacts_manage);
		// In manage mode, an item click at position 0 selects the first row.
		rows.performItemClick(null, 0, 0);
		click(list, R.id.restore_button);
		press(BUTTON_POSITIVE);
		// Waits for the newest dialog to close before the stores are checked.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, stored().size());
		assertEquals(2, vault(stored().get(0)).size());
		// Cleared so that the second restore can succeed.
		FakePhone.refuseSms = false;

		menu(list, R.id.contacts_manage);
		rows.performItemClick(null, 0, 0);
		click(list, R.id.restore_button);
		press(BUTTON_POSITIVE);
		// Only Cid is left, in the DAO and in the list.
		waitUntil(() -> stored().size() == 1 && rows(list) == 1);
		assertEquals(1, FakePhone.count("raw_contacts", null)); // his phone entry is made once
		// The restore writes Bob's name and number rows back once each, and both messages with
		// their original types.
		assertEquals(1, FakePhone.count("data", "data1='Bob' AND mimetype=?", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE));
		assertEquals(1, FakePhone.count("data", "data1='5550001' AND mimetype=?", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE));
		assertEquals(1, FakePhone.count("sms", "address='5550001' AND body='from Bob' AND type=1"));
		assertEquals(1, FakePhone.count("sms", "address='5550001' AND body='to Bob' AND type=2"));

		menu(list, R.id.contacts_manage);
		rows.performItemClick(null, 0, 0);
		click(list, R.id.delete_button);
		// The list drops the row at once, while the DAO is emptied afterwards.
		assertEquals(0, rows(list));
		waitUntil(() -> stored().isEmpty());
	}

	/** A standard user's import over the 100-message limit offers the upgrade and stores nothing. */
	@Test
	public void protectingOverTheSmsLimitOffersTheUpgrade() throws Exception {
		// 101 messages, one more than the limit.
		for (int i = 0; i < 101; i++)
			FakePhone.sms("5551234", "m" + i, 1000 + i, 1);
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		ListView rows = (ListView) list.findViewById(R.id.contactsList);
		// A contact added by hand is stored as protected, so it is unprotected first to make the
		// protect action available.
		longPress(rows, 0, R.string.contacts_menu_unprotect);
		press(BUTTON_POSITIVE);
		waitUntil(() -> !stored().get(0).isPrivateContact());

		longPress(rows, 0, R.string.contacts_menu_protect);
		waitUntil(() -> shown(R.string.would_you_like_to_scan));
		press(BUTTON_POSITIVE);
		// Both the not-imported message and the limit message are shown; nothing goes into the
		// vault, and all 101 messages stay on the phone.
		assertTrue(shown(R.string.private_contact_added_messages_not_imported));
		assertTrue(shown(R.string.dialog_sms_call_activity_limit_exceeded_messages));
		assertEquals(0, vault(stored().get(0)).size());
		assertEquals(101, FakePhone.count("sms", null));
	}
}
