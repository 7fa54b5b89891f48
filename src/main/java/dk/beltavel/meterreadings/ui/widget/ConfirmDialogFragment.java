/*
 * Wraps an AlertDialog in a fragment whose texts and handlers are set through chained setters
 * before it is shown. The negative handler is an OnCancelListener that serves two paths: a tap on
 * the negative button and a cancel of the dialog, such as back or a tap outside it, both call its
 * onCancel.
 */
package dk.beltavel.meterreadings.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Simple dialog with a title, a message, a positive button and an optional negative button.
 * The setters return the dialog itself so calls can be chained before show().
 */
public class ConfirmDialogFragment extends DialogFragment {

    private String title;
    private String message;
    private String positiveText;
    private DialogInterface.OnClickListener positiveHandler;
    private String negativeText;
    private DialogInterface.OnCancelListener negativeHandler;

    public ConfirmDialogFragment() {
        // Empty constructor required for DialogFragment
    }

    public ConfirmDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfirmDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public ConfirmDialogFragment setPositiveButtonHandler(String text, DialogInterface.OnClickListener handler) {
        this.positiveText = text;
        this.positiveHandler = handler;
        return this;
    }

    public ConfirmDialogFragment setNegativeButtonHandler(String text, DialogInterface.OnCancelListener handler) {
        this.negativeText = text;
        this.negativeHandler = handler;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveHandler);
        // The negative button is added only when a handler is set; a text without a handler shows
        // no button.
        if (negativeHandler != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The button click is routed to onCancel so that one handler covers both the
                    // button and a cancel.
                    negativeHandler.onCancel(dialog);
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Without a handler, a cancel only closes the dialog.
        if (negativeHandler != null) {
            negativeHandler.onCancel(dialog);
        }
    }
}
