/*
 * Every dialog goes through showDialog, and the two preset methods differ only in their string
 * resources and input type. The returned dialog is already shown, so callers can keep it to
 * dismiss it.
 */
package com.ralrolio.digiinverter1.utillity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ralrolio.digiinverter1.R;

/**
 * Builds the app's input dialogs: a title, a message, one input field and a confirm button that
 * hands the entered text to the callback.
 */
public class DialogFactory {
    /**
     * Maps each choice to a platform input class; NUMBER brings up a numeric keyboard for the
     * field.
     */
    public enum InputType {
        TEXT(android.text.InputType.TYPE_CLASS_TEXT),
        NUMBER(android.text.InputType.TYPE_CLASS_NUMBER);

        private final int mType;

        InputType(int type) {
            mType = type;
        }
    }

    public interface OnConfirmCallback {
        void onConfirm(String data);
    }

    public static AlertDialog showDialog(Context context, int title, int message, int button,
                                         InputType inputType, final OnConfirmCallback callback) {
        final EditText input = new EditText(context);
        input.setInputType(inputType.mType);
        // Builder.show() creates and displays the dialog in one step.
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(input)
                .setPositiveButton(button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so the callback receives whatever the
                        // field holds then, possibly an empty string.
                        callback.onConfirm(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static AlertDialog showNameEditDialog(Context context, OnConfirmCallback callback) {
        return showDialog(context, R.string.name_edit_title, R.string.name_edit_message, R.string.save,
                InputType.TEXT, callback);
    }

    public static AlertDialog showCodeEditDialog(Context context, OnConfirmCallback callback) {
        return showDialog(context, R.string.code_edit_title, R.string.code_edit_message, R.string.save,
                InputType.NUMBER, callback);
    }
}
