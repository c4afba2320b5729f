/*
 * Exercises the vault's encrypted chat screen end to end against a local server process that is
 * ensured to be running before each test. Each test drives FacebookChatActivity through its login,
 * friend list, chat and history fragments, while Friend objects act as the other users' XMPP
 * clients. Statics on FacebookChatActivity and Session outlive a test, so endChat runs both before
 * and after each one. Helpers poll with waitUntil until background answers have been handled.
 * Reading helpers turn each list row into a short string such as "in hello safe", so that whole
 * screens can be compared, and key, secure and plain check messages on the wire and at rest.
 */
package com.lornelix;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.activities.FacebookChatActivity;
import com.lornelix.activities.SettingsActivity;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.fragments.FacebookChatFragment;
import com.lornelix.models.FacebookMessage;
import com.lornelix.net.FacebookKeysClient;
import com.lornelix.utils.Constants;
import com.lornelix.utils.SASLXFacebookPlatformMechanism;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Encrypted chat, against the Facebook SDK stand-in and the replacement server's chat parts. */
public class FacebookChatTest extends AppTest {
	// users of stubs/server/facebook-users.txt: Bob, Carol and Dave are Alice's friends
	static final String ALICE = "100001", BOB = "100002", CAROL = "100003", DAVE = "100004";
	/**
	 * The tests choose who logs in by putting one of these tokens in the facebook.accessToken
	 * system property.
	 */
	static final String ALICE_TOKEN = "alice-token", BOB_TOKEN = "bob-token", CAROL_TOKEN = "carol-token", DAVE_TOKEN = "dave-token";
	static final String ERIN_TOKEN = "erin-token"; // Bob's friend, not Alice's

	/**
	 * Every Friend adds itself here, so that endChat can disconnect each friend client a test
	 * opened.
	 */
	private final List<Friend> friends = new ArrayList<Friend>();
	/**
	 * Set by loggedIn and by tests that define the PIN themselves. Later helpers such as
	 * chat(menu) and changePin reopen screens from it.
	 */
	private Activity menu;

	@Before
	public void startChat() throws Exception {
		ReplacementServerProcess.ensureRunning();
		// Running endChat first also clears what an earlier test left in the same JVM, before
		// Alice is made the default login.
		endChat();
		System.setProperty("facebook.accessToken", ALICE_TOKEN);
	}

	/** The chat's statics outlive a test: the app's connection, the active session and its listeners. */
	@After
	public void endChat() throws Exception {
		for (Friend friend : friends)
			friend.connection.disconnect();
		// xmpp is a private static, read by reflection. It is disconnected before the statics are
		// cleared, so the old connection does not stay open.
		XMPPConnection xmpp = (XMPPConnection) field(FacebookChatActivity.class, "xmpp").get(null);
		if (xmpp != null)
			xmpp.disconnect();
		clearStatics(FacebookChatActivity.class, Session.class);
		field(FacebookChatActivity.class, "connectingToChat").set(null, false);
		((List<?>) field(Session.class, "activeSessionCallbacks").get(null)).clear();
		System.clearProperty("facebook.accessToken");
	}

	@Test
	public void logInThroughTheLoginFragmentThenReopenFromTheSavedToken() throws Exception {
		menu = definePin();
		ActivityController<FacebookChatActivity> first = chat(menu);
		assertEquals(R.id.facebok_login_fragment, shown(first.get()));
		logIn(first.get());
		boolean connecting = false;
		// Every shown dialog is searched, because the connecting dialog need not be the latest one
		// by the time the friend list shows.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			connecting |= first.get().getString(R.string.facebook_connecting_to_chat_title).equals(shadowOf(dialog).getTitle());
		assertTrue(connecting);
		// The saved token in the contact DAO is what lets the second visit below open the session
		// with the property cleared.
		assertEquals(ALICE_TOKEN, DAOFactory.getInitializedInstance().getFacebookContactDao().getAll().get(0).getUserAccessToken());
		close(first);

		System.clearProperty("facebook.accessToken");
		final FacebookChatActivity second = chat(menu).get();
		waitUntil(() -> shown(second) == R.id.facebook_list_fragment);
		assertEquals(ALICE_TOKEN, Session.getActiveSession().getAccessToken());
	}

