package com.lanteza.gocoder;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.lanteza.gocoder.device.CameraDevice;
import com.medial.mediallive.R;

import java.util.ArrayList;
import java.util.List;

/**
 * User input dialog presented to user to choose the stream type and the frame size
 */
public class OptionsDialog extends DialogFragment {

    private StreamSettings settings;
    private Integer cameraId;

    /**
     * Sets the camera whose frame sizes are offered
     *
     * @param cameraId The camera identifier.
     */
    public void setCameraId(Integer cameraId) {
        this.cameraId = cameraId;
    }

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

        final Context context = new ContextThemeWrapper(getActivity(), R.style.AppTheme);
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), android.app.AlertDialog.THEME_HOLO_LIGHT);
        final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = layoutInflater.inflate(R.layout.options_settings, null);
        populateFields(view);

        result = dialogBuilder
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (saveFields(view)) {
                            Toast.makeText(context, context.getResources().getString(R.string.settingsSaved), Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setView(view)
                .setTitle(R.string.optionsSettingsHeadline)
                .create();

        return result;
    }

    /**
     * Sets initial dialog field values; the frame sizes offered are the presets the camera can fill
     */
    public void populateFields(View parentView) {

        final RadioGroup streamType = (RadioGroup) parentView.findViewById(R.id.stream_type);
        final Spinner frameSize = (Spinner) parentView.findViewById(R.id.frame_size);

        streamType.check(!this.settings.isVideoEnabled() ? R.id.stream_audio
                : !this.settings.isAudioEnabled() ? R.id.stream_video : R.id.stream_video_audio);

        // An active camera is open and cannot be opened again to read its sizes, so it is asked
        // directly; with none active, the camera is read by its id.
        CameraDevice camera = ((MainActivity) getActivity()).getActiveCamera();
        List<FrameSize> frameSizes = new ArrayList<FrameSize>();
        FrameSize selected = null;
        try {
            FrameSizeSelector selector = new FrameSizeSelector((camera != null ? camera
                    : new CameraDevice(this.cameraId)).getSupportedFrameSizes());
            for (FrameSize preset : FrameSizes.all) {
                if (selector.canFill(preset)) {
                    frameSizes.add(preset);
                }
            }
            selected = selector.select(this.settings.getFrameSizeIndex());
        } catch (RuntimeException ex) {
            // Frame sizes are offered only from a camera that opened.
        }
        ArrayAdapter<FrameSize> adapter = new ArrayAdapter<FrameSize>(getActivity(), android.R.layout.simple_spinner_item, frameSizes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        frameSize.setAdapter(adapter);
        frameSize.setSelection(frameSizes.indexOf(selected));
    }

    /**
     * Saves user-specified dialog field values
     */
    public boolean saveFields(View parentView) {

        final RadioGroup streamType = (RadioGroup) parentView.findViewById(R.id.stream_type);
        final Spinner frameSize = (Spinner) parentView.findViewById(R.id.frame_size);

        final int checked = streamType.getCheckedRadioButtonId();
        this.settings.setVideoEnabled(checked != R.id.stream_audio);
        this.settings.setAudioEnabled(checked != R.id.stream_video);
        if (frameSize.getSelectedItem() != null) {
            this.settings.setFrameSizeIndex(((FrameSize) frameSize.getSelectedItem()).index);
        }

        return this.settings.savePreferences();
    }
}
