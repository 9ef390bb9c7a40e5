package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/** Stand-in for the support library's AlertDialog: the framework android.app.AlertDialog and a builder for it. */
public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    /** Sets each part on the dialog it will return from create(). */
    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            dialog = new AlertDialog(context);
        }

        public Builder setTitle(int titleId) {
            dialog.setTitle(titleId);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        public Builder setView(View view) {
            dialog.setView(view);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /**
         * Hands back the one dialog made in the constructor, so each call returns the same
         * instance, unlike the support library's builder, which makes a new dialog on each
         * create().
         */
        public AlertDialog create() {
            return dialog;
        }
    }
}
