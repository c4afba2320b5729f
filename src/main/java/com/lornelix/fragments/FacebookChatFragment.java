/*
 * Runs a one-to-one Facebook chat in which outgoing text is encrypted with a per-friend symmetric
 * key, sent as a header string plus base64 ciphertext, and saved locally in plain form. setFbIds
 * is the entry point. It resets the shared message list, fetches the hex key through
 * FacebookKeysClient, and only then loads the thread history. The history load uses two chained
 * FQL requests and decrypts any body that starts with the header. In parallel, a registration
 * check switches the status bar between the secure and invite states. Incoming messages reach
 * addMessage, which applies the same header test, and every path appends to mMessages, which backs
 * the list adapter.
 */
package com.lornelix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.FacebookMessageDAO;
import com.lornelix.R;
import com.lornelix.activities.FacebookChatActivity;
import com.lornelix.adapters.FacebookMessagerArapter;
import com.lornelix.ciphering.EncryptionManager;
import com.lornelix.models.FacebookMessage;
import com.lornelix.net.FacebookKeysClient;
import com.testflightapp.lib.TestFlight;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must be a SherlockFragmentActivity for the action bar calls and a
 * FacebookChatActivity for sending, because both are reached by casting getActivity().
 */
public class FacebookChatFragment extends Fragment
{

	/**
	 * View references bound in onCreateView; setFbIds and showIsSecure use them without null
	 * checks, so they must run after the view exists.
	 */
	View mSendButton;
	EditText mEditTextMessage;
	ListView mListView;
    TextView mTextViewStatus;
    View inviteButton;
    View mSafeImage;
	View mStatusLayout;
    ProgressDialog mProgressView;


	/**
	 * Hex-encoded symmetric key for the current friend. It is null until FacebookKeysClient.getKey
	 * succeeds, and send clicks are ignored while it is null.
	 */
	String mChatKey;
    String mFriendId;
	String mUserId;
	String mFriendName;

	/**
	 * The single list shared by the adapter, the history load, sending and addMessage; each of
	 * them mutates it and then notifies mAdapter.
	 */
	List<FacebookMessage> mMessages = new ArrayList<FacebookMessage>();
	/**
	 * Stays null until the first history response arrives; loadFacebookMessages then builds a new
	 * adapter over mMessages each time.
	 */
	FacebookMessagerArapter mAdapter;
	/**
	 * A public no-argument constructor is needed so Android can re-create the fragment after a
	 * configuration change.
	 */
	public FacebookChatFragment()
	{
	}

