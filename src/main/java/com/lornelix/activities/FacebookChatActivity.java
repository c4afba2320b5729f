/*
 * Runs a chat screen that is driven by Facebook login. Four fragments come from the layout, and
 * only one is shown at a time. Whenever the Facebook session changes state, the screen switches
 * fragment: on open it saves the access token through the DAO, registers the token with
 * FacebookKeysClient and ensures a static XMPP connection to chat.facebook.com; on close it shows
 * the login fragment. Background AsyncTasks connect, create one Smack Chat per friend (cached in
 * mFacebookChats) and send messages. Incoming messages arrive through FBMessageListener and are
 * posted to the chat fragment on the UI thread.
 */
package com.lornelix.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.FacebookContactDAO;
import com.lornelix.R;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.fragments.FacebookChatFragment;
import com.lornelix.fragments.FacebookListFragment;
import com.lornelix.models.FacebookContact;
import com.lornelix.net.FacebookKeysClient;
import com.lornelix.utils.AdHelper;
import com.lornelix.utils.Constants;
import com.lornelix.utils.SASLXFacebookPlatformMechanism;
import com.testflightapp.lib.TestFlight;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class FacebookChatActivity extends AlwaysSafeBaseActivity {

	private UiLifecycleHelper uiHelper;

	/**
	 * These constants are indices into fragments; FRAGMENT_COUNT (4) sizes the array and bounds
	 * every show/hide loop.
	 */
	private static final int LOGIN_FRAGMENT = 0;
	private static final int FRIEND_LIST_FRAGMENT = 1;
	private static final int CHAT_FRAGMENT = 2;
	private static final int HISTORY_FRAGMENT = 3;
	private static final int FRAGMENT_COUNT = HISTORY_FRAGMENT + 1;

	/**
	 * Filled once in onCreate from the layout; fragments are only shown or hidden afterwards,
	 * never added or removed.
	 */
	private Fragment[] fragments = new Fragment[FRAGMENT_COUNT];

	/**
	 * Read by onBackPressed and updateActionBarItems; it changes only inside showFragment, and
	 * only when isVisible() is true.
	 */
	private int mActiveFragment = LOGIN_FRAGMENT;
	/**
	 * The same callback is given to UiLifecycleHelper and to the session reopened from a stored
	 * token, so both routes end in onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private ActionBar mActionBar;
	Typeface fontIstok;

	Collection<RosterEntry> mFacebookChatFriends;
	/**
	 * Keyed by the bare friend id as passed to createChat; it is cleared whenever a new connection
	 * is built, because these chats belong to the old one.
	 */
	private Map<String, Chat> mFacebookChats;
	FBMessageListener mFacebookListener;
	/**
	 * These fields are static, so every instance of the activity shares one connection, one
	 * chat-manager listener and one connecting flag.
	 */
	static ChatManagerListener cml;
	static XMPPConnection xmpp;
	static Boolean connectingToChat = false;
	
	MenuItem mLogoutItem;
	MenuItem mListItem;
	MenuItem mHistoryItem;
	MenuItem mRefreshFriendListItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFacebookChats = new HashMap<String, Chat>();

		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.activity_facebook_chat);
		mActionBar = getSupportActionBar();
		mActionBar.setDisplayShowTitleEnabled(true);
		mActionBar.setDisplayShowHomeEnabled(true);
		mActionBar.setDisplayHomeAsUpEnabled(true);
		mActionBar.setIcon(R.drawable.actionbar_vault_icon_72);

		FragmentManager fm = getSupportFragmentManager();
		fragments[LOGIN_FRAGMENT] = fm.findFragmentById(R.id.facebok_login_fragment);
		fragments[FRIEND_LIST_FRAGMENT] = fm.findFragmentById(R.id.facebook_list_fragment);
		fragments[CHAT_FRAGMENT] = fm.findFragmentById(R.id.facebook_chat_fragment);
		fragments[HISTORY_FRAGMENT] = fm.findFragmentById(R.id.facebook_history_fragment);

		// Everything starts hidden; onResumeFragments or the session callback then picks which
		// fragment appears.
		FragmentTransaction transaction = fm.beginTransaction();
		for (int i = 0; i < fragments.length; i++) {
			transaction.hide(fragments[i]);
		}
		transaction.commit();

		// We try to open an existing session if we have already saved one
		FacebookContactDAO fDao = DAOFactory.getInstance(getApplicationContext()).getFacebookContactDao();
		// Only the first stored row is used; saveAccesToken deletes all rows before inserting, so
		// at most one exists after it runs.
		ArrayList<FacebookContact> facebookData = fDao.getAll();
		if (null != facebookData && facebookData.size() > 0) {

			AccessToken at = AccessToken.createFromExistingAccessToken(facebookData.get(0).getUserAccessToken(), facebookData.get(0).getExpirationDate(), facebookData.get(0).getLastRefreshDate(),
					AccessTokenSource.CLIENT_TOKEN, Constants.facebookPermissions);

			Session.openActiveSessionWithAccessToken(getApplicationContext(), at, callback);
		}

		AdHelper.prepareInterstitial(this);

	}

	/**
	 * Chat creation runs in the background, so the chat fragment can become visible before its
	 * Chat object is cached.
	 */
	public void showChat(String userId, String friendId, String friendName) {

		((FacebookChatFragment) fragments[CHAT_FRAGMENT]).setFbIds(userId, friendId, friendName);
		createChat(friendId);
		showFragment(CHAT_FRAGMENT, false);
	}

	/**
	 * Shows the requested fragment, hides the other three and then refreshes the menu. When
	 * isVisible() is false nothing changes, not even mActiveFragment.
	 */
	private void showFragment(int fragmentIndex, boolean addToBackStack) {

		// Before all operations we try to see if the Activity is valid
		if (isVisible()) {

			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction transaction = fm.beginTransaction();

			// This must be set before updateActionBarItems, which picks item visibility from it.
			mActiveFragment = fragmentIndex;

			for (int i = 0; i < fragments.length; i++) {
				if (i == fragmentIndex) {
					transaction.show(fragments[i]);
				} else {
					transaction.hide(fragments[i]);

				}
			}

			if (addToBackStack) {
				transaction.addToBackStack(null);
			}

			transaction.commit();

			updateActionBarItems();

			if (fragmentIndex != CHAT_FRAGMENT) {
				resetActionBar();
			}

			// Showing a hidden fragment does not run its lifecycle again, so onResume is called by
			// hand to let the history view reload.
			if (fragmentIndex == HISTORY_FRAGMENT) {
				fragments[fragmentIndex].onResume();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Replaces the stored contact with the active session's token and stamps the refresh date with
	 * the current time. It expects an active session, which holds because it is only called when
	 * the state is opened.
	 */
	void saveAccesToken() {

		Session session = Session.getActiveSession();
		FacebookContactDAO fDao = DAOFactory.getInstance(getApplicationContext()).getFacebookContactDao();

		fDao.deleteAll();

		FacebookContact contact = new FacebookContact();
		contact.setExpirationDate(session.getExpirationDate());
		contact.setLastRefreshDate(new Date());
		contact.setUserAccessToken(session.getAccessToken());
		contact.setKeyID(EncryptionManager.getCurrentStoreKeyId());

		fDao.insert(contact);
	}

	/**
	 * Opened sessions register keys, connect or reuse chat, and show history; closed sessions show
	 * login; any other state, such as opening, leaves the current fragment unchanged.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {

		// We remove all the fragments from the backstack in order to have a
		// stack made up only from Fragment0
		FragmentManager manager = getSupportFragmentManager();
		int backStackSize = manager.getBackStackEntryCount();
		// The entry count is read once, and one pop is queued for each entry.
		for (int i = 0; i < backStackSize; i++) {
			manager.popBackStack();
		}

		// if the current session is opened we save the access token and show the
		// history fragment
		if (state.isOpened()) {
			// The token is saved before manageOnlineKeys reads it again from the active session.
			saveAccesToken();
			manageOnlineKeys();
			// xmpp is static and shared by every instance of this activity. A new connection is
			// made only if none exists or the existing one is not authenticated; otherwise a new
			// instance makes its message listener on the existing one.
			if (xmpp == null || !xmpp.isAuthenticated()) {
				runFacebookChatConnectTask();
			} else if (mFacebookListener == null) {
				mFacebookListener = new FBMessageListener(xmpp);
			}

			showFragment(HISTORY_FRAGMENT, false);
		} else if (state.isClosed()) {
			showFragment(LOGIN_FRAGMENT, false);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		Session session = Session.getActiveSession();

		if (session != null && session.isOpened()) {
			if (xmpp != null) {
				xmpp.isAuthenticated();
			}

			showFragment(HISTORY_FRAGMENT, false);
		} else {
			showFragment(LOGIN_FRAGMENT, false);
		}
	}

	@Override
	public void onBackPressed() {

		// Back from a chat returns to history and resets the action bar; from every other fragment
		// it finishes the activity. LOGIN falls through to HISTORY's case, and super is never
		// called, so the back stack is not popped here.
		switch (mActiveFragment) {

		case CHAT_FRAGMENT:
			ActionBar actionBar = getSupportActionBar();
			actionBar.setIcon(R.drawable.ic_launcher);
			actionBar.setTitle(R.string.activity_main_menu_facebook);

			showFragment(HISTORY_FRAGMENT, false);
			break;
		case LOGIN_FRAGMENT:
	
		case HISTORY_FRAGMENT:
			finish();
			break;
		
			case FRIEND_LIST_FRAGMENT:
				finish();
				break;
		}
	}

	/**
	 * Each call starts a new task; the connectingToChat check inside lets only one of them connect
	 * at a time.
	 */
	void runFacebookChatConnectTask() {
		(new FacebookChatConnectTask()).execute();
	}

	public void createChat(String friend) {

		// A cached chat is reused; FacebookCreateChatTask checks the map again, because several
		// tasks for one friend may be queued before the first one stores its result.
		Chat fChat = mFacebookChats.get(friend);
		if (fChat == null) {
			(new FacebookCreateChatTask(friend)).execute();
		}
	}

	public void sendChatMessage(String toId, String text) {

		(new FacebookMessageSendTask(toId, text)).execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// onOptionsItemSelected matches these items by title string, not by id, so the titles must
		// stay distinct.
		mLogoutItem = menu.add(R.string.facebook_logout);
		mLogoutItem.setIcon(R.drawable.actionbar_logout);
		
		
		mHistoryItem = menu.add(R.string.facebook_history_messages);
		mHistoryItem.setIcon(R.drawable.actionbar_messages);
		
		mListItem = menu.add(R.string.facebook_contacts);
		mListItem.setIcon(R.drawable.actionbar_contacts);
		
		mRefreshFriendListItem = menu.add(R.string.facebook_refresh_list);
		mRefreshFriendListItem.setIcon(R.drawable.actionbar_refresh);

		mLogoutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mListItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mHistoryItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		mRefreshFriendListItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		updateActionBarItems();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Logout drops the shared connection and nulls it, so the next opened session builds a new
		// one. It also deletes the stored token, so onCreate will not reopen the session.
		if (item.getTitle().equals(getString(R.string.facebook_logout))) {

			Session session = Session.getActiveSession();
			if (xmpp != null && xmpp.isConnected()) {
				xmpp.disconnect();
				xmpp = null;
			}

			if (session != null && session.isOpened()) {
				session.closeAndClearTokenInformation();
				DAOFactory.getInstance(getApplicationContext()).getFacebookContactDao().deleteAll();
				showFragment(LOGIN_FRAGMENT, false);
			}
		} else if (item.getTitle().equals(getString(R.string.facebook_contacts))) {
			showFragment(FRIEND_LIST_FRAGMENT, false);
		} else if (item.getTitle().equals(getString(R.string.facebook_history_messages))) {
			showFragment(HISTORY_FRAGMENT, false);
		}else if (item.getTitle().equals(getString(R.string.facebook_refresh_list))) {
			((FacebookListFragment)fragments[FRIEND_LIST_FRAGMENT]).refreshList();
		}
		

		// The home check runs after the title checks, so the Up button always finishes the
		// activity.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Registers the current access token with the keys service; both handlers are empty, so the
	 * outcome does not affect this screen.
	 */
	private void manageOnlineKeys() {
		Session session = Session.getActiveSession();

		FacebookKeysClient.register(session.getAccessToken(), new FacebookKeysClient.FacebookRegisterHandler() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onFailure(String message) {

			}

		});
	}

	/**
	 * This runs after showFragment, so hiding the history item here overrides the visibility
	 * updateActionBarItems has just set.
	 */
	public void showFriendListFragment() {
		showFragment(FRIEND_LIST_FRAGMENT, false);
		mHistoryItem.setVisible(false);
	}

	/**
	 * Acts only once onCreateOptionsMenu has built the items. With an open session, history shows
	 * contacts, the friend list shows history and refresh, and the other fragments show both
	 * history and contacts. Logout appears only while the session is open.
	 */
	void updateActionBarItems() {
		if (mLogoutItem != null && mListItem != null && mHistoryItem != null) {
			Session session = Session.getActiveSession();

			if (session != null && session.isOpened()) {
				mLogoutItem.setVisible(true);

				if (mActiveFragment == HISTORY_FRAGMENT) {
					mHistoryItem.setVisible(false);
					mListItem.setVisible(true);
					mRefreshFriendListItem.setVisible(false);
				} else if (mActiveFragment == FRIEND_LIST_FRAGMENT) {
					mHistoryItem.setVisible(true);
					mListItem.setVisible(false);
					mRefreshFriendListItem.setVisible(true);
				} else {
					mHistoryItem.setVisible(true);
					mListItem.setVisible(true);
					mRefreshFriendListItem.setVisible(false);
				}
			} else {
				mLogoutItem.setVisible(false);
				mHistoryItem.setVisible(false);
				mListItem.setVisible(false);
				mRefreshFriendListItem.setVisible(false);
			}
		}
	}
	
	public MenuItem getRefreshItem(){
		return mRefreshFriendListItem;
	}

	/**
	 * Serves two roles: it is the message listener for chats this app creates, and it is the
	 * registrar for chats the server starts. Its constructor starts a thread that installs the
	 * chat-manager listener.
	 */
	public class FBMessageListener implements MessageListener, Runnable {

		private XMPPConnection conn;

		public FBMessageListener(XMPPConnection conn) {
			this.conn = conn;
			new Thread(this).start();
		}

		long lastMessageTime = 0l;
		String lastMessageBody = "";
		String lastMessageParcipant = "";

		@Override
		public void processMessage(Chat chat, final Message message) {
			if (!lastMessageBody.equals(message.getBody()) || !lastMessageParcipant.equals(message.getFrom()) || (lastMessageTime + 200l) >= (new Date()).getTime()) {
				if (message != null && message.getBody() != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							((FacebookChatFragment) fragments[CHAT_FRAGMENT]).addMessage(message.getFrom(), message.getBody());

						}
					});
				}
			}

		}

		@Override
		public void run() {
			// Because cml is static, the previous instance's listener is removed first, so the
			// connection's chat manager keeps a single chatCreated listener.
			if (cml != null) {
				conn.getChatManager().removeChatListener(cml);
				cml = null;
			}
			cml = new ChatManagerListener() {

				@Override
				public void chatCreated(Chat chat, boolean createdLocally) {
					// Locally created chats already get this listener in FacebookCreateChatTask,
					// so only chats started by the remote side are attached here.
					if (!createdLocally) {
						chat.addMessageListener(FBMessageListener.this);
					}
				}
			};
			conn.getChatManager().addChatListener(cml);
		}
	}
	
	void resetActionBar(){
		ActionBar actionBar = getSupportActionBar();
		actionBar.setIcon(R.drawable.actionbar_vault_icon_72);
		actionBar.setTitle(R.string.activity_main_menu_facebook);
	}

	/**
	 * Shows a progress dialog, connects and logs in off the UI thread, then offers a retry dialog
	 * on failure. Cancelling the progress dialog finishes the activity.
	 */
	class FacebookChatConnectTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog mDialog;
		boolean isLoggedIn = false;

		@Override
		protected Void doInBackground(Void... params) {

			// The shared connectingToChat flag keeps a second task from starting connectAndLogIn while
			// an earlier one is still connecting.
			synchronized (connectingToChat) {
				if (!connectingToChat) {
					connectingToChat = true;
					connectAndLogIn();
				}
			}
			return null;
		}

		/**
		 * Builds a new connection on port 5222 with security mode enabled and SASL on. It
		 * registers X-FACEBOOK-PLATFORM at index 0 of the preference list, so that mechanism is
		 * tried first.
		 */
		private void connectAndLogIn() {
			Session session = Session.getActiveSession();
			ConnectionConfiguration config = new ConnectionConfiguration("chat.facebook.com", 5222);
			config.setSASLAuthenticationEnabled(true);

			config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);

			xmpp = new XMPPConnection(config);
			// Chats made on an earlier connection cannot send on this one.
			mFacebookChats.clear();

			SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
			SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);

			try {
				xmpp.connect();
				xmpp.isConnected();
				// Logs in with the app id and the session's access token; it needs an active
				// session, which holds because the task starts from an opened-state callback.
				xmpp.login(Constants.facebookAppId, session.getAccessToken());

				// The listener is created after login, so its thread registers on the chat manager
				// of an authenticated connection.
				mFacebookListener = new FBMessageListener(xmpp);

				Roster roster = xmpp.getRoster();
				mFacebookChatFriends = roster.getEntries();

				System.out.println("Logged in!");
				for (RosterEntry entry : mFacebookChatFriends) {
					entry.getUser();
					if (entry.getType() != null) {
						entry.getType().toString();
					}
				}
				isLoggedIn = true;

			} catch (XMPPException e) {

				e.printStackTrace();
			} finally {
				synchronized (connectingToChat) {
					connectingToChat = false;
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			mDialog.dismiss();

			// The retry button starts a fresh task, because an AsyncTask instance can only be
			// executed once.
			if (!isLoggedIn && !connectingToChat) {
				AlertDialog.Builder builder = new AlertDialog.Builder(FacebookChatActivity.this);
				builder.setMessage(R.string.facebook_chat_service_error).setPositiveButton(R.string.facebook_try_again, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						(new FacebookChatConnectTask()).execute();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FacebookChatActivity.this.finish();
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}

		@Override
		protected void onPreExecute() {

			mDialog = new ProgressDialog(FacebookChatActivity.this);
			isLoggedIn = false;
			mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					FacebookChatActivity.this.finish();
				}
			});
			mDialog.setTitle(R.string.facebook_connecting_to_chat_title);
			mDialog.setMessage(getString(R.string.facebook_connecting_to_chat_desc));
			mDialog.show();
			super.onPreExecute();
		}

	}

	/**
	 * Creates and caches a Chat for one friend on the current connection, with mFacebookListener
	 * attached for replies.
	 */
	class FacebookCreateChatTask extends AsyncTask<Void, Void, Void> {

		String mFriend;

		FacebookCreateChatTask(String friend) {
			mFriend = friend;
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			try {
				ChatManager chatManager = xmpp.getChatManager();

				String fID = "-" + mFriend + "@" + "chat.facebook.com";
				if (mFacebookChats.get(mFriend) == null) {
					mFacebookChats.put(mFriend, chatManager.createChat(fID, mFacebookListener));
				}

			} catch (NullPointerException ex) {
				TestFlight.passCheckpoint(ex.toString());
				ex.printStackTrace();
				cancel(true);
			}
			return null;
		}
	}

	/**
	 * Sends one text to the cached chat for a friend, off the UI thread.
	 */
	class FacebookMessageSendTask extends AsyncTask<Void, Void, Void> {

		String mText;
		String mId;

		FacebookMessageSendTask(String to, String text) {
			mText = text;
			mId = to;

		}

		@Override
		protected Void doInBackground(Void... params) {

			sendMessage(mId, mText);

			return null;
		}

		public void sendMessage(String friendId, String text) {

			try {
				// The lookup uses mId, which doInBackground also passes in as friendId, so both
				// name the same recipient.
				mFacebookChats.get(mId).sendMessage(text);

			} catch (Exception e) {
				// A missing chat or a connection that is down fails the same way as a refused send.
				// Dialogs can only be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(FacebookChatActivity.this);
						builder.setMessage("Message was not send.").setTitle("Error");
						AlertDialog dialog = builder.create();
						dialog.show();
					}
				});
				e.printStackTrace();
			}
		}
	}
}