	@Test
	public void historyShowsTheNewestMessagePerFriendWithNames() throws Exception {
		final FacebookChatActivity chat = loggedIn().get();
		assertEquals(R.id.facebook_list_fragment, shown(chat)); // the empty history gave way to the friend list
		openChat(chat, "Bob Baker");
		send(chat, "first");
		send(chat, "second");
		chat.onBackPressed();
		// Two sends to Bob give a single history row holding the newer text, "second".
		waitUntil(() -> historyRows(chat).equals(Arrays.asList("Bob Baker: second")));
		select(chat, R.string.facebook_contacts);
		openChat(chat, "Carol Cooper");
		send(chat, "hi Carol");
		chat.onBackPressed();
		// The rows are compared as sets, because their order is not fixed.
		waitUntil(() -> new HashSet<String>(historyRows(chat)).equals(new HashSet<String>(Arrays.asList("Bob Baker: second", "Carol Cooper: hi Carol"))));

		ListView history = list(chat, R.id.facebook_history_fragment);
		// Bob's row is located by its text, since the history order is not fixed.
		int bob = historyRows(chat).indexOf("Bob Baker: second");
		history.performItemClick(history.getAdapter().getView(bob, null, history), bob, bob);
		waitUntil(() -> shown(chat) == R.id.facebook_chat_fragment);
		assertEquals("Bob Baker", chat.getSupportActionBar().getTitle());
	}

	@Test
	public void friendListPutsOnlineFriendsFirstFiltersMarksUsersAndRefreshes() throws Exception {
		// Registering Bob is what marks him "safe" in the friend list.
		register(BOB_TOKEN);
		final FacebookChatActivity chat = loggedIn().get();
		// Dave's client logging in makes him the one online friend, which puts him first in the
		// list.
		Friend dave = new Friend(DAVE_TOKEN);
		select(chat, R.string.facebook_refresh_list);
		waitUntil(() -> friendRows(chat).equals(Arrays.asList("Dave Dalton online", "Bob Baker safe", "Carol Cooper")));

		EditText search = (EditText) fragment(chat, R.id.facebook_list_fragment).getView().findViewById(R.id.editTextSearch);
		// A single letter leaves all three rows, while "CA" narrows the list to Carol, so the
		// filter ignores case.
		search.setText("c");
		assertEquals(3, friendRows(chat).size());
		search.setText("CA");
		assertEquals(Arrays.asList("Carol Cooper"), friendRows(chat));
		// The item object is kept so that the wait can tell when the reload has put a new object
		// in its place.
		final Object carol = list(chat, R.id.facebook_list_fragment).getAdapter().getItem(0);
		select(chat, R.string.facebook_refresh_list); // the reload keeps the filter
		waitUntil(() -> list(chat, R.id.facebook_list_fragment).getAdapter().getItem(0) != carol);
		assertEquals(Arrays.asList("Carol Cooper"), friendRows(chat));
		search.setText("");

		// sync waits until the server has handled the unavailable presence, so the following
		// refresh sees Dave offline and he moves to the end.
		dave.connection.sendPacket(new Presence(Presence.Type.unavailable));
		dave.sync();
		select(chat, R.string.facebook_refresh_list);
		waitUntil(() -> friendRows(chat).equals(Arrays.asList("Bob Baker safe", "Carol Cooper", "Dave Dalton")));
	}

	@Test
	public void openingAChatFetchesTheKeyAndDecryptsTheThread() throws Exception {
		menu = definePin();
		register(BOB_TOKEN);
		// nanoTime makes the text unique, so the assertion cannot be satisfied by a message that
		// another test left on the server.
		String earlier = "earlier " + System.nanoTime();
		// Bob sends before Alice opens the chat, so the message can only reach the screen through
		// the thread loaded when the chat opens.
		new Friend(BOB_TOKEN).send(ALICE, secure(key(BOB_TOKEN, ALICE), earlier));

		FacebookChatActivity chat = chat(menu).get();
		logIn(chat);
		select(chat, R.string.facebook_refresh_list);
		openChat(chat, "Bob Baker");
		assertEquals("Bob Baker", chat.getSupportActionBar().getTitle());
		List<String> rows = chatRows(chat);
		assertEquals("in " + earlier + " safe", rows.get(rows.size() - 1));
	}

