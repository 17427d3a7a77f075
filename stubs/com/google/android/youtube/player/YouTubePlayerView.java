// Stand-in for the YouTube Android Player API view: an empty FrameLayout whose player only remembers the cued video.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Player player = new Player();

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Always succeeds: onInitializationSuccess(this, player, false) is posted to the main thread. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        // developerKey is ignored here. The real view can report failure through
        // onInitializationFailure, which this stub never calls.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
            }
        });
    }

    /** The id last given to this view's player's cueVideo, or null if none was cued. */
    public String getCuedVideoId() {
        return player.cuedVideoId;
    }

    private static class Player implements YouTubePlayer {

        private PlayerStateChangeListener stateListener;
        private String cuedVideoId;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            // Nothing ever plays, so there are no playback events to report.
        }

        /** Keeps the id, then posts onLoading and onLoaded(id) to the state listener. */
        @Override
        public void cueVideo(final String videoId) {
            cuedVideoId = videoId;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (stateListener != null) {
                        stateListener.onLoading();
                        stateListener.onLoaded(videoId);
                    }
                }
            });
        }
    }
}
