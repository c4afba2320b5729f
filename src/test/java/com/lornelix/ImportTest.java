/*
 * Drives the contact list's add menu into the SMS and call-log import screens against FakePhone
 * data, then checks where each ticked item ends up: which contact is stored, whether it is
 * private, how many messages and calls its vault holds and what stays on the phone. open() walks
 * the menu and waits for the background load to fill the list. tickAndImport() ticks matching
 * rows, presses Next and waits for the screen to finish, so every check after it sees the
 * completed import. Further cases cover one number written in two forms, a nameless phone contact,
 * Next pressed before loading ends and the 100-message limit.
 */
package com.lornelix;

import android.app.Activity;
import android.support.v4.app.NavUtils;
import android.provider.CallLog;
import android.widget.Adapter;
import android.widget.ListView;

import com.lornelix.activities.ContactsListActivity;
import com.lornelix.activities.ImportFromCallLogActivity;
import com.lornelix.activities.ImportSmsActivity;
import com.lornelix.models.CallLogItem;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;
import com.lornelix.utils.ContactsUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImportTest extends ContactsTestBase {

	/** The import screen that `entries` opens from the list's add menu, once its list has loaded. */
	private <T extends Activity> T open(ContactsListActivity list, final int listId, int... entries) throws Exception {
		// Each entry is chosen in turn, e.g. add_contact then from_sms_log for the two-level menu,
		// or add_sms alone.
		menu(list, R.id.contact_add);
		for (int entry : entries)
			choose(list, entry);
		final T screen = next();
		// The adapter is set only once the phone's data has been read, so callers never tick rows
		// of a half-loaded list.
		waitUntil(() -> ((ListView) screen.findViewById(listId)).getAdapter() != null);
		return screen;
	}

	/** Ticks the rows whose SMS body or call number is `text`, then presses Next and waits for the screen to close. */
	private static void tickAndImport(final Activity screen, int listId, String text) throws Exception {
		ListView rows = (ListView) screen.findViewById(listId);
		Adapter items = rows.getAdapter();
		// Every matching row is clicked, so duplicates such as the 101 identical messages in the
		// limit test are all ticked.
		for (int i = 0; i < items.getCount(); i++) {
			Object item = items.getItem(i);
			// && binds tighter than ||, so this reads as an SMS with that body or a call with that
			// number.
			if (item instanceof SMSItem && text.equals(((SMSItem) item).getMessageText())
					|| item instanceof CallLogItem && text.equals(((CallLogItem) item).getNumber()))
				rows.performItemClick(null, i, 0);
		}
		click(screen, R.id.button_next);
		// Waiting for isFinishing means the import has run before the caller checks the stores.
		waitUntil(screen::isFinishing);
	}

	@Test
	public void importsSmsOfAnySender() throws Exception {
		// Bob's phone-book entry gives the stored contact its name; the second message comes from
		// another number, is never ticked and must stay.
		FakePhone.contact("Bob", "5550001", 0, "bob-key");
		FakePhone.sms("5550001", "hi Bob", 1000, 1);
		FakePhone.sms("5550002", "not this one", 2000, 1);
		ContactsListActivity list = contacts();
		ImportSmsActivity screen = open(list, R.id.sms_list, R.string.add_sms);
		tickAndImport(screen, R.id.sms_list, "hi Bob");

		// One import leaves exactly one contact, named from the sender's phone-book entry and not
		// marked private.
		Contact bob = stored().get(0);
		assertEquals("Bob", bob.getDisplayName());
		assertFalse(bob.isPrivateContact());
		assertEquals(1, stored().size());
		assertEquals("hi Bob", vault(bob).get(0).getMessageText());
		// The imported message has left the phone, while the unticked one is still there.
		assertEquals(0, FakePhone.count("sms", "body='hi Bob'"));
		assertEquals(1, FakePhone.count("sms", "body='not this one'"));
	}

	@Test
	public void addsFromSmsLogAndFromCallLog() throws Exception {
		// 5550003 gets one SMS and one call, and 7700900123 appears as two calls and one SMS in
		// international and national form.
		FakePhone.sms("5550003", "from the sms log", 1000, 1);
		FakePhone.call("5550003", CallLog.Calls.OUTGOING_TYPE, 2000);
		FakePhone.call("+447700900123", CallLog.Calls.INCOMING_TYPE, 3000);
		FakePhone.call("07700900123", CallLog.Calls.MISSED_TYPE, 4000);
		FakePhone.sms("07700900123", "national form", 5000, 1);
		ContactsListActivity list = contacts();

		ImportSmsActivity sms = open(list, R.id.sms_list, R.string.add_contact, R.string.from_sms_log);
		tickAndImport(sms, R.id.sms_list, "from the sms log");
		Contact c = stored().get(0);
		// A number with no phone-book entry is stored as a private contact under the number
		// itself, and its outgoing call moves along with the ticked message.
		assertEquals("5550003", c.getNumber());
		assertTrue(c.isPrivateContact());
		assertEquals(1, vault(c).size());
		assertEquals(1, calls(c));
		assertEquals(0, FakePhone.count("sms", "address='5550003'"));

		ImportFromCallLogActivity calls = open(list, R.id.all_calls_list, R.string.add_contact, R.string.from_call_log);
		// Only the +44 call is ticked, yet the contact gets both calls and the SMS from
		// 07700900123, so the two written forms count as one number.
		tickAndImport(calls, R.id.all_calls_list, "+447700900123");
		c = stored().get(1);
		assertEquals("+447700900123", c.getNumber());
		assertTrue(c.isPrivateContact());
		assertEquals(2, calls(c));
		assertEquals(1, vault(c).size());
		// The LIKE pattern covers both written forms of the number.
		assertEquals(0, FakePhone.count("calls", "number LIKE '%7700900123'"));
		assertEquals(0, FakePhone.count("sms", "address='07700900123'"));

		// a phone contact without a name can't be stored: the import goes on and its call stays on the phone
		FakePhone.contact(null, "5550009", 0, "nameless");
		FakePhone.call("5550009", CallLog.Calls.INCOMING_TYPE, 6000);
		calls = open(list, R.id.all_calls_list, R.string.add_contact, R.string.from_call_log);
		tickAndImport(calls, R.id.all_calls_list, "5550009");
		assertEquals(2, stored().size());
		assertEquals(1, FakePhone.count("calls", "number='5550009'"));

		// Home goes up to the parent that the manifest names (the host does not record that start).
		calls = open(list, R.id.all_calls_list, R.string.add_contact, R.string.from_call_log);
		// true means the screen handled the Home item.
		assertTrue(shadowOf(calls).clickMenuItem(android.R.id.home));
		assertEquals(ContactsListActivity.class.getName(), NavUtils.getParentActivityIntent(calls).getComponent().getClassName());
	}

	/** Next pressed while the phone's messages are still being read (their dialog closed) does nothing. */
	@Test
	public void nextBeforeTheListHasLoaded() throws Exception {
		FakePhone.sms("5550001", "hi", 1000, 1);
		ContactsListActivity list = contacts();
		// Exceptions on any thread without its own handler land here, so a crash in the background
		// load fails the final assertNull instead of passing unseen.
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		Activity screen;
		try {
			synchronized (ContactsUtils.class) { // holds the reading of the phone's messages
				menu(list, R.id.contact_add);
				choose(list, R.string.add_sms);
				screen = next();
				// Cancelling the loading dialog leaves the screen open with no list yet, which is
				// the state Next is pressed in.
				ShadowDialog.getLatestDialog().cancel();
				click(screen, R.id.button_next);
				// Gives the click time to act while the lock still holds back the load.
				Thread.sleep(300);
			}
			// Leaving the synchronized block lets the load run, and the screen must still import
			// normally afterwards.
			waitUntil(() -> ((ListView) screen.findViewById(R.id.sms_list)).getAdapter() != null);
			tickAndImport(screen, R.id.sms_list, "hi");
		} finally {
			// Restored even when a step throws, so later tests keep the runner's own handler.
			Thread.setDefaultUncaughtExceptionHandler(host);
		}
		assertNull(crash[0]);
		assertEquals(1, vault(stored().get(0)).size());
	}

	/** Over the 100-message limit the SMS stays on the phone. */
	@Test
	public void smsOverTheLimitStaysOnThePhone() throws Exception {
		// 101 messages from one sender, all with body m, so tickAndImport ticks every one.
		for (int i = 0; i < 101; i++)
			FakePhone.sms("5550004", "m", 1000 + i, 1);
		ContactsListActivity list = contacts();
		ImportSmsActivity screen = open(list, R.id.sms_list, R.string.add_sms);
		tickAndImport(screen, R.id.sms_list, "m");
		// Exactly 100 go into the vault and the one left over stays on the phone, with the
		// limit_exceeded toast.
		assertEquals(100, vault(stored().get(0)).size());
		assertEquals(1, FakePhone.count("sms", null));
		assertEquals(list.getString(R.string.limit_exceeded), ShadowToast.getTextOfLatestToast());
	}
}
