/*
 * Shows one slide of a story, either an image or a video, and reports how far through it the
 * viewer is. The pager builds it with a media item and an index, which travel through the
 * arguments bundle and are read back in onCreate; the view is then inflated and filled according
 * to the item's type. Playback does not begin on its own: the parent calls start, stop, pause and
 * resume, and hands in an OnMediaProgress listener that receives progress fractions and a finished
 * signal. Images advance on a repeating timer that adds a fixed share of the slide duration, while
 * videos poll the player's position on a similar timer and finish when the player reaches its end.
 */
package com.selvizo;

import android.app.Application;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.Timer;
import java.util.TimerTask;

public class CollectionFragment extends Fragment {

    private StoryMediaItem item;
    private int position;

    /**
     * Period in milliseconds of both timers; with the default image duration of 10000 ms, each
     * tick adds 250/10000 = 0.025 to the image progress.
     */
    private final int timerTick = 250;
    /**
     * Non-null while an image slide is counting; playImage replaces any earlier timer with a new
     * one.
     */
    private Timer imageTimer;
    private Timer videoTimer;
    /**
     * Created in onViewCreated for video items only, so it stays null for images; released in
     * onDestroyView.
     */
    private SimpleExoPlayer player;
    /**
     * Set by the parent while this slide is current and cleared when the slide is left; the
     * callbacks below check it for null.
     */
    private OnMediaProgress onMediaProgress;

    /**
     * Used when the fragment is made again from saved state; item and position come back from its
     * arguments.
     */
    public CollectionFragment() {
        super();
    }

