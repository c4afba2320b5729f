/*
 * Tests the per-contact history screen against a fake phone whose SMS and call tables the test
 * fills and queries. Each test adds the contact Ann (5551234), taps her row and waits for the
 * message list's adapter. From there it uses menu items and long presses to load, send, forward,
 * share, delete and restore. Loading moves messages and calls from the phone into the vault, and
 * restoring moves them back. Both run off the main thread, so the tests mix real sleeps with
 * waitUntil and idling the looper. They check three things: the on-screen lists, the vault rows of
 * the first stored contact, and the fake phone's table counts.
 */
package com.lornelix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lornelix.activities.ContactsListActivity;
import com.lornelix.activities.SmsCallActivity;
import com.lornelix.enums.SMSType;
import com.lornelix.models.SMSItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsCallTest extends ContactsTestBase {

	/** Adds Ann (5551234) and opens her history by tapping her row. */
	private SmsCallActivity history() throws Exception {
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		((ListView) list.findViewById(R.id.contactsList)).performItemClick(null, 0, 0);
		final SmsCallActivity history = next();
		// The history loads in the background, so the adapter is null until the first load lands.
		waitUntil(() -> list(history, R.id.smsList).getAdapter() != null);
		return history;
	}

	private static ListView list(SmsCallActivity history, int id) {
		return (ListView) history.findViewById(id);
	}

	private static int count(SmsCallActivity history, int id) {
		return list(history, id).getAdapter().getCount();
	}

	private List<SMSItem> vault() {
		// Ann is the only stored contact in these tests, so index 0 is her entry.
		return vault(stored().get(0));
	}

	private static void send(SmsCallActivity history, String text) {
		((EditText) history.findViewById(R.id.type_message_edittext)).setText(text);
		click(history, R.id.send_message_btn);
	}

	@Test
	public void historyMessagesAndCalls() throws Exception {
		// One message of type 1 at time 1000 and one incoming call at time 2000, both for Ann's
		// number.
		FakePhone.sms("5551234", "hello Ann", 1000, 1);
		FakePhone.call("5551234", CallLog.Calls.INCOMING_TYPE, 2000);
		final SmsCallActivity history = history();
		assertEquals("Ann", history.getSupportActionBar().getTitle());
		history.findViewById(android.R.id.content).requestLayout();
		idle();
		assertEquals(View.GONE, list(history, R.id.callList).getVisibility()); // empty, so hidden through a layout pass

		menu(history, R.id.action_load);
		// Waits up to about 10 s for the load to empty the phone's call table, then sleeps 500 ms
		// more without idling.
		for (int i = 0; i < 100 && FakePhone.count("calls", null) > 0; i++)
			Thread.sleep(100);
		Thread.sleep(500);
		assertEquals(0, count(history, R.id.smsList)); // the lists change on the UI thread only
		// After the load, each list shows one row and the phone's SMS and call tables are both
		// empty: the data moved into the vault.
		waitUntil(() -> count(history, R.id.smsList) == 1 && count(history, R.id.callList) == 1
				&& FakePhone.count("sms", null) == 0 && FakePhone.count("calls", null) == 0);

		send(history, "hi there");
		ShadowSmsManager.TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
		assertEquals("5551234", sent.getDestinationAddress());
		assertEquals("hi there", sent.getParts().get(0));
		assertEquals(2, count(history, R.id.smsList));
		// Index 1 is the sent message; index 0 is the loaded one.
		assertEquals(SMSType.OUTGOING, vault().get(1).getSmsType());
		assertEquals("hi there", vault().get(1).getMessageText());

		// Forwarding row 0 wraps a text intent carrying that message's body in a chooser.
		longPress(list(history, R.id.smsList), 0, R.string.contacts_menu_forward);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("hello Ann", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		menu(history, R.id.share);
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, share.getAction());
		assertEquals("smsto:5551234", share.getDataString());
		assertEquals(history.getString(R.string.share_message), share.getStringExtra("sms_body"));

		longPress(list(history, R.id.callList), 0, R.string.contacts_menu_delete);
		press(BUTTON_POSITIVE);
		assertEquals(0, count(history, R.id.callList));
		assertEquals(0, calls(stored().get(0)));

		// A phone that refuses the messages leaves them in the vault.
		FakePhone.refuseSms = true;
		menu(history, R.id.restore);
		press(BUTTON_POSITIVE);
		// The restore shows a progress dialog; the test waits until that dialog is the latest one
		// and has closed.
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, vault().size());
		assertEquals(2, count(history, R.id.smsList));
		FakePhone.refuseSms = false;

		menu(history, R.id.restore);
		press(BUTTON_POSITIVE);
		waitUntil(() -> count(history, R.id.smsList) == 0 && vault().isEmpty());
		// The restored rows keep the original address, body and type; the incoming message also
		// keeps its date of 1000.
		assertEquals(1, FakePhone.count("sms", "address='5551234' AND body='hello Ann' AND type=1 AND date=1000"));
		assertEquals(1, FakePhone.count("sms", "address='5551234' AND body='hi there' AND type=2"));

		menu(history, R.id.action_load);
		waitUntil(() -> count(history, R.id.smsList) == 2);
		// Delete after a fresh load empties both the list and the vault at once, without waiting.
		menu(history, R.id.delete);
		press(BUTTON_POSITIVE);
		assertEquals(0, count(history, R.id.smsList));
		assertTrue(vault().isEmpty());
	}

	/** "messages only" keeps the calls hidden through a send and a layout pass, until it is tapped again. */
	@Test
	public void messagesOnlyHidesTheCallsUntilTappedAgain() throws Exception {
		FakePhone.sms("5551234", "hello Ann", 1000, 1);
		FakePhone.call("5551234", CallLog.Calls.INCOMING_TYPE, 2000);
		final SmsCallActivity history = history();
		menu(history, R.id.action_load);
		waitUntil(() -> count(history, R.id.callList) == 1);

		// The toggle is turned on before the send and the layout pass, so both must respect it.
		menu(history, R.id.messages_only);
		send(history, "hi");
		history.findViewById(android.R.id.content).requestLayout();
		idle();
		assertEquals(View.GONE, list(history, R.id.callList).getVisibility());
		assertEquals(View.VISIBLE, list(history, R.id.smsList).getVisibility());

		menu(history, R.id.messages_only);
		assertEquals(View.VISIBLE, list(history, R.id.callList).getVisibility());
	}

	/** A sent message restored on its own stays on the phone: the SMS observer skips the restore's change. */
	@Test
	public void restoredSentMessageStaysOnThePhone() throws Exception {
		FakePhone.sms("5551234", "sent to Ann", 1000, 2);
		FakePhone.sms("5551234", "hello Ann", 2000, 1);
		final SmsCallActivity history = history();
		menu(history, R.id.action_load);
		// Two laid-out child rows are needed so the long press can find row 0.
		waitUntil(() -> list(history, R.id.smsList).getChildCount() == 2); // the rows are laid out

		// Row 0 is the sent message at time 1000, as the final check on the phone shows.
		longPress(list(history, R.id.smsList), 0, R.string.contacts_menu_restore);
		dialog().getButton(BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // only the click: the phone's notice waits for the restore
		// Waits up to about 10 s for the vault to drop to one message, without running the looper.
		for (int i = 0; i < 100 && vault().size() == 2; i++)
			Thread.sleep(100);
		Thread.sleep(200);
		assertEquals(2, count(history, R.id.smsList)); // the list changes on the UI thread only
		// Idling, a 1 s pause and idling again let the SMS observer handle the phone's change. The
		// vault stays at one message, so the observer did not import it back.
		idle();
		Thread.sleep(1000);
		idle();
		assertEquals(1, vault().size());
		assertEquals(1, FakePhone.count("sms", "body='sent to Ann' AND type=2"));
	}

	/** A standard user with 100 stored messages gets the limit dialog instead of sending. */
	@Test
	public void sendingStopsAtTheStandardLimit() throws Exception {
		// 100 incoming messages, m0 to m99, at times 1000 to 1099.
		for (int i = 0; i < 100; i++)
			FakePhone.sms("5551234", "m" + i, 1000 + i, 1);
		final SmsCallActivity history = history();
		menu(history, R.id.action_load);
		waitUntil(() -> count(history, R.id.smsList) == 100);

		send(history, "one more");
		assertTrue(shown(R.string.dialog_sms_call_activity_limit_exceeded_message));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
		assertEquals(100, vault().size());
	}
}
