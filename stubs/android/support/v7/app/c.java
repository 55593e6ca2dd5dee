/*
 * Stand-in for the Android support library's obfuscated alert dialog "c" (not served by any
 * reachable registry), with its obfuscated builder "c.a".
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An alert dialog with a message or a view, OK and Cancel buttons.
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /**
     * Builds a c.
     */
    public static class a {

        private final Context context;
        private CharSequence message;
        private View view;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            this.context = context;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Adds the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            this.positiveListener = listener;
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            this.negativeListener = listener;
            return this;
        }

        /** Sets the listener told when the dialog is cancelled. */
        public a a(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        /** Lets the back key cancel the dialog, as a dialog does by default. */
        public a a() {
            return this;
        }

        /** Creates the dialog, with a button for each listener given. */
        public c b() {
            c dialog = new c(context);
            dialog.setMessage(message);
            dialog.setView(view);
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok),
                        positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel),
                        negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
