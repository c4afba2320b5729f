package com.lornelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.android.internal.telephony.ISms;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.ContactsListActivity;
import com.lornelix.models.Contact;
import com.lornelix.models.SMSItem;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The steps of the contact, SMS and call screens, on a host with telephony and the phone's own data. */
public abstract class ContactsTestBase extends AppTest {
	protected Application app;
	private Intent request;

	@Before
	public void phone() throws Exception {
		FakePhone.install();
		app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
		// The host's SMS service, which SmsManager asks for the subscription to send on.
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
				new Class<?>[] { ISms.class }, (proxy, method, args) -> method.getReturnType() == int.class ? 1
						: method.getReturnType() == boolean.class ? (Object) false
						: method.getName().equals("asBinder") ? new Binder() : null));
	}

	/** Launcher, a new PIN, then the main menu's SMS & calls tile. */
	protected ContactsListActivity contacts() throws Exception {
		click(definePin(), R.id.linearLayoutSmsAndCallLogs);
		return next();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		idle();
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	protected static void longPress(ListView list, int position, int title) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
		idle();
		choose(list.getContext().getString(title));
	}

	/** The newest question on screen (progress dialogs left out). */
	protected static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		throw new AssertionError("no dialog");
	}

	/** Whether a dialog with that message is on screen. */
	protected boolean shown(int message) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && shadowOf((AlertDialog) d).getMessage() != null
					&& app.getString(message).equals(shadowOf((AlertDialog) d).getMessage().toString()))
				return true;
		return false;
	}

	/** Picks the entry with that text in the dialog on screen. */
	protected static void choose(String text) {
		AlertDialog dialog = dialog();
		ListAdapter items = dialog.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(text)) {
				shadowOf(dialog).clickOnItem(i);
				idle();
				return;
			}
		throw new AssertionError("no entry " + text);
	}

	protected static void choose(Activity activity, int text) {
		choose(activity.getString(text));
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the dialog on screen. */
	protected static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	/** The screen that `from` started for a result (its request kept for the answer). */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T nextForResult(Activity from) throws Exception {
		request = shadowOf(from).getNextStartedActivityForResult().intent;
		shadowOf(app).getNextStartedActivity();
		return (T) Robolectric.buildActivity(Class.forName(request.getComponent().getClassName()).asSubclass(Activity.class), request).setup().get();
	}

	/** Gives `from` the result that `done` finished with. */
	protected void returnResult(Activity from, Activity done) {
		shadowOf(from).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		idle();
	}

	/** Add contact, manually: fills the edit screen, saves and waits for the list to show it. */
	protected void addManually(ContactsListActivity list, String name, String number, int action) throws Exception {
		menu(list, R.id.contact_add);
		choose(list, R.string.add_contact);
		choose(list, R.string.add_manually);
		Activity edit = nextForResult(list);
		edit(edit, name, number, action);
		int before = rows(list);
		returnResult(list, edit);
		waitUntil(() -> rows(list) > before);
	}

	/** Fills the add/edit screen and presses save. */
	protected static void edit(Activity edit, String name, String number, int action) {
		((EditText) edit.findViewById(R.id.name_edit)).setText(name);
		((EditText) edit.findViewById(R.id.number_edit)).setText(number);
		((Spinner) edit.findViewById(R.id.action_type_spinner)).setSelection(action);
		click(edit, R.id.btn_save);
	}

	protected static int rows(ContactsListActivity list) {
		return ((ListView) list.findViewById(R.id.contactsList)).getAdapter().getCount();
	}

	protected List<Contact> stored() {
		return DAOFactory.getInstance(app).getContactDao().getAll();
	}

	protected List<SMSItem> vault(Contact c) {
		return DAOFactory.getInstance(app).getSMSItemDao().getByContactId(c.getID());
	}

	protected int calls(Contact c) {
		return DAOFactory.getInstance(app).getCallLogDao().getByContactId(c.getID()).size();
	}
}