    /**
     * Item and position go into the arguments rather than fields, so they survive the system
     * recreating the fragment.
     */
    public CollectionFragment (StoryMediaItem item, int position) {
        super();
        Bundle arguments = new Bundle();
        arguments.putParcelable("item", item);
        arguments.putInt("position", position);
        setArguments(arguments);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by the two-argument constructor or restored with the
        // fragment.
        item = getArguments().getParcelable("item");
        position = getArguments().getInt("position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(StoriesPlugin.TAG, item.type + " " + item.resource);
        // The layout is chosen by item type and looked up by name at runtime through
        // getResourceId.
        int mediaLayout = 0;
        if(item.type.equals("image")) {
            mediaLayout = getResourceId("layout", "spot_story_item_image");
        }
        if(item.type.equals("video")){
            mediaLayout = getResourceId("layout", "spot_story_item_video");
        }
        return inflater.inflate(mediaLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // IMAGE
        if(item.type.equals("image")){
            ImageView imageView = view.findViewById(getResourceId("id", "spotStoryImageView"));
            Glide.with(this).load(item.resource).into(imageView);
            // The name and breed labels appear only on the first slide of a story, and only when
            // the story supplied them.
            if (item.pupName != null && position == 0) {
                TextView pupName = view.findViewById(getResourceId("id", "spotStoriesPupName"));
                pupName.setText(item.pupName);
                pupName.setVisibility(View.VISIBLE);
            }
            if (item.pupBreed != null && position == 0) {
                TextView pupBreed = view.findViewById(getResourceId("id", "spotStoriesPupBreed"));
                pupBreed.setText(item.pupBreed);
                pupBreed.setVisibility(View.VISIBLE);
            }
        }

        // VIDEO
        if(item.type.equals("video")) {
            TextureView textureView = view.findViewById(getResourceId("id", "spotStoryVideoTexture"));

            // One player per view; it is prepared here but does not play until start is called, so
            // a page built before it is selected stays silent.
            player = new SimpleExoPlayer.Builder(getContext()).build();
            player.setVideoTextureView(textureView);

            MediaItem mediaItem = MediaItem.fromUri(item.resource);
            player.setMediaItem(mediaItem);
            player.prepare();

            // Reaching the end of the media is what signals a finished video slide; the polling
            // timer only reports progress.
            player.addListener(new Player.EventListener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if(state == Player.STATE_ENDED){
                        Log.d(StoriesPlugin.TAG, "Video completed");
                        if(onMediaProgress != null) onMediaProgress.onFinished();
                    }
                }
            });
            // Whenever the decoded video size becomes known or changes, the texture is rescaled to
            // keep the video's aspect ratio.
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    updateTextureViewSize(width, height);
                }
            });
        }
    }

    /**
     * Scales the texture horizontally so the video keeps its aspect ratio while filling the view's
     * height. For a 1920x1080 video in a 1080x1920 view, scaleX = (1920/1080) * (1920/1080) ≈
     * 3.16, so the frame is widened about its centre and its sides fall outside the view.
     */
    private void updateTextureViewSize(float width, float height) {
        View view = getView();
        TextureView textureView = view.findViewById(getResourceId("id", "spotStoryVideoTexture"));

        float viewWidth = textureView.getWidth();
        float viewHeight = textureView.getHeight();

        // By default the texture view stretches frames to its own size; this factor cancels that
        // stretch and applies the video's own width-to-height ratio.
        float scaleX = (width/height) * (viewHeight/viewWidth);
        float scaleY = 1.0f;

        // Calculate pivot points, in our case crop from center
        int pivotPointX = (int) (viewWidth / 2);
        int pivotPointY = (int) (viewHeight / 2);

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

        textureView.setTransform(matrix);
    }

    @Override
    public void onStop(){
        // The player is only paused on stop so the slide can play again after a restart; it is
        // released with the view it was built for.
        if(player != null) {
            stopVideo();
        }
        super.onStop();
    }

    @Override
    public void onDestroyView(){
        if(player != null) player.release();
        super.onDestroyView();
    }

    /**
     * Called by the parent when this slide becomes current; removeOnMediaProgress undoes it when
     * the slide is left, so a slide that has been left reports nothing.
     */
    void setOnMediaProgress(OnMediaProgress onMediaProgress) {
        this.onMediaProgress = onMediaProgress;
    }

    void removeOnMediaProgress() {
        this.onMediaProgress = null;
    }

    /**
     * Restarts the slide from the beginning. An image resets its accumulated percent before
     * counting again, and a video seeks to zero; video progress comes straight from the player, so
     * it has nothing to reset.
     */
    void start() {
        // IMAGE
        if(item.type.equals("image")){
            if(onMediaProgress != null) onMediaProgress.reset();
            playImage();
        }

        // VIDEO
        if(item.type.equals("video")){
            // Needs the player built in onViewCreated, so start must follow view creation.
            player.seekTo(0);
            playVideo();
        }
    }

    /**
     * Stops counting; for a video the player is paused, not released, and its timer is cancelled.
     */
    void stop() {
        // IMAGE
        if(item.type.equals("image")) stopImage();

        // VIDEO
        if(item.type.equals("video")) stopVideo();
    }

    /**
     * Pausing keeps the image's accumulated percent, so resume continues from the same point; for
     * a video only the player pauses, and its timer keeps reporting the held position.
     */
    void pause() {
        // IMAGE
        if(item.type.equals("image")) stopImage();

        // VIDEO
        if(item.type.equals("video")) player.pause();
    }

    void resume() {
        // IMAGE
        if(item.type.equals("image")) playImage();

        // VIDEO
        if(item.type.equals("video")) player.play();
    }

    /**
     * Any running timer is cancelled first, so repeated calls never leave two timers adding
     * progress.
     */
    private void playImage(){
        if(imageTimer != null){
            imageTimer.cancel();
            imageTimer = null;
        }
        imageTimer = new Timer();
        // The first tick comes after 250 ms and then one every 250 ms. The task runs on the
        // timer's own thread, so the work that reaches the listener and its views is posted to the
        // UI thread; a detached fragment skips the tick.
        imageTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    try{
                        if(onMediaProgress == null) return;
                        // Once the listener reports finished, the timer stops itself; increase
                        // already called onFinished on the tick that reached 1.0.
                        if(onMediaProgress.isFinished()){
                            imageTimer.cancel();
                        }
                        else{
                            // Adds one tick's share of the slide duration, e.g. 250/5000 = 0.05
                            // for a 5-second slide.
                            onMediaProgress.increase((double) timerTick/ StoriesPlugin.IMAGE_SLIDE_DURATION_IN_MS);
                        }
                    }catch(Exception e){
                        Log.d(StoriesPlugin.TAG, "Update image timer error:");
                        Log.d(StoriesPlugin.TAG, e.getMessage());
                    }
                });
            }
        }, timerTick, timerTick);
    }

    private void stopImage(){
        if(imageTimer != null) {
            imageTimer.cancel();
            imageTimer = null;
        }
    }

    /**
     * Starts the player and a polling timer that passes position divided by duration to the
     * listener on every tick.
     */
    private void playVideo(){
        player.play();

        if(videoTimer != null){
            videoTimer.cancel();
            videoTimer = null;
        }
        videoTimer = new Timer();
        videoTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(getActivity() == null) return;
                getActivity().runOnUiThread(() -> {
                    try{
                        if(onMediaProgress == null || player == null) return;
                        if(onMediaProgress.isFinished()){
                            videoTimer.cancel();
                        }
                        else{
                            // Fraction of the video played: 3000 ms into a 12000 ms video gives
                            // 0.25.
                            double progress = (double)player.getCurrentPosition()/player.getDuration();
                            onMediaProgress.onProgress(progress);
                        }
                    }catch(Exception e){
                        Log.d(StoriesPlugin.TAG, "Update video timer error:");
                        Log.d(StoriesPlugin.TAG, e.getMessage());
                    }
                });
            }
        }, timerTick, timerTick);
    }

    /**
     * Requires a player, so callers use it only for video items.
     */
    private void stopVideo(){
        player.pause();
        if(videoTimer != null) {
            videoTimer.cancel();
            videoTimer = null;
        }
    }

    /**
     * Resolves a resource by type and name in the application's package at runtime; getIdentifier
     * returns 0 when no such resource exists. The fragment must be attached to an activity.
     */
    private int getResourceId(String type, String name){
        Application app = getActivity().getApplication();
        String pkgName = app.getPackageName();
        return app.getResources().getIdentifier(name, type, pkgName);
    }

    /**
     * Progress state for one slide: holds a fraction from 0.0 to 1.0 and forwards changes to
     * onProgress or onFinished, which subclasses override.
     */
    abstract public static class OnMediaProgress {
        private double currentPercent = 0.0;

        public void onProgress(double currentPercent) {}

        public void onFinished() {}

        /**
         * Exact equality works because increase clamps the sum with Math.min, so any overshoot
         * becomes exactly 1.0.
         */
        public boolean isFinished() {
            return currentPercent == 1.0;
        }

        public void reset() {
            currentPercent = 0.0;
        }

        /**
         * Adds the value and caps the total at 1.0; the step that reaches the cap calls onFinished
         * instead of onProgress. Only image slides use this, since video progress goes straight to
         * onProgress.
         */
        public void increase(double value) {
            currentPercent += value;
            currentPercent = Math.min(currentPercent, 1.0);
            if (currentPercent == 1.0) {
                onFinished();
            } else {
                onProgress(currentPercent);
            }
        }
    }
}
