/*
 * Lets the user edit the stream user name and password and persist them through a StreamSettings
 * instance created in onCreate. onCreateDialog inflates the login layout, fills both fields from
 * those settings and builds a three-button alert. Back saves the fields and then opens
 * ServerSettingsDialog. Done saves and shows a toast only when saving reports success. Cancel and
 * onCancel open ServerSettingsDialog without saving.
 */
package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.medial.mediallive.R;

/**
 * User input dialog presented to user to enter live streaming properties
 */
public class LoginSettingsDialog extends DialogFragment {

    private StreamSettings settings;

    /**
     * Called to do initial creation of a fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The constructor loads stored preferences, and onCreate runs before onCreateDialog, so
        // populateFields sees loaded values.
        settings = new StreamSettings(getActivity());
    }

    /**
     * Called to instantiate the view
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog result = null;

        // The themed context is used to inflate the layout and show the toast, while the builder
        // itself uses the activity with the holo light theme.
        final Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // No parent is passed because setView later attaches the view to the dialog.
        final View view = layoutInflater.inflate(R.layout.login_settings, null);
        populateFields(view);

        result = dialogBuilder
                .setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The save result is ignored here, so the server settings dialog opens
                        // under the "server_settings" tag even if saving failed.
                        saveFields(view);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        ServerSettingsDialog newFragment = new ServerSettingsDialog();
                        newFragment.show(fm, "server_settings");
                    }
                })
                .setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // savePreferences returns false only if it caught an exception, so the
                        // toast is skipped just in that case.
                        if (saveFields(view)) {
                            Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    // The edited fields are not saved here, so the staged values are never
                    // committed by this button.
                    public void onClick(DialogInterface dialog, int id) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        ServerSettingsDialog newFragment = new ServerSettingsDialog();
                        newFragment.show(fm, "server_settings");
                    }
                })
                .setView(view)
                .setTitle(R.string.loginSettingsHeadline)
                .create();

        return result;
    }

    /**
     * Sets initial dialog field values
     */
    public void populateFields(View parentView) {

        final EditText userName = parentView.findViewById(R.id.user_name);
        final EditText password = parentView.findViewById(R.id.password);

        userName.setText(settings.getUserName());
        password.setText(settings.getPassword());
    }

    /**
     * Saves user-specified dialog field values
     */
    public boolean saveFields(View parentView) {

        final EditText userName = parentView.findViewById(R.id.user_name);
        final EditText password = parentView.findViewById(R.id.password);

        // These setters only stage the values in the settings' shared editor, and nothing reaches
        // storage until savePreferences commits.
        settings.setUserName(userName.getText().toString());
        settings.setPassword(password.getText().toString());

        return settings.savePreferences();
    }

    /**
     * Called if the dialog is canceled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs when the dialog is dismissed by back press or an outside tap, and returns to server
        // settings without saving.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ServerSettingsDialog newFragment = new ServerSettingsDialog();
        newFragment.show(fm, "server_settings");
    }
}
