/*
 * Shows the server form, filled from StreamSettings, and writes the edited host, port, application
 * and stream name back to it. Save stores the fields and shows a toast when storing succeeds.
 * Login stores them first and then opens the login settings dialog. A port that is not a whole
 * number stops the save before anything is stored.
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
 * User input dialog presented to user to enter the live streaming server's properties
 */
public class ServerSettingsDialog extends DialogFragment {

    /**
     * Set in onCreate, which Android runs before onCreateDialog reads it.
     */
    private StreamSettings settings;

    /**
     * Called to do initial creation of a fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached, because it is built from the activity.
        this.settings = new StreamSettings(getActivity());
    }

    /**
     * Called to instantiate the view
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog result = null;

        // The themed context inflates the form and shows the toast, while the builder uses the
        // activity with the holo light theme.
        final Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(R.layout.server_settings, null);
        // Must come after inflation, since it looks the fields up in this view.
        populateFields(view);

        result = dialogBuilder
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.login, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The login dialog opens whether or not saving succeeded, so with a bad
                        // port it opens over the old stored values.
                        saveFields(view);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        LoginSettingsDialog newFragment = new LoginSettingsDialog();
                        newFragment.show(fm, "login_settings");
                    }
                })
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The toast depends on what savePreferences returns; the dialog closes
                        // either way, because AlertDialog buttons dismiss it by default.
                        if (saveFields(view)) {
                            Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setView(view)
                .setTitle(R.string.serverSettingsHeadline)
                .create();

        return result;
    }

    /**
     * Sets initial dialog field values
     */
    public void populateFields(View parentView) {

        final EditText host = (EditText) parentView.findViewById(R.id.host);
        final EditText port = (EditText) parentView.findViewById(R.id.port);
        final EditText application = (EditText) parentView.findViewById(R.id.application);
        final EditText streamName = (EditText) parentView.findViewById(R.id.stream_name);

        host.setText(this.settings.getHost());
        // getPort returns an object that is turned into text with toString, so it must not be
        // null.
        port.setText(this.settings.getPort().toString());
        application.setText(this.settings.getApplication());
        streamName.setText(this.settings.getStreamName());
    }

    /**
     * Saves user-specified dialog field values; a port that is not a number saves nothing
     */
    public boolean saveFields(View parentView) {

        final EditText host = (EditText) parentView.findViewById(R.id.host);
        final EditText port = (EditText) parentView.findViewById(R.id.port);
        final EditText application = (EditText) parentView.findViewById(R.id.application);
        final EditText streamName = (EditText) parentView.findViewById(R.id.stream_name);

        final int portNumber;
        try {
            // "8080" gives 8080, while "", " 80" or "80a" throw; there is no range check, so 99999
            // is accepted.
            portNumber = Integer.parseInt(port.getText().toString());
        } catch (NumberFormatException ex) {
            Toast.makeText(getActivity(), R.string.portNotNumber, Toast.LENGTH_LONG).show();
            // Returning before any setter runs leaves all four settings unchanged.
            return false;
        }

        this.settings.setHost(host.getText().toString());
        this.settings.setPort(portNumber);
        this.settings.setApplication(application.getText().toString());
        this.settings.setStreamName(streamName.getText().toString());

        // Its result decides whether Save shows the toast.
        return this.settings.savePreferences();
    }
}
