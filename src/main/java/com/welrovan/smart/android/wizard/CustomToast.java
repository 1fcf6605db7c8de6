/*
 * Shows a long toast through a fluent builder: set the message from a resource or as text,
 * optionally center it, then call show, which also returns the toast.
 */
package com.welrovan.smart.android.wizard;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CustomToast {
    public static class Builder {
        private final Context mContext;
        /**
         * Empty by default, so show() without a message gives a blank toast.
         */
        private CharSequence mMessage = "";
        private boolean mCenter = false;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setMessage(int messageRes) {
            mMessage = mContext.getString(messageRes);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder center() {
            mCenter = true;
            return this;
        }

        public Toast show() {
            Toast toast = Toast.makeText(mContext, mMessage, Toast.LENGTH_LONG);
            // Gravity.CENTER with zero offsets places the toast mid-screen; otherwise the default
            // position stays.
            if (mCenter) toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return toast;
        }
    }
}
