/*
 * Shows the terms and conditions page in a WebView inside an AlertDialog that cannot be cancelled,
 * and reports agreement to a listener. The accept checkbox stays disabled until the page has
 * finished loading. Ticking it enables the agree button only once mLoaded is set. Agree dismisses
 * the dialog and calls the listener, and disagree cancels it. The listener is passed in through
 * newInstance and kept in a field.
 */
package rent.localcars.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import rent.localcars.R;
import rent.localcars.utils.Helper;

public class TermsConditionsDialog extends DialogFragment {
    DialogPositiveClickListener mListener;
    CheckBox mAcceptCheckBox;
    /**
     * Set only in onPageFinished; together with the checkbox state it decides whether agree is
     * enabled.
     */
    boolean mLoaded = false;

    public DialogPositiveClickListener getListener() {
        return mListener;
    }

    public void setListener(DialogPositiveClickListener listener) {
        mListener = listener;
    }

    /**
     * Creates the dialog and stores the listener that setAgree will call.
     */
    public static TermsConditionsDialog newInstance(DialogPositiveClickListener listener, boolean readAndAccept) {
        TermsConditionsDialog f = new TermsConditionsDialog();
        f.setListener(listener);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_terms_conditions, null);
        mAcceptCheckBox = view.findViewById(R.id.read_and_accept);
        // Disabled so the user cannot accept before the terms text has appeared.
        mAcceptCheckBox.setEnabled(false);

        WebView webView = view.findViewById(R.id.terms_conditions_web_view);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs when a page load finishes; it unlocks the checkbox and records that the
                // page has loaded.
                mAcceptCheckBox.setEnabled(true);
                mLoaded = true;
            }
        });

        // The address is the server_url resource followed by a fixed path to the agreement page.
        webView.loadUrl(getString(R.string.server_url) + "/terms conditions/agreement.htm");

        // setCancelable(false) stops back presses and outside touches from closing the dialog, so
        // only the two buttons can end it. The DialogFragment applies its own flag to the dialog,
        // so it is set there too.
        setCancelable(false);
        builder.setView(view)
                .setTitle(R.string.title_terms_and_conditions)
                .setCancelable(false)
                .setNegativeButton(R.string.disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TermsConditionsDialog.this.getDialog().cancel();
                    }
                })
                .setPositiveButton(R.string.agree, null);

        final Dialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // AlertDialog buttons exist only after the dialog is shown, so the agree button is
                // disabled and wired up here.
                Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                b.setEnabled(false);

                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAgree();
                    }
                });
            }
        });

        // Example: ticked before load gives true & false = disabled; ticked after load enables
        // agree; unticking always disables it again.
        mAcceptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(b & mLoaded);
            }
        });

        return dialog;
    }

    void setAgree() {
        // Dismisses before notifying, so the listener runs after the dialog is already closing. A
        // dialog recreated by the system (after a rotation) has no listener set: the fragment that
        // showed it, and is recreated with it, takes its place.
        dismiss();
        Helper.getValueOrDefault(mListener, (DialogPositiveClickListener) getParentFragment()).onDialogPositiveClick();
    }

    public  interface DialogPositiveClickListener {
        void onDialogPositiveClick();
    }
}
