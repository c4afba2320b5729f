/*
 * Shows the newest stored message for each of the user's contacts and opens the chat for a tapped
 * row. Each resume starts a MessagesLoader, which reads the user's own ID and the messages from
 * the DAO on a background thread. It then fills in contact names with Graph requests and binds the
 * result to the list in onPostExecute. mId is shared by the loader and the click handler, and
 * mLoaders lets onPause cancel loads that are still running.
 */
package com.lornelix.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.lornelix.DAO.DAOFactory;
import com.lornelix.DAO.FacebookMessageDAO;
import com.lornelix.R;
import com.lornelix.activities.FacebookChatActivity;
import com.lornelix.adapters.FacebookHistoryAdapter;
import com.lornelix.models.FacebookMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class FacebookHistoryFragment extends Fragment {
    /**
     * Read by position in the click handler; the loader replaces it as a whole rather than editing
     * it.
     */
    List<FacebookMessage> mMessages = new ArrayList<FacebookMessage>();
    ListView mMessagesListView;
    FacebookHistoryAdapter mAdapter;
    /**
     * The signed-in user's own Facebook ID: given through setId, set or nulled by the loader's
     * me-request, or fetched on the first tap.
     */
    String mId;
    // The loaders still running, each with its dialog; onResume can be called more than once.
    final List<MessagesLoader> mLoaders = new ArrayList<MessagesLoader>();

    /**
     * Supplying the ID here lets a tap open the chat at once, without a me-request.
     */
    void setId(String id) {
        mId = id;
    }

    /**
     * Before any load finishes, this is the initial empty list, so the result is true.
     */
    public boolean isEmpty() {
        return mMessages == null ? true : mMessages.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_history, container, false);

        mMessagesListView = (ListView) view.findViewById(R.id.listView);
        mMessagesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                // The ID is fetched asynchronously first, and the chat opens from the callback
                // using the same tapped position.
                if (mId == null) {
                    Request tRequest = Request.newMeRequest(Session.getActiveSession(),
                            new Request.GraphUserCallback() {
                                @Override
                                public void onCompleted(GraphUser user, Response response) {
                                    // A failed request or a fragment that has left its activity
                                    // opens nothing.
                                    if (user == null || getActivity() == null)
                                        return;
                                    mId = user.getId();
                                    ((FacebookChatActivity) getActivity()).showChat(mId, mMessages.get(pos).getContactId(), mMessages.get(pos).getContactName());
                                }
                            });

                    Bundle tParams = new Bundle();
                    tParams.putString("fields", "id, name");
                    tRequest.setParameters(tParams);
                    tRequest.executeAsync();

                } else {
                    ((FacebookChatActivity) getActivity()).showChat(mId, mMessages.get(pos).getContactId(), mMessages.get(pos).getContactName());
                }
            }
        });


        return view;
    }

    @Override
    public void onResume() {

        // The loader is registered before it starts so that an onPause arriving at any point can
        // find and cancel it.
        MessagesLoader tLoader = new MessagesLoader();
        mLoaders.add(tLoader);
        tLoader.execute();

        ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        actionBar.setIcon(R.drawable.actionbar_vault_icon_72);
        actionBar.setTitle(R.string.activity_main_menu_facebook);

        super.onResume();
    }

    @Override
    public void onPause() {
        // A load still running is cancelled with its dialog; the next resume loads again.
        for (MessagesLoader tLoader : mLoaders) {
            // cancel(false) does not stop doInBackground, but AsyncTask then runs onCancelled
            // instead of onPostExecute. A cancelled loader therefore never binds the list or
            // closes its own dialog, so the dialog is closed here.
            tLoader.cancel(false);
            if (tLoader.dialog != null && tLoader.dialog.isShowing())
                tLoader.dialog.dismiss();
        }
        mLoaders.clear();
        super.onPause();
    }


    /**
     * Runs in three steps: the dialog appears in onPreExecute, the blocking network and DAO work
     * runs in doInBackground, and the list is bound in onPostExecute.
     */
    class MessagesLoader extends AsyncTask<Void, Void, Void> {

        ProgressDialog dialog;

        @Override
        protected Void doInBackground(Void... params) {
            loadMessages();
            return null;
        }

        private void loadMessages() {
            final FacebookMessageDAO dao = DAOFactory.getInitializedInstance().getFacebookMessageDao();

            Session tSession = Session.getActiveSession();
            // With no open session nothing is loaded, and mMessages keeps whatever it held before.
            if (tSession != null && tSession.isOpened()) {
                Request tRequest = Request.newMeRequest(tSession,
                        new Request.GraphUserCallback() {
                            @Override
                            public void onCompleted(GraphUser user, Response response) {
                                // If the response is successful
                                if (user != null) {
                                    mId = user.getId();
                                } else {
                                    mId = null;
                                }
                            }
                        });
                // executeAndWait runs the request and its callback on this background thread
                // before returning, so mId is already set when the next check reads it.
                Request.executeAndWait(tRequest);

                if ((tSession != null) && (mId != null)) {
                    final List<FacebookMessage> messages = dao.getNewestForAllContacts(mId);

                    for (int i = 0; i < messages.size(); i++) {
                        final FacebookMessage message = messages.get(i);

                        final Bundle params = new Bundle();
                        // Graph field expansion that asks for the user's friends narrowed to this
                        // contact's uid, returning only the name.
                        String fqlQuery = "friends.uid(" + message.getContactId() + ").fields(name)";
                        params.putString("fields", fqlQuery);
                        Request tRequest2 = new Request(tSession, mId, params,
                                HttpMethod.GET, new Request.Callback() {
                            @Override
                            public void onCompleted(Response response) {
                                GraphObject graphObject = response.getGraphObject();
                                response.getError();
                                if (graphObject != null) {
                                    try {
                                        // Takes the name from the first entry of friends.data; if
                                        // any part is missing, JSONException is printed and the
                                        // message keeps the name the DAO gave it.
                                        String name = graphObject.getInnerJSONObject().getJSONObject("friends").getJSONArray("data").getJSONObject(0).getString("name");
                                        message.setContactName(name);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                        // The lookups run one after another, so 3 contacts cost 4 blocking
                        // requests, counting the me-request.
                        Request.executeAndWait(tRequest2);
                    }

                    // The shown list is replaced in one step, after every name lookup has
                    // finished; the adapter still bound keeps the list it was given.
                    mMessages = messages;
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removed first so that a later onPause does not try to cancel a finished loader.
            mLoaders.remove(this);
            // The fragment has left its activity (the screen turned or was closed) meanwhile.
            if (getActivity() == null)
                return;
            // A fresh adapter is built on each load, over whatever list mMessages now refers to.
            mAdapter = new FacebookHistoryAdapter(getActivity(), mMessages);
            mMessagesListView.setAdapter(mAdapter);
            // An empty history with an open session switches the activity to the friend list
            // instead.
            if ((mMessages.size() == 0) && Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
                ((FacebookChatActivity) getActivity()).showFriendListFragment();
            }
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread before doInBackground starts, using the activity the
            // fragment is attached to now.
            dialog = new ProgressDialog(getActivity());
            dialog.setTitle(getString(R.string.facebook_loading_messages));
            dialog.setMessage(getString(R.string.facebook_loading_messages_desc));
            // The dialog cannot be dismissed by the user and is closed in onPostExecute, or in
            // onPause when the screen goes first.
            dialog.setCancelable(false);
            dialog.show();
            super.onPreExecute();
        }

    }
}
