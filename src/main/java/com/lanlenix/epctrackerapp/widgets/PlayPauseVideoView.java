/*
 * Overrides start and pause so that each one calls super first and then the optional
 * PlayPauseListener. Any caller of these methods, an attached MediaController included, is
 * therefore reported after the player has acted.
 */
package com.lanlenix.epctrackerapp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback is started or paused (by code or by its
 * MediaController).
 */
public class PlayPauseVideoView extends VideoView {

    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    /**
     * Null until set; start and pause then skip the callback.
     */
    private PlayPauseListener mListener;

    public PlayPauseVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        super.start();
        if (mListener != null) {
            mListener.onPlay();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
