package com.lanteza.gocoder;

import android.support.v4.app.DialogFragment;

/**
 * SKELETON: to be written.
 */
public class OptionsDialog extends DialogFragment {

    public void setCameraId(Integer cameraId) {
    }
}
