// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.WebDialog). It does no real sign-in
// and sends no request: the dialog shows the request's message; its Send button reports the request as
// sent (a request id and its "to"), and cancelling it reports a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

/**
 * Shows just the message and a Send button, unlike the SDK's WebDialog, which loads Facebook's
 * requests dialog in a web view; the session is ignored, and Send takes its request id from the
 * clock.
 */
public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	WebDialog(Context context, final Bundle parameters, final OnCompleteListener listener) {
		super(context);
		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(context);
		text.setText(parameters == null ? null : parameters.getString("message"));
		content.addView(text);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (listener != null) {
					Bundle values = new Bundle();
					values.putString("request", String.valueOf(System.currentTimeMillis()));
					values.putString("to", parameters == null ? null : parameters.getString("to"));
					listener.onComplete(values, null);
				}
			}
		});
		content.addView(send);
		setContentView(content);
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onComplete(null, new FacebookOperationCanceledException("Request cancelled"));
				}
			}
		});
	}

	public static class RequestsDialogBuilder {
		private final Context context;
		private final Bundle parameters;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.context = context;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, parameters, listener);
		}
	}
}
