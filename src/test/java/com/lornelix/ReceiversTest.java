/*
 * Feeds the app's receivers and its content-watching service with system events and checks the
 * result. The events are SMS PDUs, phone-state changes, boot, and inserts into the SMS and media
 * providers. Contacts are added through the contacts list with an action number. An incoming SMS
 * from a private contact stays out of the inbox and goes into the vault, and each ringing call
 * gets its contact's action. Sent SMS to a contact move into the vault, and new media raise a
 * notification. CountingTelecomManager counts the ended calls and can be made to refuse them.
 */
package com.lornelix;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.ContactsListActivity;
import com.lornelix.activities.LoginActivity;
import com.lornelix.activities.SmsCallActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.enums.SMSType;
import com.lornelix.models.SMSItem;
import com.lornelix.services.AppLockerService;
import com.lornelix.services.ContentChangeListenerService;
import com.lornelix.utils.Constants;
import com.lornelix.utils.PremiumMaintenance;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The counting shadow replaces TelecomManager for every test in this class.
 */
@Config(shadows = ReceiversTest.CountingTelecomManager.class)
public class ReceiversTest extends ContactsTestBase {

	/** The host's telecom service, counting the calls it is asked to end. */
	@Implements(TelecomManager.class)
	public static class CountingTelecomManager extends ShadowTelecomManager {
		/**
		 * This counter is static and outlives a test, so tests that read it reset it first.
		 */
		static int ended;
		static boolean refused; // the app lacks the permission to end calls