	@Test
	public void sentMessagesAreEncryptedOnTheWireAndAtRest() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN);
		FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Bob Baker");
		// The empty send puts nothing on the wire; the final poll shows that only "hello Bob"
		// reached Bob.
		send(chat, "");
		send(chat, "hello Bob");

		String body = bob.received.poll(10, TimeUnit.SECONDS).getBody();
		assertTrue(body.startsWith(chat.getString(R.string.facebook_mesage_header)));
		assertEquals("hello Bob", plain(key(BOB_TOKEN, ALICE), body));
		// Decrypting with the Carol–Alice key must not give the plaintext back.
		assertNotEquals("hello Bob", plain(key(CAROL_TOKEN, ALICE), body)); // only the pair's key reads it
		assertEquals(Arrays.asList("out hello Bob safe"), stored());
		// The raw column must not contain the plaintext, so the message is stored in another form
		// than sent.
		assertFalse(rawMessages().get(0).contains("hello Bob"));
		assertNull(bob.received.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void receivedMessagesShowDecryptedOrAsNotSecure() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN);
		final FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Bob Baker");
		bob.send(ALICE, secure(key(BOB_TOKEN, ALICE), "secret hi"));
		bob.send(ALICE, "plain hi");
		waitUntil(() -> chatRows(chat).containsAll(Arrays.asList("in secret hi safe", "in plain hi")));
		// Both messages are stored, in arrival order, and only the encrypted one carries the
		// secure flag.
		assertEquals(Arrays.asList("in secret hi safe", "in plain hi"), stored());
	}

	@Test
	public void invitingAFriendWhoDoesNotUseTheApp() throws Exception {
		FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Dave Dalton");
		// Dave was never registered, so opening his chat asks whether to invite him.
		final String question = String.format(chat.getString(R.string.facebook_invite_message_dialog), "Dave Dalton");
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& question.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertEquals(View.VISIBLE, fragment(chat, R.id.facebook_chat_fragment).getView().findViewById(R.id.ButtonInvite).getVisibility());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Accepting shows a request dialog whose "Send" button is found by its label.
		find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Send").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logOutClosesTheSessionForGood() throws Exception {
		ActivityController<FacebookChatActivity> first = loggedIn();
		select(first.get(), R.string.facebook_logout);
		// Logging out returns to the login fragment, closes the session and empties the contact
		// DAO, so no saved token is left for the second visit.
		assertEquals(R.id.facebok_login_fragment, shown(first.get()));
		assertFalse(Session.getActiveSession().isOpened());
		assertTrue(DAOFactory.getInitializedInstance().getFacebookContactDao().getAll().isEmpty());
		close(first);

		FacebookChatActivity second = chat(menu).get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.facebok_login_fragment, shown(second));
		assertFalse(Session.getActiveSession().isOpened());
	}

	@Test
	public void changingThePinReencryptsTheChatRows() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN);
		ActivityController<FacebookChatActivity> first = loggedIn();
		final FacebookChatActivity chat = first.get();
		openChat(chat, "Bob Baker");
		send(chat, "before the change");
		bob.send(ALICE, secure(key(BOB_TOKEN, ALICE), "reply"));
		waitUntil(() -> chatRows(chat).contains("in reply safe"));
		List<String> before = rawMessages();
		close(first);

		changePin(menu, "5678");
		List<String> after = rawMessages();
		// After the PIN change every stored row is written differently, while stored() still reads
		// back the same messages.
		for (int i = 0; i < before.size(); i++)
			assertNotEquals(before.get(i), after.get(i));
		assertEquals(Arrays.asList("out before the change safe", "in reply safe"), stored());
		final FacebookChatActivity again = chat(menu).get();
		waitUntil(() -> historyRows(again).equals(Arrays.asList("Bob Baker: reply")));
	}

	@Test
	public void eachAccountOnTheVaultKeepsItsOwnNewestMessagePerFriend() throws Exception {
		register(BOB_TOKEN);
		ActivityController<FacebookChatActivity> alice = loggedIn();
		openChat(alice.get(), "Bob Baker");
		send(alice.get(), "from Alice");
		select(alice.get(), R.string.facebook_logout);
		close(alice);
		System.setProperty("facebook.accessToken", ERIN_TOKEN);
		ActivityController<FacebookChatActivity> erin = chat(menu);
		logIn(erin.get());
		select(erin.get(), R.string.facebook_refresh_list);
		openChat(erin.get(), "Bob Baker");
		send(erin.get(), "from Erin"); // newer, to the same friend
		select(erin.get(), R.string.facebook_logout);
		close(erin);

		System.setProperty("facebook.accessToken", ALICE_TOKEN);
		final FacebookChatActivity again = chat(menu).get();
		// The logout removed the saved token, so the login button has to be pressed again.
		find(again.getWindow().getDecorView(), "Log in").performClick();
		waitUntil(() -> historyRows(again).equals(Arrays.asList("Bob Baker: from Alice")));
	}

	@Test
	public void aContactGoneFromFacebookShowsNoNameAndItsChatOpensWithoutAKey() throws Exception {
		final FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Bob Baker");
		send(chat, "hi Bob");
		FacebookMessage gone = new FacebookMessage(); // from a contact whose account was deleted since
		gone.setContactId("100009");
		gone.setMessage("bye");
		gone.setTime(new Date());
		gone.setUserId(ALICE);
		DAOFactory.getInitializedInstance().getFacebookMessageDao().insert(gone);
		chat.onBackPressed();
		waitUntil(() -> historyRows(chat).size() == 2);
		ListView history = list(chat, R.id.facebook_history_fragment);
		// other = 1 - bob picks the other row, because the history holds exactly two.
		int bob = historyRows(chat).indexOf("Bob Baker: hi Bob"), other = 1 - bob;
		assertEquals(": bye", historyRows(chat).get(other));
		// Passing Bob's row as the convertView checks that a recycled row has its name cleared to
		// "" rather than still showing "Bob Baker".
		View recycled = history.getAdapter().getView(other, history.getAdapter().getView(bob, null, history), history);
		assertEquals("", text(recycled, R.id.facebook_name));

		history.performItemClick(history.getAdapter().getView(other, null, history), other, other);
		waitUntil(() -> shown(chat) == R.id.facebook_chat_fragment && noProgressShown()); // the key server knows no such user: the loading dialog goes, nothing can be sent
		send(chat, "hello?");
		// The text stays in the box, which shows that nothing was sent.
		assertEquals("hello?", ((EditText) fragment(chat, R.id.facebook_chat_fragment).getView().findViewById(R.id.editTextMessage)).getText().toString());
	}

	@Test
	public void sendingAfterTheChatConnectionChanged() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN);
		final FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Bob Baker");
		send(chat, "one");
		assertTrue(bob.received.poll(10, TimeUnit.SECONDS).getBody().startsWith(chat.getString(R.string.facebook_mesage_header)));
		select(chat, R.string.facebook_logout);
		find(chat.getWindow().getDecorView(), "Log in").performClick();
		// After logging in again, the non-empty history shows instead of the friend list.
		waitUntil(() -> shown(chat) == R.id.facebook_history_fragment && historyRows(chat).size() == 1);
		select(chat, R.string.facebook_contacts);
		openChat(chat, "Bob Baker");
		send(chat, "two");
		Message two = bob.received.poll(10, TimeUnit.SECONDS); // logged in again: a new connection
		assertEquals("two", plain(key(BOB_TOKEN, ALICE), two.getBody()));

		((XMPPConnection) field(FacebookChatActivity.class, "xmpp").get(null)).disconnect(); // the connection drops
		send(chat, "three");
		// Sending on the dropped connection must end in this failure dialog.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& "Message was not send.".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void turningTheScreenWhileAnswersAreOnTheirWay() throws Exception {
		// Closing the first visit leaves the saved token, so the second visit opens without
		// pressing the login button.
		close(loggedIn());
		final ActivityController<FacebookChatActivity> chat = chat(menu);
		turn(chat); // the history and the friend query of the screen that was are still loading
		waitUntil(() -> shown(chat.get()) == R.id.facebook_list_fragment && friendRows(chat.get()).size() == 3);
		ListView friends = list(chat.get(), R.id.facebook_list_fragment);
		friends.performItemClick(friends.getAdapter().getView(0, null, friends), 0, 0); // asks for the own id first
		turn(chat);
		waitUntil(() -> shown(chat.get()) == R.id.facebook_list_fragment && friendRows(chat.get()).size() == 3);
		waitUntil(FacebookChatTest::noProgressShown); // the history's loading dialogs of the screens that were are gone too
	}

	/* ---------- the rules the jobs rest on ---------- */

	@Test
	public void theKeyIsOnePerPairOfUsersTheSameBothWays() throws Exception {
		// key is asked for as the token's user with the friend's id, so swapping the two sides
		// must give the same key.
		String aliceBob = key(ALICE_TOKEN, BOB);
		assertEquals(aliceBob, key(BOB_TOKEN, ALICE));
		assertNotEquals(aliceBob, key(ALICE_TOKEN, CAROL));
		// The key is an even-length lowercase hex string, which hexStringToByteArray reads two
		// digits per byte.
		assertTrue(aliceBob.matches("([0-9a-f]{2})+"));
	}

	@Test
	public void onlyTheFriendsMessagesCountAndOnlyThoseThatStartWithTheHeaderAreSecure() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN), carol = new Friend(CAROL_TOKEN);
		final FacebookChatActivity chat = loggedIn().get();
		openChat(chat, "Bob Baker");
		String header = chat.getString(R.string.facebook_mesage_header);
		// Carol's message belongs to another chat and appears neither in Bob's rows nor in the
		// store.
		carol.send(ALICE, secure(key(CAROL_TOKEN, ALICE), "for another chat"));
		// A header that is not at the start does not make the message secure.
		bob.send(ALICE, "not " + header + " first");
		// A correct header followed by text that is not Base64 is shown and stored as received,
		// without the secure flag.
		bob.send(ALICE, header + "%%% not Base64");
		bob.send(ALICE, secure(key(BOB_TOKEN, ALICE), "last"));
		// Waiting for the last message Bob sent lets the earlier ones be checked as well.
		waitUntil(() -> chatRows(chat).contains("in last safe"));
		List<String> shown = Arrays.asList("in not " + header + " first", "in " + header + "%%% not Base64", "in last safe");
		List<String> rows = chatRows(chat);
		assertEquals(shown, rows.subList(rows.size() - 3, rows.size()));
		assertEquals(shown, stored());
	}

	@Test
	public void theLoginShowsWhileNoSessionIsOpenAndTheMenuFollowsTheScreen() throws Exception {
		register(BOB_TOKEN);
		System.clearProperty("facebook.accessToken");
		final FacebookChatActivity chat = chat(definePin()).get();
		assertEquals(R.id.facebok_login_fragment, shown(chat));
		// The login screen shows no action bar items, both before and after a failed login.
		assertEquals(Arrays.asList(), items(chat));
		find(chat.getWindow().getDecorView(), "Log in").performClick(); // no token: the login fails
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.id.facebok_login_fragment, shown(chat));
		assertEquals(Arrays.asList(), items(chat));

		System.setProperty("facebook.accessToken", ALICE_TOKEN);
		logIn(chat);
		// The set of visible items changes with the screen: list, chat and history each show their
		// own set.
		assertEquals(Arrays.asList(R.string.facebook_logout, R.string.facebook_refresh_list), items(chat));
		select(chat, R.string.facebook_refresh_list);
		waitUntil(() -> friendRows(chat).size() == 3);
		openChat(chat, "Bob Baker");
		assertEquals(Arrays.asList(R.string.facebook_logout, R.string.facebook_history_messages, R.string.facebook_contacts), items(chat));
		send(chat, "hi"); // so that the history is not empty
		chat.onBackPressed();
		waitUntil(() -> shown(chat) == R.id.facebook_history_fragment && historyRows(chat).size() == 1);
		assertEquals(Arrays.asList(R.string.facebook_logout, R.string.facebook_contacts), items(chat));
		chat.onBackPressed();
		// Back on the history screen leaves the activity.
		assertTrue(chat.isFinishing());
	}

	@Test
	public void aSecondVisitStillHearsTheFriendsReplies() throws Exception {
		register(BOB_TOKEN);
		Friend bob = new Friend(BOB_TOKEN);
		close(loggedIn());
		final FacebookChatActivity second = chat(menu).get();
		waitUntil(() -> friendRows(second).size() == 3);
		openChat(second, "Bob Baker");
		send(second, "are you there?");
		assertTrue(bob.received.poll(10, TimeUnit.SECONDS).getBody().startsWith(second.getString(R.string.facebook_mesage_header)));
		// Bob replies on the chat his client last saw, so the app's listener for that thread has
		// to deliver it to the second visit.
		bob.last.sendMessage(secure(key(BOB_TOKEN, ALICE), "yes"));
		waitUntil(() -> chatRows(second).contains("in yes safe"));
	}

	/* ---------- steps ---------- */

	/** First run to the chat screen, logged in, with the friend list loaded. */
	private ActivityController<FacebookChatActivity> loggedIn() throws Exception {
		// Sets the menu field, which tests then use to reopen screens.
		menu = definePin();
		final ActivityController<FacebookChatActivity> chat = chat(menu);
		logIn(chat.get());
		select(chat.get(), R.string.facebook_refresh_list);
		// Three rows means Bob, Carol and Dave have all loaded.
		waitUntil(() -> friendRows(chat.get()).size() == 3);
		return chat;
	}

	/**
	 * The main menu's chat tile. The window is made visible before the resume, so that its action bar menu
	 * exists before any background answer arrives, as on a device.
	 */
	static ActivityController<FacebookChatActivity> chat(Activity menu) throws Exception {
		click(menu, R.id.linearLayoutFacebook);
		// The tile's started intent is taken and the activity is built from it, because
		// Robolectric does not launch started activities by itself.
		return Robolectric.buildActivity(FacebookChatActivity.class, nextIntent()).create().start().postCreate(null).visible().resume();
	}

	static boolean noProgressShown() {
		// Only ProgressDialogs that are still showing count; any other dialog may be open.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog instanceof ProgressDialog && dialog.isShowing())
				return false;
		return true;
	}

	static void turn(ActivityController<FacebookChatActivity> chat) {
		// The current configuration is copied and its orientation flipped. configurationChange may
		// recreate the activity, so callers read chat.get() again after a turn.
		Configuration turned = new Configuration(chat.get().getResources().getConfiguration());
		turned.orientation = turned.orientation == Configuration.ORIENTATION_LANDSCAPE ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
		chat.configurationChange(turned);
	}

	/** Back until the user has left the screen (letting what each step loads arrive), and its end. */
	static void close(ActivityController<FacebookChatActivity> chat) throws Exception {
		// Each back may start a load that shows a dialog, so the loop waits for the latest dialog
		// to close before pressing back again.
		while (!chat.get().isFinishing()) {
			chat.get().onBackPressed();
			waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		// Running the lifecycle to destroy lets the next visit start from a finished activity.
		chat.pause().stop().destroy();
	}

	/** The login fragment's button; returns once the chat has connected and the empty history led to the friend list. */
	static void logIn(final FacebookChatActivity chat) throws Exception {
		find(chat.getWindow().getDecorView(), "Log in").performClick();
		waitUntil(() -> shown(chat) == R.id.facebook_list_fragment);
	}

	/** Taps the friend (or history row) with this name; returns once the chat's key and thread have loaded. */
	static void openChat(final FacebookChatActivity chat, String name) throws Exception {
		waitUntil(() -> friendRows(chat).stream().anyMatch(shown -> shown.startsWith(name)));
		// The chat list's adapter is remembered so that the wait can tell when the opened thread
		// has replaced it.
		final Adapter before = list(chat, R.id.facebook_chat_fragment).getAdapter();
		// If the tap opens no chat (the list may have been refreshed under it), tap once more.
		for (int attempt = 1; ; attempt++) {
			ListView friends = list(chat, R.id.facebook_list_fragment);
			int row = 0;
			// The row is found by name prefix, which ignores the " online" and " safe" suffixes
			// that friendRows adds.
			while (!friendRows(chat).get(row).startsWith(name))
				row++;
			friends.performItemClick(friends.getAdapter().getView(row, null, friends), row, row);
			try {
				// the loading dialog stays until the key of the last tap has come: a load that the first tap started can end after a second tap
				waitUntil(() -> shown(chat) == R.id.facebook_chat_fragment && list(chat, R.id.facebook_chat_fragment).getAdapter() != before && noProgressShown());
				return;
			} catch (AssertionError e) {
				// Only the second failed attempt is rethrown; a first failure leads to one more
				// tap.
				if (attempt == 2)
					throw e;
			}
		}
	}

	static void send(FacebookChatActivity chat, String text) throws InterruptedException {
		View screen = fragment(chat, R.id.facebook_chat_fragment).getView();
		((EditText) screen.findViewById(R.id.editTextMessage)).setText(text);
		screen.findViewById(R.id.buttonSend).performClick();
		// Idling runs the send's posted work, and the short sleep keeps consecutive messages at
		// distinct times.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(5); // messages a few milliseconds apart
	}

	/** The action bar item with this title, which must be showing. */
	static void select(FacebookChatActivity chat, int title) throws Exception {
		// Items are matched by title text. Asserting visibility stops a test from selecting an
		// item the screen hides.
		for (MenuItem item : menuItems(chat))
			if (item.getTitle().equals(chat.getString(title))) {
				assertTrue(item.isVisible());
				chat.onOptionsItemSelected(item);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no item " + chat.getString(title));
	}

	/** The titles of the action bar items shown, in the screen's order. */
	static List<Integer> items(FacebookChatActivity chat) throws Exception {
		List<Integer> shown = new ArrayList<Integer>();
		// The titles must stay in the same order as the field names in menuItems, because the two
		// lists are matched by index.
		int[] titles = { R.string.facebook_logout, R.string.facebook_history_messages, R.string.facebook_contacts, R.string.facebook_refresh_list };
		for (int i = 0; i < titles.length; i++)
			if (menuItems(chat).get(i).isVisible())
				shown.add(titles[i]);
		return shown;
	}

	static List<MenuItem> menuItems(FacebookChatActivity chat) throws Exception {
		List<MenuItem> items = new ArrayList<MenuItem>();
		for (String name : new String[] { "mLogoutItem", "mHistoryItem", "mListItem", "mRefreshFriendListItem" })
			items.add((MenuItem) field(FacebookChatActivity.class, name).get(chat));
		return items;
	}

	/** Settings, Change PIN: the old PIN, the new one twice; returns once the vault is re-keyed. */
	static void changePin(Activity menu, String pin) throws Exception {
		shadowOf(menu).clickMenuItem(R.id.action_settings);
		Activity settings = Robolectric.buildActivity(SettingsActivity.class, nextIntent()).setup().get();
		((View) find(settings.getWindow().getDecorView(), settings.getString(R.string.settings_password)).getParent()).performClick();
		Intent asked = nextIntent();
		// The PIN activity's class is read from the intent that the settings screen started.
		Activity login = Robolectric.buildActivity(Class.forName(asked.getComponent().getClassName()).asSubclass(Activity.class), asked).setup().get();
		enterPin(login, PIN);
		enterPin(login, pin);
		enterPin(login, pin);
		// Handing the PIN screen's result back to settings starts the re-keying, which shows the
		// progress dialog waited on below.
		shadowOf(settings).receiveResult(asked, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		final Dialog progress = ShadowDialog.getLatestDialog();
		waitUntil(() -> !progress.isShowing());
	}

	/** Marks the token's user as a user of the app, as the app does at each login. */
	static void register(String token) throws Exception {
		// One-element arrays let the anonymous handler set a result. onFailure does nothing, so a
		// failure ends in waitUntil's timeout.
		final boolean[] done = { false };
		FacebookKeysClient.register(token, new FacebookKeysClient.FacebookRegisterHandler() {
			public void onSuccess() {
				done[0] = true;
			}

			public void onFailure(String message) {
			}
		});
		waitUntil(() -> done[0]);
	}

	/** The chat key of the token's user and the friend, from the key server. */
	static String key(String token, String friend) throws Exception {
		final String[] key = { null };
		FacebookKeysClient.getKey(friend, token, new FacebookKeysClient.FacebookKeyHandler() {
			public void onSuccess(String k) {
				key[0] = k;
			}

			public void onFailure(String message) {
			}
		});
		waitUntil(() -> key[0] != null);
		return key[0];
	}

	/** A secure message as a friend's app sends it: the header, then the text encrypted with the chat key, in Base64. */
	static String secure(String key, String text) throws Exception {
		EncryptionManager em = EncryptionManager.getInstance();
		// The result is the header, followed by the Base64 of the UTF-8 text encrypted with the
		// key's bytes.
		return RuntimeEnvironment.getApplication().getString(R.string.facebook_mesage_header)
				+ em.encryptBase64(em.symmetricDataEncryption(text.getBytes("UTF-8"), FacebookChatFragment.hexStringToByteArray(key)));
	}

	static String plain(String key, String secure) throws Exception {
		EncryptionManager em = EncryptionManager.getInstance();
		// Reverses secure: the header's length is cut off, then the rest is Base64-decoded and
		// decrypted with the key.
		return em.symmetricStringDecryption(em.decryptBase64(secure.substring(RuntimeEnvironment.getApplication().getString(R.string.facebook_mesage_header).length())),
				FacebookChatFragment.hexStringToByteArray(key));
	}

	/** The id of the one fragment shown. */
	static int shown(FacebookChatActivity chat) {
		// Returns 0 when no fragment is visible and -1 when more than one is. For example, with
		// only the list visible it returns R.id.facebook_list_fragment.
		int shown = 0;
		for (int id : new int[] { R.id.facebok_login_fragment, R.id.facebook_list_fragment, R.id.facebook_chat_fragment, R.id.facebook_history_fragment })
			if (!fragment(chat, id).isHidden())
				shown = shown == 0 ? id : -1;
		return shown;
	}

	static Fragment fragment(FacebookChatActivity chat, int id) {
		return chat.getSupportFragmentManager().findFragmentById(id);
	}

	static ListView list(FacebookChatActivity chat, int fragment) {
		return (ListView) fragment(chat, fragment).getView().findViewById(R.id.listView);
	}

	/* ---------- reading the screens ---------- */

	/** The friend list's rows: name, then "online" and "safe" where the dot and the icon show. */
	static List<String> friendRows(FacebookChatActivity chat) {
		return rows(list(chat, R.id.facebook_list_fragment), v -> text(v, R.id.text_name) + (visible(v, R.id.imageOnlineDot) ? " online" : "")
				+ (visible(v, R.id.iconSafe) ? " safe" : ""));
	}

	/** The chat's rows: "in" or "out", the text, and "safe" where the icon shows. */
	static List<String> chatRows(FacebookChatActivity chat) {
		return rows(list(chat, R.id.facebook_chat_fragment), v -> (v.findViewById(R.id.view_to_detect) != null ? "in " : "out ") + text(v, R.id.message)
				+ (visible(v, R.id.iconSafe) ? " safe" : ""));
	}

	static List<String> historyRows(FacebookChatActivity chat) {
		return rows(list(chat, R.id.facebook_history_fragment), v -> text(v, R.id.facebook_name) + ": " + text(v, R.id.facebook_message));
	}

	/** The chat messages the vault keeps, read back as the chat rows. */
	static List<String> stored() {
		List<String> stored = new ArrayList<String>();
		for (FacebookMessage message : DAOFactory.getInitializedInstance().getFacebookMessageDao().getAll())
			stored.add((message.isOutgoing() ? "out " : "in ") + message.getMessage() + (message.isSecure() ? " safe" : ""));
		return stored;
	}

	/** The stored messages' text column as written. */
	static List<String> rawMessages() {
		List<String> raw = new ArrayList<String>();
		Cursor cursor = DAOFactory.getInitializedInstance().getReadableDatabase().rawQuery("SELECT FBN_Message FROM FacebookMessage ORDER BY FBN_Id", null);
		while (cursor.moveToNext())
			raw.add(cursor.getString(0));
		cursor.close();
		return raw;
	}

	static List<String> rows(ListView list, Function<View, String> row) {
		List<String> rows = new ArrayList<String>();
		// A list with no adapter yields no rows. Each row is built fresh by getView with no view
		// to recycle.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			rows.add(row.apply(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean visible(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The view showing this text. */
	static View find(View view, String text) {
		// A depth-first search that returns the first TextView whose text equals the given text,
		// or null when none does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	static Field field(Class<?> c, String name) throws Exception {
		Field field = c.getDeclaredField(name);
		// setAccessible lets the tests read and write the activity's private fields and statics.
		field.setAccessible(true);
		return field;
	}

	/* ---------- the friends' side ---------- */

	/** A friend's own chat client, logged in with the friend's token; keeps the messages that reach it. */
	class Friend {
		final XMPPConnection connection;
		final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();
		Chat last;

		Friend(String token) throws XMPPException {
			// The Facebook platform SASL mechanism is registered and put first, so the login below
			// authenticates with the app id and the friend's token.
			SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
			ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			connection = new XMPPConnection(config);
			connection.connect();
			connection.login(Constants.facebookAppId, token);
			// Every incoming message is queued, and last keeps the chat it came on so a test can
			// reply on that same thread.
			connection.getChatManager().addChatListener((chat, local) -> chat.addMessageListener((c, message) -> {
				last = c;
				received.add(message);
			}));
			friends.add(this);
			sync(); // the login's presence counts before any refresh
		}

		/** Returns once the server has handled all that this client sent: it answers a roster query after that. */
		void sync() {
			RosterPacket query = new RosterPacket();
			// The collector is created before the query is sent, and it is filtered by the query's
			// packet id, so the answer cannot be missed.
			PacketCollector answer = connection.createPacketCollector(new PacketIDFilter(query.getPacketID()));
			connection.sendPacket(query);
			// Waits at most 10000 ms. The answer itself is not used, only the fact that it
			// arrived; cancel then releases the collector.
			answer.nextResult(10000);
			answer.cancel();
		}

		void send(String uid, String body) throws XMPPException {
			connection.getChatManager().createChat("-" + uid + "@chat.facebook.com", null).sendMessage(body);
		}
	}
}