	/**
	 * Turns each pair of hex digits into one byte, high nibble first. An odd-length input makes
	 * the last iteration read past the end and throw StringIndexOutOfBoundsException.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Example: for "7f", 7 << 4 = 112 plus 15 = 127; for "ff", 240 + 15 = 255, which the
			// cast stores as -1.
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}

	/**
	 * Switches the chat to a new friend. onCreateView must have run first, because mProgressView
	 * is shown here without a null check.
	 */
	public void setFbIds(String myUser, String friendId, String friendName)
	{
        mProgressView.show();
		mUserId =  myUser;
		mFriendId = friendId;
		mFriendName = friendName;
		// Clearing and notifying right away makes the previous friend's messages vanish before the
		// new history arrives.
		mMessages.clear();
		if (mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		// Resetting the key blocks sending until the key for this friend has been fetched.
		mChatKey = null;

		if (mFriendId != null)
		{
            SherlockFragmentActivity activity = ((SherlockFragmentActivity)getActivity());
            ActionBar actionBar = activity.getSupportActionBar();
            actionBar.setTitle(mFriendName);

            // The profile picture is fetched off the main thread; IconLoader.onPostExecute sets it
            // as the action bar icon.
            new IconLoader(friendId).execute();
		}

        if (mTextViewStatus!=null)
        mTextViewStatus.setText(R.string.chat_message_protected_invite);
		// Session.getActiveSession() must be non-null here, since its access token is read
		// directly.
		FacebookKeysClient.getKey(mFriendId, Session.getActiveSession().getAccessToken(), new FacebookKeysClient.FacebookKeyHandler()
		{
			@Override
			public void onSuccess(String key)
			{
                // The key is stored before loadFacebookMessages runs because the history callback
                // decrypts with mChatKey.
                mChatKey = key;

                loadFacebookMessages();

                // The history requests are asynchronous, so the dialog may close here before the
                // history shows. The dismissal in the history callback only acts if the dialog is
                // still showing.
                if (mProgressView!=null && mProgressView.isShowing())
                {
                    mProgressView.dismiss();
                }
			}

			@Override
			public void onFailure(String errorMessage)
			{
                // On failure mChatKey stays null, so sending stays disabled and headed history is
                // never loaded for this friend.
                if (mProgressView!=null && mProgressView.isShowing())
                {
                    mProgressView.dismiss();
                }
			}
		});

        // The registration check runs independently of the key fetch, and the shown code fixes no
        // order between the two callbacks.
        FacebookKeysClient.getUser(mFriendId, new FacebookKeysClient.FacebookUserHandler()
        {
            @Override
            public void onSuccess(boolean isRegistered)
            {
                // A registered friend gets the secure state. For an unregistered friend, the
                // invite dialog opens and the invite state is applied a second time.
                showIsSecure(isRegistered);
                if (!isRegistered)
                {
                    createInvitationDialog().show();
					showIsSecure(false);
                }
            }

            @Override
            public void onFailure(String errorMessage)
            {
                // A failed check is treated the same as an unregistered friend.
                createInvitationDialog().show();
				showIsSecure(false);
            }
        });
	}

	/**
	 * Reveals the status bar that onCreateView hid, and shows either the safe icon or the invite
	 * button, never both.
	 */
	void showIsSecure(boolean ok)
	{
		mStatusLayout.setVisibility(View.VISIBLE);

		if (ok)
		{
			inviteButton.setVisibility(View.GONE);
			mSafeImage.setVisibility(View.VISIBLE);
			mTextViewStatus.setText(R.string.chat_message_protected);
		}
		else
		{
			mSafeImage.setVisibility(View.GONE);
			inviteButton.setVisibility(View.VISIBLE);
			mTextViewStatus.setText(R.string.chat_message_protected_invite);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_facebook_chat, container, false);
		mListView = (ListView) view.findViewById(R.id.listView);
		mSendButton = view.findViewById(R.id.buttonSend);
		mEditTextMessage = (EditText) view.findViewById(R.id.editTextMessage);
		mTextViewStatus =(TextView) view.findViewById(R.id.textViewEncriptionInfo);
        inviteButton = view.findViewById(R.id.ButtonInvite);
		mSafeImage = view.findViewById(R.id.imageSafe);

        // The progress dialog is created here, which is why setFbIds depends on this method having
        // run. Making it non-cancelable means only the key or history callbacks close it.
        mProgressView = new ProgressDialog(getActivity());
        mProgressView.setCancelable(false);
		mProgressView.setMessage(getActivity().getString(R.string.loading));

        // The invite button opens the same confirmation dialog that an unregistered friend
        // triggers automatically.
        inviteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
		        createInvitationDialog().show();
            }
        });

		// The status bar stays hidden until showIsSecure gets a registration result.
		mStatusLayout = view.findViewById(R.id.layoutStatus);
		mStatusLayout.setVisibility(View.GONE);


		mSendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{


				String buf = mEditTextMessage.getText().toString();

				// Before the key arrives, clicks do nothing and the typed text stays in the box.
				if (mChatKey!=null )
				{
					sendProtectedMessage(buf);
				}

			}
		});

		mEditTextMessage.setSelected(false);


		return view;
	}

	/**
	 * Encrypts with the chat key, and the wire text is the header string plus the base64
	 * ciphertext. The local record keeps the plaintext, is marked outgoing and secure, and is
	 * saved before the activity sends it. Empty input is ignored.
	 */
	void sendProtectedMessage(String buf)
	{
		if (buf.length()>0)
		{
			// The box is cleared before encryption starts; the catch blocks below only print the
			// stack trace.
			mEditTextMessage.setText("");

			Date date = new Date();
			try
			{
				// buf.getBytes() uses the platform default charset, so the receiver's decryption
				// must read the bytes with a matching charset.
				byte[] cryptedMessage = EncryptionManager.getInstance().symmetricDataEncryption(buf.getBytes(), hexStringToByteArray(mChatKey));
				String message = getString(R.string.facebook_mesage_header)+EncryptionManager.getInstance().encryptBase64(cryptedMessage);

				FacebookMessage fbMessage = new FacebookMessage();
				fbMessage.setContactId(mFriendId);
				fbMessage.setMessage(buf);
				fbMessage.setTime(date);
				fbMessage.setOutgoing(true);
				fbMessage.setSecure(true);
				// The key id is always -1 for sent messages; messages built elsewhere in this
				// class never set it.
				fbMessage.setKeyID(-1L);
				fbMessage.setUserId(mUserId);

				// The message is appended to the list before it is persisted and handed to
				// FacebookChatActivity.sendChatMessage.
				mMessages.add(fbMessage);
				FacebookMessageDAO manager = DAOFactory.getInitializedInstance().getFacebookMessageDao();
				manager.insert(fbMessage);

				((FacebookChatActivity)getActivity()).sendChatMessage(mFriendId, message);

				if (mAdapter!=null)
				{
					mAdapter.notifyDataSetChanged();

				}
				// Scrolls to the newest row after the adapter has been told about the addition.
				scrollMyListViewToBottom();
			}
			catch (InvalidKeyException e)
			{
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e)
			{
				e.printStackTrace();
			} catch (NoSuchProviderException e)
			{
				e.printStackTrace();
			} catch (NoSuchPaddingException e)
			{
				e.printStackTrace();
			} catch (IllegalBlockSizeException e)
			{
				e.printStackTrace();
			} catch (BadPaddingException e)
			{
				e.printStackTrace();
			} catch (InvalidKeySpecException e)
			{
				e.printStackTrace();
			}
			catch (Exception e)
            {
                e.printStackTrace();
            }




		}
	}

    /**
     * Only delegates to the superclass; no chat state is saved on pause.
     */
    @Override
    public void onPause()
    {

        super.onPause();



    }

	/**
	 * When a friend is set and the view exists, the status line shows the friend's name on resume.
	 */
	@Override
	public void onResume() {

		if (mFriendName!=null && mTextViewStatus!=null) {
			mTextViewStatus.setText(mFriendName);
		}
		super.onResume();
	}

	/**
	 * Handles an incoming message. The sender id only has to contain mFriendId as a substring, so
	 * an id of "abc123xyz" matches friend "123". Matching messages are decrypted when they carry
	 * the header, saved, appended and scrolled into view. Others are only logged as a TestFlight
	 * checkpoint.
	 */
	public void addMessage(String fid, String message)
	{
        if (mFriendId!=null && fid !=null && fid.contains(mFriendId))
        {
            Date date = new Date();
            String header;
            try{
                // getString needs the fragment attached to an activity. If that lookup throws, the
                // message is dropped without being saved.
                header = getString(R.string.facebook_mesage_header);
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                TestFlight.passCheckpoint(e.toString());
                return;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                TestFlight.passCheckpoint(e.toString());
                return;
            }

            // Only headed messages are decrypted. If decryption fails, execution falls through and
            // the original text, header included, is stored as a non-secure message.
            if (message.startsWith(header))
            {
                String withoutHeader = message.substring(header.length());
                try
                {
                    // The header is removed first, then the base64 is decoded and decrypted with
                    // the current chat key.
                    String plainMsg = EncryptionManager.getInstance().symmetricStringDecryption(EncryptionManager.getInstance().decryptBase64(withoutHeader),hexStringToByteArray(mChatKey));

                    FacebookMessage fbMessage = new FacebookMessage();
                    fbMessage.setContactId(mFriendId);
                    fbMessage.setMessage(plainMsg);
                    fbMessage.setTime(date);
                    fbMessage.setOutgoing(false);
                    fbMessage.setSecure(true);
                    fbMessage.setUserId(mUserId);

					FacebookMessageDAO manager = DAOFactory.getInitializedInstance().getFacebookMessageDao();


                    manager.insert(fbMessage);

                    mMessages.add(fbMessage);
                    if (mAdapter!=null)
                    {
                        mAdapter.notifyDataSetChanged();
                    }

                    scrollMyListViewToBottom();

                    // The return skips the plain-text fallback below once the secure copy has been
                    // saved.
                    return;
                }
                catch (InvalidKeyException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (NoSuchPaddingException e) {
                    e.printStackTrace();
                } catch (IllegalBlockSizeException e) {
                    e.printStackTrace();
                } catch (BadPaddingException e) {
                    e.printStackTrace();
                } catch (NoSuchProviderException e) {
                    e.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }


            // This fallback is reached for plain messages and for headed ones that failed to
            // decrypt; both are saved with secure set to false.
            FacebookMessage fbMessage = new FacebookMessage();
            fbMessage.setContactId(mFriendId);
            fbMessage.setMessage(message);
            fbMessage.setTime(date);
            fbMessage.setOutgoing(false);
            fbMessage.setSecure(false);
            fbMessage.setUserId(mUserId);

            mMessages.add(fbMessage);
			FacebookMessageDAO manager = DAOFactory.getInitializedInstance().getFacebookMessageDao();


            manager.insert(fbMessage);


            if (mAdapter!=null)
            {
                mAdapter.notifyDataSetChanged();
            }
            scrollMyListViewToBottom();
        }
		else
        {
            // Records which ids were null. For example, "false true" means a friend is set but fid
            // was null, and "false false" means neither was null but the ids did not match.
            TestFlight.passCheckpoint((mFriendId==null)+" "+(fid==null));
        }
	}

	/**
	 * Two chained FQL requests build the history. The first lists messages written by the friend
	 * in thread folders 0 or 1, oldest first, and takes the thread_id of the first row. The second
	 * fetches every message in that thread. Nothing happens without an open session.
	 */
	private void loadFacebookMessages()
	{
        mMessages.clear();
        if (mAdapter!=null)
            mAdapter.notifyDataSetChanged();

		// The captured id lets a late response be discarded after the user has switched friends.
		final String taskFriendId = mFriendId;

        Session tSession = Session.getActiveSession();

        if (tSession!=null && tSession.isOpened())
        {
            String fqlQuery =
                    "SELECT thread_id, author_id, created_time FROM message " +
                            "WHERE thread_id IN " +
                            "(SELECT thread_id FROM thread WHERE folder_id = 0 OR folder_id = 1) AND " +
                            "author_id = "+mFriendId+" ORDER BY "+
                            "created_time ASC ";

            Bundle params = new Bundle();
            params.putString("q", fqlQuery);
            Session session = Session.getActiveSession();
            Request request = new Request(session,
                    "/fql",
                    params,
                    HttpMethod.GET,
                    new Request.Callback(){
                        public void onCompleted(Response response) {

                            JSONObject json = response.getGraphObject().getInnerJSONObject();

                            // If the first response has no rows or cannot be parsed, "0" is used
                            // as the thread id in the second query.
                            String threadId = "0";
                            try {
                                // Because the rows are sorted by created_time ascending, row 0
                                // belongs to the oldest matching message.
                                threadId = json.getJSONArray("data").getJSONObject(0).getString("thread_id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String fqlQuery = "SELECT thread_id, body, author_id, created_time FROM message " +
                                    "WHERE thread_id = "+threadId+" ORDER BY "+
                                    "created_time ASC";

                            Bundle params = new Bundle();
                            params.putString("q", fqlQuery);
                            Session session = Session.getActiveSession();
                            Request request = new Request(session,
                                    "/fql",
                                    params,
                                    HttpMethod.GET,
                                    new Request.Callback(){
                                        public void onCompleted(Response response) {

                                            // The id comparison uses ==, so the response is
                                            // applied only while mFriendId still holds the very
                                            // same String object captured above, and only while
                                            // the fragment is attached.
                                            if (taskFriendId == mFriendId && getActivity() !=null)
                                            {
                                                JSONObject json = response.getGraphObject().getInnerJSONObject();
                                                try {
                                                    // The list is rebuilt from the server response,
                                                    // which discards anything addMessage or a send
                                                    // appended in the meantime.
                                                    mMessages.clear();
                                                    // The loop has no bound. org.json's getJSONObject
                                                    // throws JSONException past the end of the array,
                                                    // and the catch below ends the loop. With three
                                                    // rows, for example, i = 3 throws and three messages
                                                    // are kept.
                                                    for (int i = 0; ; i++)
                                                    {
                                                        JSONObject jMessage = json.getJSONArray("data").getJSONObject(i);

                                                        String body = "" ;

                                                        if (jMessage == null)
                                                            break;

                                                        body = jMessage.getString("body");

                                                        boolean isSecure = false;

                                                        // A headed body that fails to decrypt is kept as the
                                                        // raw encrypted text, with isSecure left false.
                                                        if (body.startsWith(getString(R.string.facebook_mesage_header)))
                                                        {
                                                            String withoutHeader = body.substring(getString(R.string.facebook_mesage_header).length());

                                                            try
                                                            {
                                                                body = EncryptionManager.getInstance().symmetricStringDecryption(EncryptionManager.getInstance().decryptBase64(withoutHeader),hexStringToByteArray(mChatKey));

                                                                isSecure = true;
                                                            }
                                                            catch (Exception e)
                                                            {
                                                                e.printStackTrace();
                                                            }

                                                        }

                                                        FacebookMessage fbMessage = new FacebookMessage();

                                                        fbMessage.setContactId(mFriendId);

                                                        fbMessage.setMessage(body);

                                                        Date date = new Date(jMessage.getLong("created_time")*1000L); // *1000 is to convert seconds to milliseconds

                                                        fbMessage.setTime(date);
                                                        String outgoingId = jMessage.getString("author_id");
														// A message is marked outgoing when its author_id
														// equals the current user's id.
														fbMessage.setOutgoing(outgoingId.equals(mUserId));

                                                        fbMessage.setSecure(isSecure);

                                                        mMessages.add(fbMessage);
                                                    }
                                                } catch (JSONException e1) {
                                                    e1.printStackTrace();
                                                }

                                                // A fresh adapter is attached on every load, and
                                                // later sends and incoming messages notify this one.
                                                mAdapter = new FacebookMessagerArapter(getActivity(), 0, 0, mMessages, mUserId);
                                                mListView.setAdapter(mAdapter);

                                                scrollMyListViewToBottom();

                                                if (mProgressView!=null && mProgressView.isShowing())
                                                {
                                                    mProgressView.dismiss();
                                                }
                                            }


                                        }
                                    }

                            );
                            // The inner request is issued from the outer callback, so the two
                            // requests always run in sequence.
                            Request.executeBatchAsync(request);

                        }
                    }

            );
            Request.executeBatchAsync(request);

        }



	}

	/**
	 * Posting defers the selection until the list has handled the data change, so the last row is
	 * the one brought into view.
	 */
	private void scrollMyListViewToBottom() {
		mListView.post(new Runnable() {
			@Override
			public void run() {
				// Select the last row so it will scroll into view...
				if (mAdapter!=null && mAdapter.getCount()>0)
				mListView.setSelection(mAdapter.getCount() - 1);
			}
		});
	}

    /**
     * Opens Facebook's requests dialog addressed to the friend and reports the outcome in a toast.
     * A completion with no "request" value means the dialog closed without sending.
     */
    private void sendInvitationDialog()
    {
        Bundle params = new Bundle();
        params.putString("message", getString(R.string.facebook_invite_message));
        params.putString("to", mFriendId);

        WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(getActivity(),
                Session.getActiveSession(),
                params)).setOnCompleteListener(new WebDialog.OnCompleteListener() {

            @Override
            public void onComplete(Bundle values,
                                   FacebookException error) {
                if (error != null) {
                    if (error instanceof FacebookOperationCanceledException) {
                        Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                "Request cancelled",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                "Network Error",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    final String requestId = values.getString("request");
                    if (requestId != null) {
                        Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                "Request sent",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity()
                                        .getApplicationContext(),
                                "Request cancelled",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }).build();
        requestsDialog.show();

    }

    /**
     * The dialog message is formatted with the friend's name. The negative button has an empty
     * handler, so it just dismisses the dialog.
     */
    public Dialog createInvitationDialog()
    {
        AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder .setMessage(String.format(getString(R.string.facebook_invite_message_dialog), mFriendName))
                .setTitle(R.string.facebook_invite_title_dialog)
                .setPositiveButton(R.string.facebook_invite_positive_button,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        sendInvitationDialog();
                    }
                })
                .setNegativeButton(R.string.facebook_invite_negative_button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {

                    }
                });

        return alertDialogBuilder .create();
    }




    /**
     * Downloads the friend's profile picture from the Graph API in the background and sets it as
     * the action bar icon.
     */
    class IconLoader extends AsyncTask<Void, Void, Drawable> {
        String mId;

        public IconLoader(String id)
        {
            mId = id;
        }

        @Override
        protected Drawable doInBackground(Void... params) {
            Drawable drawable = null;

            try {
                // An IOException leaves the drawable null, and onPostExecute then shows the
                // default icon.
                drawable = getDrawableFromUrl("https://graph.facebook.com/"+mId+"/picture", getActivity());
            } catch (IOException e) {
                e.printStackTrace();
            }

            return drawable;
        }

        Drawable getDrawableFromUrl(String url, Context context) throws IOException {
            Bitmap bitmap;

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();
            InputStream input = connection.getInputStream();

            BufferedInputStream bi = new BufferedInputStream(input);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set to false, the full bitmap is decoded rather than only
            // its size.
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeStream(bi, null, options);

            // The stream and connection are closed only when the decode above returns normally; an
            // IOException skips these lines.
            bi.close();
            connection.disconnect();

            // convert bitmap to Drawable and return
            BitmapDrawable bitmapDrawable = null;
            try {
                // getResources throws if the fragment has detached, and that exception is caught
                // here, giving a null result.
                bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmapDrawable;
        }

        @Override
        protected void onPostExecute(Drawable result) {

            // The task may finish after the fragment has detached, in which case the action bar is
            // left untouched.
            if (getActivity()!=null)
            {
                SherlockFragmentActivity activity = ((SherlockFragmentActivity)getActivity());
                ActionBar actionBar = activity.getSupportActionBar();

                if (actionBar!=null && actionBar.getTitle()!=null)
                {
                    // The picture is used only when it loaded and the title is not the Facebook
                    // menu title; any other case with a title falls back to the default icon.
                    if (result!=null && !actionBar.getTitle().equals(getString(R.string.activity_main_menu_facebook)))
                    {
                        actionBar.setIcon(result);
                    }
                    else
                    {
                        actionBar.setIcon(R.drawable.actionbar_vault_icon_72);
                    }
                }
            }
        }
    }
}
