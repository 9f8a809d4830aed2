/*
 * Runs the stories screen. It reads the stories and the start index from the hosting activity's
 * intent and shows one story at a time as pages of a ViewPager2, one page per media item, above a
 * row of progress bars. initContent builds the bars, the adapter and a page-change callback; each
 * time a page is selected, the callback stops the previous slide, wires the tap zones and a
 * progress listener to the new one, and starts it. A finished slide moves to the next page, the
 * last page moves to the next story by rebuilding the content, and the last story closes the
 * activity with a result. currentIndex, mediaItems and progressBars are shared state that these
 * steps read and replace.
 */
package com.selvizo;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public class StoriesFragment extends Fragment {

    /**
     * A touch counts as a tap only if it is released within 100 ms and less than 10 pixels from
     * where it went down; a longer or farther touch just resumes the slide.
     */
    private static final int TAP_MAX_DELAY_MS = 100;
    private static final float TAP_MAX_DISTANCE = 10;
    CollectionAdapter adapter;
    ViewPager2 viewPager2;
    /**
     * Media of the story at currentIndex; replaced when moving to the next story.
     */
    ArrayList<StoryMediaItem> mediaItems;
    private ArrayList<StoryItem> stories;
    /**
     * Index of the first story shown, kept so the number of stories seen can be computed.
     */
    private int startIndex;
    private int currentIndex;
    private ArrayList<ProgressBar> progressBars;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Reads the extras put in by StoriesPlugin; stories must be non-empty and startIndex must
        // fall within it.
        stories = getActivity().getIntent().getParcelableArrayListExtra("stories");
        startIndex = getActivity().getIntent().getIntExtra("startIndex", 0);
        currentIndex = startIndex;
        mediaItems = stories.get(currentIndex).medias;
        return inflater.inflate(getResourceId("layout", "spot_story_pager"), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        viewPager2 = view.findViewById(getResourceId("id", "spotStoriesPager"));
        // Keeps up to three pages on each side of the current one alive instead of rebuilding
        // them.
        viewPager2.setOffscreenPageLimit(3);
        Button buttonClose = view.findViewById(getResourceId("id", "spotStoriesButtonClose"));
        // Close returns a result with the action flag set to false.
        buttonClose.setOnClickListener(v -> { if (getActivity() != null) closeActivity(false); });
        Button buttonNext = view.findViewById(getResourceId("id", "spotStoriesButtonNext"));
        buttonNext.setOnClickListener(v -> finishSlide());
        // The next button skips to the next slide; it is hidden only when there is a single story,
        // however many slides that story has.
        if (stories.size() == 1) {
            buttonNext.setVisibility(View.GONE);
        }

        String actionButtonTitle = getActivity().getIntent().getStringExtra("actionButtonTitle");
        Button buttonAction = view.findViewById(getResourceId("id", "spotStoriesButtonAction"));
        // The plugin passes a title only when it is non-empty, so the action button shows only
        // when the caller asked for one.
        if(actionButtonTitle != null){
            buttonAction.setText(actionButtonTitle);
            buttonAction.setOnClickListener(v -> { if (getActivity() != null) closeActivity(true); });
        }
        else{
            buttonAction.setVisibility(View.GONE);
        }

        // Must run after viewPager2 is assigned, since it sets the adapter and the callback on it.
        initContent();
    }

    @Override
    public void onStart(){
        super.onStart();
        // After a stop the current slide is selected again, which restarts it with its listeners.
        if (getChildFragmentManager().findFragmentByTag("f" + viewPager2.getCurrentItem()) != null) {
            // Calling the callback by hand reuses its wiring and restart logic. Fragments are
            // found by the tag "f" plus position, which FragmentStateAdapter gives them with
            // default item ids; this class uses that tag throughout.
            pageChangeCallback.onPageSelected(viewPager2.getCurrentItem());
        }
    }

    @Override
    public void onStop(){
        // Stopping every slide and dropping its listeners keeps the timers from advancing stories
        // while the screen is not visible.
        clearContent();
        super.onStop();
    }

    private void finishSlide(){
        // With 3 slides, positions 0 and 1 move forward and position 2 ends the story.
        if(viewPager2.getCurrentItem() < mediaItems.size() - 1) {
            viewPager2.setCurrentItem(viewPager2.getCurrentItem() + 1);
        }
        else{
            // Finish one story
            finishStory();
        }
    }

    private void finishStory(){
        // After the last story the activity closes; otherwise the pager is rebuilt for the next
        // story.
        if(currentIndex == stories.size() - 1){
            if(getActivity() != null) closeActivity(false);
        }
        else {
            currentIndex++;
            mediaItems = stories.get(currentIndex).medias;
            // Stops the slides the fragment manager still holds and removes their listeners before
            // the new adapter replaces them.
            clearContent();
            initContent();
            viewPager2.setCurrentItem(0);
        }
    }

    private void closeActivity(boolean isActionButtonClicked) {
        Intent result = new Intent();
        // Counts the stories reached, including the current one: starting at 2 and closing on 4
        // gives 4 - 2 + 1 = 3.
        result.putExtra("seenCount", currentIndex-startIndex+1);
        result.putExtra("isActionButtonClicked", isActionButtonClicked);
        // RESULT_OK is set for every close made here, whether by a button or after the last story;
        // the action flag tells these apart.
        getActivity().setResult(Activity.RESULT_OK, result);
        getActivity().finish();
    }

    private void initContent() {
        createProgressBars(getView());

        // A new adapter per story, built over the current mediaItems.
        adapter = new CollectionAdapter(this, mediaItems);
        viewPager2.setAdapter(adapter);

        // Only one page-change callback may stay registered; otherwise two would start and stop
        // the same slides.
        if (pageChangeCallback != null) viewPager2.unregisterOnPageChangeCallback(pageChangeCallback);
        pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            // Starts at -1, so the first selection has no previous slide to stop.
            private int previousPosition = -1;
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // Bars before the selected page are filled and the rest emptied; the selected bar
                // then fills from progress updates.
                updateProgressBarStatuses(position);

                if (previousPosition != -1) {
                    // stop previous fragment
                    CollectionFragment previousFragment = (CollectionFragment) getChildFragmentManager().findFragmentByTag("f" + previousPosition);
                    if (previousFragment != null) {
                        previousFragment.stop();
                        previousFragment.removeOnMediaProgress();
                        // The touch listener sits on the pager's first child and is replaced for
                        // each slide, so it is cleared here before the new one is set.
                        viewPager2.getChildAt(0).setOnTouchListener(null);
                    }
                }

                // set new logic for current fragment
                CollectionFragment fragment = (CollectionFragment) getChildFragmentManager().findFragmentByTag("f" + position);
                if (fragment != null) {
                    // The atomic holders give the lambda below mutable state, since captured
                    // locals must be effectively final.
                    AtomicLong downStartMs = new AtomicLong(System.currentTimeMillis());
                    AtomicReference<Float> downX = new AtomicReference<>(0f);
                    AtomicReference<Float> downY = new AtomicReference<>(0f);

                    viewPager2.getChildAt(0).setOnTouchListener((v, event) -> {
                        if(event.getAction() == MotionEvent.ACTION_DOWN) {
                            downStartMs.set(System.currentTimeMillis());
                            downX.set(event.getX());
                            downY.set(event.getY());
                            // A touch going down always pauses the slide; the release decides
                            // whether to navigate or resume.
                            fragment.pause();
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP) {
                            // determine if just tap (not drag)
                            long downDurationMs = System.currentTimeMillis()-downStartMs.get();
                            double downDistance = Math.hypot(event.getX()-downX.get(), event.getY()-downY.get());
                            if (downDurationMs < TAP_MAX_DELAY_MS && downDistance < TAP_MAX_DISTANCE) {
                                // tapped - check left, right or middle part of screen
                                DisplayMetrics metrics = new DisplayMetrics();
                                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                                // Thirds of the display width: at 1080 pixels, x below 360 goes
                                // back, x above 720 goes forward, and anything between resumes.
                                if (event.getX() < metrics.widthPixels / 3f) {
                                    // left part - go to previous slide
                                    if (position > 0) {
                                        viewPager2.setCurrentItem(position - 1);
                                    } else {
                                        // On the first slide, a left tap restarts it rather than
                                        // going to a previous story.
                                        fragment.start();
                                    }
                                } else if (event.getX() > metrics.widthPixels * 2f / 3f) {
                                    // right part - go to next slide
                                    if (position < mediaItems.size() - 1)
                                        viewPager2.setCurrentItem(position + 1);
                                    else {
                                        // A right tap on the last slide ends the story early, as a
                                        // finished slide would.
                                        finishStory();
                                    }
                                } else {
                                    fragment.resume();
                                }
                            } else {
                                fragment.resume();
                            }
                        }
                        v.performClick();
                        // Returning false leaves the event to the pager, so swipes between pages
                        // still work.
                        return false;
                    });

                    fragment.setOnMediaProgress(new CollectionFragment.OnMediaProgress() {
                        @Override
                        public void onProgress(double currentPercent) {
                            // Fractions map to the bar's 0 to 100 range: 0.25 becomes 25.
                            progressBars.get(position).setProgress((int) (currentPercent*100));
                        }
                        @Override
                        public void onFinished() {
                            finishSlide();
                        }
                    });

                    // Starts the slide only after the listener is set, so its first updates reach
                    // the bar.
                    fragment.start();
                } else {
                    Log.d(StoriesPlugin.TAG, "Fragment is null: f"+position);
                }

                previousPosition = position;
            }
        };
        viewPager2.registerOnPageChangeCallback(pageChangeCallback);
    }

    /**
     * Stops and detaches every slide in the current media list that the fragment manager still
     * holds; slides not yet created are skipped.
     */
    private void clearContent() {
        for (int i = 0; i < mediaItems.size(); i++) {
            CollectionFragment fragment = (CollectionFragment) getChildFragmentManager().findFragmentByTag("f" + i);
            if (fragment != null) {
                fragment.stop();
                fragment.removeOnMediaProgress();
                viewPager2.getChildAt(0).setOnTouchListener(null);
            }
        }
    }

    private void createProgressBars(View view) {
        progressBars = new ArrayList<>();
        // Weight 1 on each bar shares the container's width equally among them.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        LinearLayout container = view.findViewById(getResourceId("id", "spotStoriesProgressBarContainer"));
        // Removes the previous story's bars so a rebuild does not add to them.
        container.removeAllViews();
        for (int i = 0; i < mediaItems.size(); i++) {
            View progress = this.getLayoutInflater().inflate(getResourceId("layout", "spot_story_progress_item"), null);
            ProgressBar progressBar = progress.findViewById(getResourceId("id", "spotStoryProgressBar"));
            progressBar.setProgress(0);
            progressBars.add(progressBar);
            progress.setLayoutParams(layoutParams);
            container.addView(progress);
        }
    }

    /**
     * For position 2 with 4 bars, the values become 100, 100, 0, 0.
     */
    private void updateProgressBarStatuses(int position) {
        for (int i = 0; i < progressBars.size(); i++) {
            ProgressBar progBar = progressBars.get(i);
            progBar.setProgress(i < position ? 100 : 0);
        }
    }

    private int getResourceId(String type, String name){
        Application app = getActivity().getApplication();
        String pkgName = app.getPackageName();
        return app.getResources().getIdentifier(name, type, pkgName);
    }

}
