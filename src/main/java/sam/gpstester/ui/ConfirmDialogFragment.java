package sam.gpstester.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;

/**
 * A confirmation dialog fragment, capable of providing
 * a callback to its target when user clicks
 * Optionally, a bundle of args can also be passed to the dialog,
 * and passed back to its target in result
 */
public class ConfirmDialogFragment extends AppCompatDialogFragment {

    /**
     *
     * @param msg body text of the dialog
     * @return an instance of ConfirmDialogFragment
     */
    public static ConfirmDialogFragment newInstance(String msg) {
        Bundle args = new Bundle();
        args.putString("dialog_msg", msg);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *
     * @param msg body text of the dialog
     * @param args a bundle of arguments to be passed to the dialog
     * @return an instance of ConfirmDialogFragment
     */
    public static ConfirmDialogFragment newInstanceWithArgs(String msg, Bundle args) {
        // The caller's bundle itself gets the message key and becomes the fragment arguments, so
        // the caller should not keep changing it afterwards.
        args.putString("dialog_msg", msg);

        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     *
     * @param savedInstanceState current fragment state
     * @return the dialog to be shown
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // the arguments passed to this dialog
        final Bundle args = getArguments();

        // Both buttons share this listener; the clicked button alone decides the result code.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The target gets the same bundle back, including dialog_msg and any keys the
                // caller added, such as delete_aiding_mode.
                Intent intent = new Intent();
                // put the original arguments back to the result intent
                intent.replaceExtras(args);

                // result code 1: confirmed, 2: declined
                getTargetFragment().onActivityResult(getTargetRequestCode(),
                        which == DialogInterface.BUTTON_POSITIVE ?
                                1 : 2,
                        intent);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setMessage(args.getString("dialog_msg"));
        builder.setPositiveButton(android.R.string.yes, listener);
        builder.setNegativeButton(android.R.string.no, listener);

        return builder.create();
    }

    /**
     * Cancelling this dialog sends result code 0 to its target
     * in onActivityResult, without dispatching click events.
     *
     * @param dialog the Dialog to cancel
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // The intent is null here, so a target must not read extras for result code 0.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
        super.onCancel(dialog);
    }
}
