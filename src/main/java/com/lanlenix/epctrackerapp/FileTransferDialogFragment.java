/*
 * Builds the picker for choosing where a file to send comes from. It inflates a layout of source
 * buttons and shows only the subset that fits the arguments. Every tap goes to the host
 * FileTransferHTTPActivity through obtenerArchivo, with the tapped view's id. Work order
 * attachments take precedence over multimedia ones, and an optional flag fires the camera action
 * at once. When sending begins, the host calls startUpload, which swaps the buttons for the
 * progress bar.
 */
package com.lanlenix.epctrackerapp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

public class FileTransferDialogFragment extends Fragment {

    private static final String TAG = "FileTransDialogFragment";

    Button btn_file, btn_camera, btn_gallery, btn_video, btn_audio;
    LinearLayout ll_multimedia, ll_list;
    ProgressBar m_progress_uploading_bar;

    static FileTransferDialogFragment newInstance() {
        return new FileTransferDialogFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.v(TAG, "onCreateView");

        View mView = inflater.inflate(R.layout.file_transfer_selection_fragment, container, false);

        // One listener serves all five buttons, and the host activity tells them apart by view id.
        // The host must be a FileTransferHTTPActivity, or the cast throws.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FileTransferHTTPActivity) getActivity()).obtenerArchivo(v.getId());
            }
        };

        // Arguments must be set before the view is built. The keys are string resources, and any
        // absent flag reads as false, so with none set the picker takes the final branch.
        boolean attach_multimedia = getArguments().getBoolean(getString(R.string.attach_multimedia_file));
        boolean attach_work_order = getArguments().getBoolean(getString(R.string.attach_work_order_file));
        boolean launchDirectlyCamera = getArguments().getBoolean(getString(R.string.force_open_camera), false);

        btn_file = mView.findViewById(R.id.imageButtonArchivo);
        btn_file.setOnClickListener(listener);

        btn_camera = mView.findViewById(R.id.imageButtonCompleto);
        btn_camera.setOnClickListener(listener);

        btn_gallery = mView.findViewById(R.id.imageButtonGaleria);
        btn_gallery.setOnClickListener(listener);

        btn_video = mView.findViewById(R.id.imageButtonVideo);
        btn_video.setOnClickListener(listener);

        btn_audio = mView.findViewById(R.id.imageButtonAudio);
        btn_audio.setOnClickListener(listener);

        ll_multimedia = mView.findViewById(R.id.ll_doc_multimedia);
        ll_list = mView.findViewById(R.id.ll_doc_list);

        m_progress_uploading_bar = mView.findViewById(R.id.progress_upload);

        // Work order mode wins when both flags are true and shows only the file, camera and
        // gallery buttons.
        if (attach_work_order) {
            btn_file.setVisibility(View.VISIBLE);
            btn_camera.setVisibility(View.VISIBLE);
            btn_gallery.setVisibility(View.VISIBLE);

            btn_video.setVisibility(View.GONE);
            btn_audio.setVisibility(View.GONE);
        } else if (attach_multimedia) {

            // Layouts that group the buttons into ll_multimedia and ll_list switch whole groups,
            // and this branch expects ll_list to exist whenever ll_multimedia does. Layouts
            // without the groups toggle the buttons one by one instead.
            if (ll_multimedia != null) {
                ll_list.setVisibility(View.GONE);
                ll_multimedia.setVisibility(View.VISIBLE);
            } else {
                btn_file.setVisibility(View.GONE);
                btn_camera.setVisibility(View.VISIBLE);
                btn_gallery.setVisibility(View.VISIBLE);
                btn_video.setVisibility(View.VISIBLE);

                btn_audio.setVisibility(View.GONE);
            }
        } else {
            if (ll_multimedia != null) {
                ll_list.setVisibility(View.VISIBLE);
                ll_multimedia.setVisibility(View.GONE);
            } else {
                btn_file.setVisibility(View.VISIBLE);
                btn_camera.setVisibility(View.GONE);
                btn_gallery.setVisibility(View.GONE);
                btn_video.setVisibility(View.GONE);

                btn_audio.setVisibility(View.VISIBLE);
            }
        }


        // Sends the camera button's id exactly as a tap would. This runs after every view is set
        // up but before the view is returned.
        if (launchDirectlyCamera) {
            ((FileTransferHTTPActivity) getActivity()).obtenerArchivo(btn_camera.getId());
        }

        return mView;
    }

    /**
     * Shows the progress bar and hides the source choices. In the ungrouped layout, the file and
     * audio buttons keep whatever visibility they had. The views are assigned in onCreateView, so
     * this is only valid after that has run.
     */
    public void startUpload() {
        m_progress_uploading_bar.setVisibility(View.VISIBLE);

        if (ll_list != null) {
            ll_list.setVisibility(View.GONE);
        }

        if (ll_multimedia != null) {
            ll_multimedia.setVisibility(View.GONE);
        } else {
            btn_camera.setVisibility(View.GONE);
            btn_gallery.setVisibility(View.GONE);
            btn_video.setVisibility(View.GONE);
        }

    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(TAG, "onAttach");
        // Titles the host window at attach time, before this fragment's view is created.
        activity.getWindow().setTitle(activity.getString(R.string.file_transfer_selection_title));
    }
}
