/*
 * Shows one stored document as a pager page. The MIME type of the path's file extension decides
 * whether the page plays a video, shows a downscaled image or shows a generic file icon. While a
 * video plays, the page asks its ViewPagerBlockListener to lock swiping, and it unlocks on pause
 * or completion. The pager's menu-visibility calls act as the visible-page signal, so only the
 * page being shown displays its media controller.
 */
package com.lanlenix.epctrackerapp;

import android.app.Fragment;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.MediaController;

import androidx.core.content.ContextCompat;

import com.lanlenix.epctrackerapp.interfaces.ViewPagerBlockListener;
import com.lanlenix.epctrackerapp.utils.ImageUtils;
import com.lanlenix.epctrackerapp.widgets.PlayPauseVideoView;
import com.lanlenix.epctrackerapp.widgets.ZoomableImageView;

import java.io.File;
import java.io.FileNotFoundException;

public class GalleryFragment extends Fragment {

    private static final String TAG = "GalleryFragment";

    /**
     * Receives lock requests from the video listeners and is also handed to the zoomable image
     * view. It must be set before onCreateView, because the video listeners call it directly.
     */
    private ViewPagerBlockListener mListener;

    private String mDocPath;
    private boolean mIsVisible;
    private MediaController mMediaControl;
    private static final int MAX_SIZE = 1080;

    /**
     * Copies both path columns from the cursor's current row, so the caller must position the
     * cursor first. Only doc_path is read back in onCreate.
     */
    public static GalleryFragment newInstance(Cursor cursor, ViewPagerBlockListener listener) {
        GalleryFragment gf = new GalleryFragment();
        Bundle args = new Bundle();
        args.putString("doc_name", cursor.getString(cursor.getColumnIndexOrThrow("RUTAPREVIEWDOCUMENTO")));
        args.putString("doc_path", cursor.getString(cursor.getColumnIndexOrThrow("RUTADOCUMENTO")));
        gf.setArguments(args);
        gf.setViewPagerListener(listener);
        return gf;
    }

    public void setViewPagerListener(ViewPagerBlockListener listener) {
        mListener = listener;
    }

    /**
     * Records whether this page is the one shown. It hides the controller on pages scrolled away
     * and shows it on the current page once the controller exists.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        mIsVisible = visible;
        if (!visible && mMediaControl != null) mMediaControl.hide();
        else if (mMediaControl != null) mMediaControl.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDocPath = getArguments().getString("doc_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.gallery_item_layout, container, false);
        ZoomableImageView imageView = v.findViewById(R.id.img_item);
        imageView.setViewPagerListener(mListener);
        PlayPauseVideoView videoView = v.findViewById(R.id.video_item);
        mMediaControl = new MediaController(getActivity(), false);

        // The extension is everything after the last dot, lowercased: /sdcard/IMG_1.JPG gives jpg.
        // With no dot, lastIndexOf returns -1 and the whole lowercased path is used. A path ending
        // in a dot gives an empty string and leaves the layout as inflated.
        String extension = mDocPath.toLowerCase().substring(mDocPath.lastIndexOf('.') + 1);
        if (!extension.isEmpty()) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();

            String type = mime.getMimeTypeFromExtension(extension);
            // Extensions unknown to MimeTypeMap get the generic file icon in the image view.
            if (type == null) {
                imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_file));
            } else if (!extension.equalsIgnoreCase("3gpp") && type.contains("video")) { //It is a video
                videoView.setVideoPath(mDocPath);
                imageView.setVisibility(View.GONE);
                videoView.setVisibility(View.VISIBLE);
                videoView.setMediaController(mMediaControl);
                videoView.requestFocus();
                // The controller appears after preparation only if the page is visible by then, so
                // neighbouring pages loaded in advance stay hidden.
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        if (mIsVisible)
                            mMediaControl.show();
                    }
                });
                // Locking the pager while playing stops a swipe from leaving a running video.
                // Pausing or reaching the end unlocks it again.
                videoView.setPlayPauseListener(new PlayPauseVideoView.PlayPauseListener() {
                    @Override
                    public void onPlay() {
                        mListener.setViewPagerBlocked(true);
                    }

                    @Override
                    public void onPause() {
                        mListener.setViewPagerBlocked(false);
                    }
                });
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mListener.setViewPagerBlocked(false);
                    }
                });
                Log.v(TAG, "VIDEO");
            } else if (type.contains("image")) { //isImage
                try {
                    // Decodes through ImageUtils.getSmallerBitmap with MAX_SIZE (1080) passed as
                    // the size argument, rather than setting the file directly.
                    imageView.setImageBitmap(ImageUtils.getSmallerBitmap(MAX_SIZE, getActivity(), Uri.fromFile(new File(mDocPath))));
                    videoView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file falls back to the same icon used for unknown types, still
                    // shown in the image view.
                    imageView.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_file));
                    videoView.setVisibility(View.GONE);
                    imageView.setVisibility(View.VISIBLE);
                }
            } else {
                // Types that are neither video nor image change nothing, so both views keep the
                // visibility set in the layout.
                Log.v(TAG, "Algo raro");
            }
        }

        return v;
    }
}
