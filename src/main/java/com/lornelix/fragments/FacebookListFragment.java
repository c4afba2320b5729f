/*
 * Lists the user's Facebook friends, filters them by the search box and opens a chat when a row is
 * tapped. refreshList spins a refresh icon and starts an FQL query. The query's callback fills
 * mFriendsOrigin, rebuilds the shown list mFriends, binds or notifies the adapter, asks
 * FacebookKeysClient which friends are registered, and then calls completeRefresh to stop the
 * spin. Online friends sort first, then by name. The user's own ID is fetched lazily on the first
 * tap, with a few retries.
 */
package com.lornelix.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.lornelix.R;
import com.lornelix.activities.FacebookChatActivity;
import com.lornelix.adapters.FacebookContactAdapter;
import com.lornelix.models.FacebookFriendData;
import com.lornelix.net.FacebookKeysClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookListFragment extends Fragment {

    /**
     * The list shown and held by the adapter; it is only cleared and refilled in place, never
     * reassigned, so the adapter stays bound to it.
     */
    List<FacebookFriendData> mFriends = new ArrayList<FacebookFriendData>();
    /**
     * The full query result in query order; filtering always starts from this list.
     */
    List<FacebookFriendData> mFriendsOrigin = new ArrayList<FacebookFriendData>();
    ListView mFriendsListView;
    FacebookContactAdapter mAdapter;
    EditText mEditTextFilter;
    /**
     * The signed-in user's own ID, left null until executeRequest obtains it.
     */
    String mId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook_friend_list, container, false);

        mFriendsListView = (ListView) view.findViewById(R.id.listView);

        mEditTextFilter = (EditText) view.findViewById(R.id.editTextSearch);
        mEditTextFilter.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit refilters, so the list follows the typed text live.
                filterList();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mFriendsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The first tap has no own ID yet, so it fetches it before opening the chat.
                if (mId == null) {
                    executeRequest(pos, 0);
                } else {
                    ((FacebookChatActivity) getActivity()).showChat(mId, mFriends.get(pos).getFacebookId(), mFriends.get(pos).getName());
                }
            }
        });

        return view;
    }

    /**
     * Each failed me-request retries with counter + 1 while counter <= 3, so counters 0, 1, 2 and
     * 3 give at most four attempts; after the fourth null user nothing opens. A success after the
     * fragment has left its activity also opens nothing.
     */
    private void executeRequest(final int pos, final int counter) {
        if (counter <= 3) {
            Request tRequest = Request.newMeRequest(Session.getActiveSession(),
                    new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            if (user == null) {
                                executeRequest(pos, counter + 1);
                            } else if (getActivity() != null) {
                                mId = user.getId();
                                ((FacebookChatActivity) getActivity()).showChat(mId, mFriends.get(pos).getFacebookId(), mFriends.get(pos).getName());
                            }
                        }
                    });

            Bundle tParams = new Bundle();
            tParams.putString("fields", "id, name");
            tRequest.setParameters(tParams);
            tRequest.executeAsync();
        }
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        // Every resume queries the friend list again.
        refreshList();

        ActionBar actionBar = ((SherlockFragmentActivity) getActivity()).getSupportActionBar();
        actionBar.setIcon(R.drawable.actionbar_vault_icon_72);
        actionBar.setTitle(R.string.activity_main_menu_facebook);

        super.onResume();
    }

    /**
     * Search text of one character or less shows everyone. For example, "a" shows the whole list,
     * while "an" keeps names containing "an", ignoring case.
     */
    void filterList() {

        mFriends.clear();
        String search = mEditTextFilter.getText().toString().toLowerCase();
        if (search.length() > 1) {
            for (FacebookFriendData data : mFriendsOrigin) {
                if (data.getName().toLowerCase().contains(search))
                    mFriends.add(data);
            }
        } else {
            mFriends.addAll(mFriendsOrigin);
        }
        // Sorting is needed here because mFriendsOrigin stays in query order.
        Collections.sort(mFriends, new FriendsComparator());

        // Before the first load there is no adapter; the query callback binds one later over this
        // same list.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    private void loadFacebookFriendsFql() {

        Session tSession = Session.getActiveSession();
        if (tSession == null || !tSession.isOpened())
            return;

        // Asks FQL for the name, uid and online presence of every friend of the current user.
        String fqlQuery = "SELECT name, uid, online_presence FROM user WHERE uid in (SELECT uid2 FROM friend WHERE uid1 = me())";
        Bundle params = new Bundle();
        params.putString("q", fqlQuery);
        Session session = Session.getActiveSession();
        Request request = new Request(session,
                "/fql",
                params,
                HttpMethod.GET,
                new Request.Callback() {
                    public void onCompleted(Response response) {
                        try {
                            // A failed request gives a null graph object, which throws
                            // NullPointerException here, before the clear. The previous list is
                            // kept and the error dialog below is shown.
                            JSONArray users = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
                            mFriendsOrigin.clear();
                            // The loop has no bound. It ends when getJSONObject throws
                            // JSONException past the last index, which the catch below absorbs, so
                            // every returned friend has already been added by then.
                            for (int i = 0; ; i++) {
                                JSONObject user = users.getJSONObject(i);
                                if (user == null)
                                    break;
                                // A friend counts as online only when online_presence is exactly
                                // "active"; the picture URL is built from the uid.
                                mFriendsOrigin.add(new FacebookFriendData(
                                        user.getString("name"),
                                        "https://graph.facebook.com/" + user.getString("uid") + "/picture",
                                        user.getString("uid"),
                                        user.getString("online_presence").equals("active")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (NullPointerException e) {
                            AlertDialog.Builder tBuilder = new AlertDialog.Builder(getActivity());
                            tBuilder.setTitle(R.string.facebook_contact_list_unknown_error_dialog_title);
                            tBuilder.setMessage(R.string.facebook_contact_list_unknown_error_dialog_message);
                            tBuilder.setPositiveButton(android.R.string.ok, null);

                            final AlertDialog tDialog = tBuilder.create();
                            tDialog.show();
                        }

                        // mFriendsOrigin keeps the query order; mFriends shows it filtered and sorted.
                        filterList();

                        // The fragment may have left its activity before the answer arrived.
                        if (getActivity() == null)
                            return;
                        // The adapter is changed on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The first load creates the adapter over mFriends; later loads
                                // only notify it, because filterList refilled the same list.
                                if (mAdapter == null) {
                                    mAdapter = new FacebookContactAdapter(getActivity(), R.layout.facebook_contact_list_item, mFriends);
                                    mFriendsListView.setAdapter(mAdapter);
                                } else {
                                    mAdapter.notifyDataSetChanged();
                                }
                                // The secure lookups start only after the list is shown, and then
                                // the refresh spin is told to stop.
                                searchSafeContacts();

                                completeRefresh();
                            }
                        });

                    }
                });
        Request.executeBatchAsync(request);

    }

    void searchSafeContacts() {
        // Sends one FacebookKeysClient request per friend over the full list. The same objects sit
        // in mFriends, so a flag set here appears in the filtered view too.
        for (final FacebookFriendData friend : mFriendsOrigin) {
            FacebookKeysClient.getUser(friend.getFacebookId(), new FacebookKeysClient.FacebookUserHandler() {
                @Override
                public void onSuccess(boolean isRegistered) {
                    // Only a positive answer refreshes the view; a negative answer or a failure
                    // just clears the flag.
                    if (isRegistered) {
                        friend.setSecure(true);
                        if (getActivity() != null)
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mAdapter != null)
                                        mAdapter.notifyDataSetChanged();
                                }
                            });
                    } else
                        friend.setSecure(false);
                }

                @Override
                public void onFailure(String message) {
                    friend.setSecure(false);
                }
            });
        }
    }

    /**
     * Puts a rotating image in place of the activity's refresh item and starts the query. The
     * rotation repeats until completeRefresh lets it run out.
     */
    public void refreshList() {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        final ImageView iv = (ImageView) inflater.inflate(R.layout.refresh_item, null);

        //Animation is defined in rotation_anim.xml in the anim folder
        Animation rotation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotation_anim);
        // An infinite repeat count set in code, so the spin lasts until the answer arrives.
        rotation.setRepeatCount(Animation.INFINITE);
        iv.startAnimation(rotation);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // This runs once completeRefresh has set the repeat count to 0 and the last turn
                // finishes; it removes the spinner so the plain item shows again.
                MenuItem refreshItem = ((FacebookChatActivity) getActivity()).getRefreshItem();
                refreshItem.getActionView().clearAnimation();
                refreshItem.setActionView(null);
            }
        });

        MenuItem refreshItem = ((FacebookChatActivity) getActivity()).getRefreshItem();
        // When the menu has no refresh item yet, no spinner is shown, but the query still runs.
        if (refreshItem != null)
            refreshItem.setActionView(iv);

        loadFacebookFriendsFql();
    }

    public void completeRefresh() {

        MenuItem refreshItem = ((FacebookChatActivity) getActivity()).getRefreshItem();
        if (refreshItem != null && refreshItem.getActionView() != null) {
            // A repeat count of 0 lets the current turn finish, after which onAnimationEnd in
            // refreshList removes the view.
            refreshItem.getActionView().getAnimation().setRepeatCount(0);
        }
    }

    /**
     * Puts online friends before offline ones, and orders friends with the same status by
     * String.compareTo, which is case-sensitive. For example, "Zoe" sorts before "adam".
     */
    public static class FriendsComparator implements Comparator<FacebookFriendData> {
        @Override
        public int compare(FacebookFriendData x, FacebookFriendData y) {

            if (x.isOnline() && !y.isOnline()) {
                return -1;
            } else if (!x.isOnline() && y.isOnline()) {
                return 1;
            } else {
                return x.getmName().compareTo(y.getName());
            }
        }
    }
}
