// Stand-in for the Facebook Android SDK 3. It does no real sign-in: this plain login fragment
// has a "Log in" button that opens the active session with the token that the system property
// "facebook.accessToken" gives. The activity hears the result through its UiLifecycleHelper.
package com.facebook.widget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.facebook.Session;

public class LoginFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Button button = new Button(getActivity());
		button.setText("Log in");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Session.openActiveSession(getActivity(), true, null);
			}
		});
		return button;
	}
}
