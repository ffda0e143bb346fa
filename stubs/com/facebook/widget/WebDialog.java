/*
 * Stand-in for Facebook's Android SDK 3 WebDialog: instead of Facebook's web page, the dialog
 * (feed or apprequests) lists its parameters with Send and Cancel. Send reports the values the
 * page would give (a post id for a feed; a request id and the recipients of "to" as to[i] for a
 * request), Cancel or back reports a FacebookException.
 */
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
import com.facebook.Session;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private final String action;
    private final Bundle parameters;
    private final OnCompleteListener listener;

    WebDialog(Context context, String action, Bundle parameters, OnCompleteListener listener) {
        super(context);
        this.action = action;
        this.parameters = parameters;
        this.listener = listener;
        setTitle("Facebook " + action);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String key : parameters.keySet()) {
            TextView line = new TextView(context);
            line.setText(key + ": " + parameters.get(key));
            layout.addView(line);
        }
        LinearLayout buttons = new LinearLayout(context);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                complete(sentValues(), null);
            }
        });
        buttons.addView(send);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        buttons.addView(cancel);
        layout.addView(buttons);
        setContentView(layout);

        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                // Cancel and back report a plain FacebookException with this message, while
                // Facebook's WebDialog reports a cancel as its subclass
                // FacebookOperationCanceledException.
                complete(null, new FacebookException("User canceled the " + WebDialog.this.action + " dialog"));
            }
        });
    }

    private Bundle sentValues() {
        Bundle values = new Bundle();
        // The id is just the clock's milliseconds as text, not an id Facebook made, so Graph knows
        // no post or request by it.
        String id = String.valueOf(System.currentTimeMillis());
        if (action.equals("apprequests")) {
            values.putString("request", id);
            String to = parameters.getString("to");
            if (to != null) {
                String[] recipients = to.split(",");
                for (int i = 0; i < recipients.length; i++) {
                    values.putString("to[" + i + "]", recipients[i]);
                }
            }
        } else {
            values.putString("post_id", id);
        }
        return values;
    }

    private void complete(Bundle values, FacebookException error) {
        if (listener != null) {
            listener.onComplete(values, error);
        }
    }

    public static class Builder {
        private final Context context;
        private final String action;
        private final Bundle parameters;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, while Facebook's builder takes the app id and access token
         * for the dialog from it.
         */
        Builder(Context context, Session session, String action, Bundle parameters) {
            this.context = context;
            this.action = action;
            this.parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, action, parameters, listener);
        }
    }

    public static class FeedDialogBuilder extends Builder {
        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "feed", parameters);
        }
    }

    public static class RequestsDialogBuilder extends Builder {
        public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
            super(context, session, "apprequests", parameters);
        }
    }
}
