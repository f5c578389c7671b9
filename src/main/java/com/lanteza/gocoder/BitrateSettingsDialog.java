package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.medial.mediallive.R;

/**
 * User input dialog presented to user to pick one of the current frame size's video bit rates
 */
public class BitrateSettingsDialog extends DialogFragment {

    private StreamSettings settings;

    /**
     * Called to do initial creation of a fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = new StreamSettings(getActivity());
    }

    /**
     * Called to instantiate the view
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog result = null;

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT);

        final FrameSize frameSize = this.settings.getFrameSize();
        final String[] bitRates = new String[frameSize.bitRates.length];
        for (int i = 0; i < bitRates.length; i++) {
            bitRates[i] = Integer.toString(frameSize.bitRates[i]) + " kbps";
        }

        result = dialogBuilder
                .setSingleChoiceItems(bitRates, this.settings.getVideoBitRateIndex(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        saveBitRate(which);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setTitle(R.string.bitrateSettingsHeadline)
                .create();

        return result;
    }

    /**
     * Saves the chosen bit rate index and shows the new bit rate
     */
    public void saveBitRate(int bitRateIndex) {

        this.settings.setVideoBitRateIndex(bitRateIndex);
        this.settings.savePreferences();
        ((MainActivity) getActivity()).updateBitrateText();
    }
}