		@Implementation
		@Override
		public boolean endCall() {
			// Throwing here lets a test reach the path where ending a call fails.
			if (refused)
				throw new SecurityException("ANSWER_PHONE_CALLS");
			ended++;
			return true;
		}
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** What the radio hands over for an SMS from `sender`: an ordered SMS_RECEIVED with its PDU. */
	private void smsArrives(String sender, String text) {
		// A PDU is built for sender with no service centre address. Its bytes go after a leading
		// zero below.
		SmsMessage.SubmitPdu deliver = SmsMessage.getSmsPdu(1, SmsManager.STATUS_ON_ICC_UNREAD, null, sender, text, 1500000000000L);
		byte[] pdu = new byte[deliver.encodedMessage.length + 1]; // no service centre: its length 0 first
		// Copying at offset 1 leaves byte 0 at zero, the service-centre length the receiver
		// expects.
		System.arraycopy(deliver.encodedMessage, 0, pdu, 1, deliver.encodedMessage.length);
		// The broadcast is ordered, so a receiver ahead of the counter from inbox() can stop it
		// before it gets there.
		app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu })
				.putExtra("format", "3gpp"), null);
		idle();
	}

	@Test
	public void incomingSmsFromAPrivateContactGoesToTheVault() throws Exception {
		final ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		addManually(list, "Bob", "5550001", 0);
		// Long-pressing the second row and choosing unprotect leaves Bob as a contact who is no
		// longer private.
		longPress((ListView) list.findViewById(R.id.contactsList), 1, R.string.contacts_menu_unprotect);
		press(BUTTON_POSITIVE);
		waitUntil(() -> !stored().get(1).isPrivateContact());
		// The counter is registered only after setup, so it counts just the SMS below.
		final int[] reachedTheInbox = inbox();

		smsArrives("5551234", "see you at 8");
		// The private contact's SMS never reaches the counter.
		assertEquals(0, reachedTheInbox[0]);
		SMSItem stored = vault(stored().get(0)).get(0);
		assertEquals("see you at 8", stored.getMessageText());
		assertEquals(SMSType.INCOMING, stored.getSmsType());
		smsArrives("5550001", "from a contact that is not private");
		smsArrives("5559999", "from a stranger");
		// Bob's SMS and the stranger's both pass.
		assertEquals(2, reachedTheInbox[0]);
		assertTrue(vault(stored().get(1)).isEmpty());

		assertEquals(1, notifications().size());
		// The notification's pending intent holds a stack of intents. The last one opens
		// LoginActivity, which after the PIN leads to Ann's history.
		Intent[] stack = shadowOf(notifications().get(0).contentIntent).getSavedIntents();
		Intent open = stack[stack.length - 1];
		assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
		Activity login = Robolectric.buildActivity(LoginActivity.class, open).setup().get();
		enterPin(login, PIN);
		final SmsCallActivity history = next();
		assertEquals(stored().get(0).getID(), history.getIntent().getLongExtra("contact_id", 0));
		waitUntil(() -> ((ListView) history.findViewById(R.id.smsList)).getAdapter() != null);
		assertEquals(1, ((ListView) history.findViewById(R.id.smsList)).getAdapter().getCount());
	}

	/** The phone's messaging app, below the vault's receiver: counts the SMS that reach it. */
	private int[] inbox() {
		// An array, so the caller can read the count the receiver keeps raising.
		final int[] reachedTheInbox = new int[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reachedTheInbox[0]++;
			}
		}, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
		return reachedTheInbox;
	}

	/** A standard user's full vault leaves the message to the inbox. */
	@Test
	public void incomingSmsOverTheLimitReachesTheInbox() throws Exception {
		// Ann has 100 SMS on the device before she is added.
		for (int i = 0; i < 100; i++)
			FakePhone.sms("5551234", "m" + i, 1000 + i, 1);
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		((ListView) list.findViewById(R.id.contactsList)).performItemClick(null, 0, 0);
		final ListView messages = (ListView) ((Activity) next()).findViewById(R.id.smsList);
		waitUntil(() -> messages.getAdapter() != null);
		menu((Activity) messages.getContext(), R.id.action_load);
		waitUntil(() -> messages.getAdapter().getCount() == 100);
		int[] reachedTheInbox = inbox();

		// With 100 messages already stored, the new one is left for the inbox and the vault stays
		// at 100.
		smsArrives("5551234", "one more");
		assertEquals(1, reachedTheInbox[0]);
		assertEquals(100, vault(stored().get(0)).size());
		assertEquals(100, messages.getAdapter().getCount());
	}

	/**
	 * Sends PHONE_STATE with the state and caller extras, then runs the looper so the receivers
	 * handle it.
	 */
	private void callState(String state, String number) {
		app.sendOrderedBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number), null);
		idle();
	}

	private int ringVolume() {
		return ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_RING);
	}

	/** Each contact's action is applied when it rings; after a private contact's call its log moves into the vault. */
	@Test
	public void incomingCallsGetTheirContactsAction() throws Exception {
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 1);
		addManually(list, "Ava", "5550007", 2);
		addManually(list, "Rex", "5550009", 3);
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		CountingTelecomManager.ended = 0;

		// A stranger's call leaves the ringer alone.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5559999");
		assertEquals(5, ringVolume());
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// Ann's action 1 mutes the ringer without ending the call.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
		assertEquals(0, ringVolume());
		callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// The call is logged on the device while off hook. At idle the log moves into the vault
		// and the ringer returns to 5.
		FakePhone.call("5551234", CallLog.Calls.INCOMING_TYPE, 1000);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);
		waitUntil(() -> ringVolume() == 5 && FakePhone.count("calls", null) == 0
				&& calls(stored().get(0)) == 1);
		assertEquals(1, notifications().size());
		assertEquals(0, CountingTelecomManager.ended);

		// Ava's action 2 ends the call and sends the auto SMS.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5550007");
		assertEquals(1, CountingTelecomManager.ended);
		ShadowSmsManager.TextSmsParams reply = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550007", reply.getDestinationAddress());
		assertEquals(app.getString(R.string.auto_sms), reply.getText());
		waitUntil(() -> ringVolume() == 5);
		callState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// Cleared so that the null check below shows Rex's action sends nothing.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Rex's action 3 ends the call without a reply.
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5550009");
		assertEquals(2, CountingTelecomManager.ended);
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		waitUntil(() -> ringVolume() == 5);

		// A call that can't be ended gives the ringer back.
		CountingTelecomManager.refused = true;
		callState(TelephonyManager.EXTRA_STATE_RINGING, "5550009");
		CountingTelecomManager.refused = false;
		// Checked at once, with no wait, after the refused end.
		assertEquals(5, ringVolume());
	}

	private Uri sentSms(String address, String body, long date) {
		// A row in the sent box with the given address, body and date.
		return app.getContentResolver().insert(Uri.parse("content://sms/sent"), FakePhone.values("address", address, "body", body, "date", date));
	}

	@Test
	public void bootStartsTheServicesThatMoveSentSms() throws Exception {
		ContactsListActivity list = contacts();
		addManually(list, "Ann", "5551234", 0);
		// The phone restarts: the running service and everything held in memory are gone.
		for (ContentObserver o : shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms/")))
			app.getContentResolver().unregisterContentObserver(o);
		clearStatics(PremiumMaintenance.class, EncryptionManager.class, ContentChangeListenerService.class);
		DAOFactory.deleteDaoFactory();
		shadowOf(app).clearStartedServices();

		// Boot starts ContentChangeListenerService first and AppLockerService second.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		Intent first = shadowOf(app).getNextStartedService();
		assertEquals(ContentChangeListenerService.class.getName(), first.getComponent().getClassName());
		assertEquals(AppLockerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// The listener is run by hand from the intent the boot receiver started it with.
		Robolectric.buildService(ContentChangeListenerService.class, first).create().startCommand(0, 1);
		sentSms("5551234", "sent after boot", 1000);
		// A sent SMS to a contact is deleted from the device once it is moved.
		waitUntil(() -> FakePhone.count("sms", null) == 0);
		SMSItem sent = vault(stored().get(0)).get(0);
		assertEquals("sent after boot", sent.getMessageText());
		assertEquals(SMSType.OUTGOING, sent.getSmsType());
	}

	@Test
	public void serviceMovesSentSmsAndNotifiesNewMedia() throws Exception {
		Activity menu = definePin();
		menu(menu, R.id.action_settings);
		Activity settings = next(); // its dashboard section has one row: content notifications
		((ViewGroup) settings.findViewById(R.id.dashboard_settings)).getChildAt(0).performClick();
		click(menu, R.id.linearLayoutSmsAndCallLogs);
		ContactsListActivity list = next();

		// A new image row, with date_added in seconds, as the media store keeps it.
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, FakePhone.values("date_added", System.currentTimeMillis() / 1000));
		waitUntil(() -> notifications().size() == 1);
		Notification media = notifications().get(0);
		String title = app.getString(R.string.notification_new_content_title);
		assertEquals(title, media.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notification_new_content_text), media.extras.getString(Notification.EXTRA_TEXT));
		Intent[] stack = shadowOf(media.contentIntent).getSavedIntents();
		// The last intent carries the DASHBOARD ordinal under "contact_history".
		assertEquals(Constants.RedirectFromLoginTo.DASHBOARD.ordinal(), stack[stack.length - 1].getIntExtra("contact_history", -1));

		sentSms("5559999", "to a stranger", 1000);
		Thread.sleep(1000);
		idle();
		// After a second the stranger's SMS is still on the device.
		assertEquals(1, FakePhone.count("sms", null));

		// Ann is added after the service read its contacts.
		addManually(list, "Ann", "5551234", 0);
		sentSms("5551234", "to Ann", 2000);
		waitUntil(() -> FakePhone.count("sms", "address='5551234'") == 0);
		idle(); // the phone tells of the service's own deletion
		SMSItem sent = vault(stored().get(0)).get(0);
		assertEquals("to Ann", sent.getMessageText());
		assertEquals(SMSType.OUTGOING, sent.getSmsType());
		Notification sms = notifications().get(0);
		assertNotEquals(title, sms.extras.getString(Notification.EXTRA_TEXT));
		// Nothing under "notification" is saved in "always_safe_prefs".
		assertFalse(app.getSharedPreferences("always_safe_prefs", 0).contains("notification"));
		Thread.sleep(600); // the next message to Ann moves too
		sentSms("5551234", "to Ann again", 3000);
		waitUntil(() -> vault(stored().get(0)).size() == 2 && FakePhone.count("sms", null) == 1);

		// A stopped service leaves no observer behind.
		int observers = shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size();
		Robolectric.buildService(ContentChangeListenerService.class).create().destroy();
		assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size());
		assertEquals(observers, shadowOf(app.getContentResolver()).getContentObservers(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).size());
	}
}
