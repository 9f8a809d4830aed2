/*
 * Drives the stories screen through intents the plugin really builds, finding views by their
 * resource names and letting the looper run so timers, image loading and playback can move on.
 * Each slide of the current story is one pager page with one progress bar, and moving past a
 * story's last slide rebuilds the bars for the next story. Finishing the screen yields a result
 * that answer passes back through the host to the plugin's callback.
 */
package com.selvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StoriesScreenTest extends CordovaHostTest {

    private static final String TWO_STORIES = "[{medias:[" + IMAGE + "," + IMAGE + "],pupName:'Rex',pupBreed:'Pug',isMyStory:true},{medias:[" + IMAGE + "]}]";

    private StoriesActivity screen;

    /**
     * Resolved by name at run time, so the views need no generated id constants in the test.
     */
    private int id(String name) {
        return screen.getResources().getIdentifier(name, "id", screen.getPackageName());
    }

    private <T extends View> T view(String name) {
        return screen.findViewById(id(name));
    }

    private ViewPager2 pager() {
        return view("spotStoriesPager");
    }

    private LinearLayout bars() {
        return view("spotStoriesProgressBarContainer");
    }

    private ProgressBar bar(int slide) {
        return (ProgressBar) bars().getChildAt(slide);
    }

    /**
     * ViewPager2 tags each page fragment "f" plus its item id, here the position, inside the child
     * fragment manager of the screen's first fragment.
     */
    private View slide(int position) {
        Fragment storiesFragment = screen.getSupportFragmentManager().getFragments().get(0);
        return storiesFragment.getChildFragmentManager().findFragmentByTag("f" + position).getView();
    }

    private TextView text(View slide, String name) {
        return slide.findViewById(id(name));
    }

    @Test
    public void theScreenShowsTheStoriesAndAnswersItsButtons() throws Exception {
        // A 60-second slide keeps the timers from moving on, so only the buttons change slides
        // here.
        ActivityController<StoriesActivity> controller = open(TWO_STORIES, 0, "Walk", 60000);
        screen = controller.get();
        waitFor(() -> slide(1) != null);
        // Recreating destroys and rebuilds the activity, so every check below runs on the rebuilt
        // screen.
        screen = controller.recreate().get();
        waitFor(() -> slide(1) != null);
        assertEquals(2, bars().getChildCount());
        assertEquals("Rex", text(slide(0), "spotStoriesPupName").getText().toString());
        assertEquals(View.VISIBLE, text(slide(0), "spotStoriesPupBreed").getVisibility());
        // The second slide hides the name even though its media carries the same pup name.
        assertEquals(View.GONE, text(slide(1), "spotStoriesPupName").getVisibility());
        Button action = view("spotStoriesButtonAction");
        assertEquals("Walk", action.getText().toString());

        view("spotStoriesButtonNext").performClick();
        assertEquals(1, pager().getCurrentItem());
        // Moving to the next slide fills the bar of the one left behind.
        assertEquals(100, bar(0).getProgress());
        view("spotStoriesButtonNext").performClick();
        // Next on the story's last slide moves to the second story, whose single media gives one
        // bar.
        assertEquals(1, bars().getChildCount());
        view("spotStoriesButtonClose").performClick();
        JSONObject answer = answer(screen);
        assertEquals(2, answer.getInt("seenCount"));
        assertFalse(answer.getBoolean("isActionButtonClicked"));

        // Starting at index 1 skips the first story, so only one story counts as seen.
        screen = open(TWO_STORIES, 1, "Walk", 60000).get();
        view("spotStoriesButtonAction").performClick();
        answer = answer(screen);
        assertEquals(1, answer.getInt("seenCount"));
        assertTrue(answer.getBoolean("isActionButtonClicked"));

        // With an empty title and a single slide, the action and next buttons are both gone.
        screen = open("[{medias:[" + IMAGE + "]}]", 0, "", 60000).get();
        assertEquals(View.GONE, view("spotStoriesButtonAction").getVisibility());
        assertEquals(View.GONE, view("spotStoriesButtonNext").getVisibility());
    }

    @Test
    public void imageSlidesRunThroughEveryStoryToTheClose() throws Exception {
        // One-second slides let the timers alone advance from the first slide through the second
        // story and finish the screen.
        screen = open(TWO_STORIES, 0, "", 1000).get();
        waitFor(() -> ((ImageView) view("spotStoryImageView")).getDrawable() != null);
        waitFor(() -> bar(0).getProgress() > 0);
        waitFor(() -> pager().getCurrentItem() == 1);
        assertEquals(100, bar(0).getProgress());
        waitFor(screen::isFinishing);
        JSONObject answer = answer(screen);
        assertEquals(2, answer.getInt("seenCount"));
        assertFalse(answer.getBoolean("isActionButtonClicked"));
    }

    @Test
    public void aVideoSlidePlaysToItsEndAndMovesOnAfterTheAppReturns() throws Exception {
        ActivityController<StoriesActivity> controller = open("[{medias:[" + VIDEO + "," + IMAGE + "]}]", 0, "", 60000);
        screen = controller.get();
        waitFor(() -> bar(0).getProgress() > 0);
        // Leaving the app and coming back must not stall the video: the pager still reaches the
        // image once playback ends.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> pager().getCurrentItem() == 1);
    }

    private void touch(int action, float x) {
        // Touches go to the pager's inner child, where the screen's tap handling is expected to
        // see them; y is fixed at 200.
        View inner = pager().getChildAt(0);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 200, 0);
        inner.dispatchTouchEvent(event);
        event.recycle();
    }

    private void tap(float x) {
        touch(MotionEvent.ACTION_DOWN, x);
        touch(MotionEvent.ACTION_UP, x);
    }

    /** Presses the middle and holds: the first slide's bar stands still. Returns where it stands. */
    private int pressAndHold(float width) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, width / 2);
        // A short pass lets the press take effect before the bar's position is read.
        pass(50);
        int paused = bar(0).getProgress();
        pass(600);
        assertEquals(paused, bar(0).getProgress());
        return paused;
    }

    @Test
    public void tapsPauseGoBackGoOnAndResume() throws Exception {
        screen = open(TWO_STORIES, 0, "", 4000).get();
        float width = screen.getResources().getDisplayMetrics().widthPixels;
        // A 4-second slide moving to 20 out of 100 leaves room to see the bar go both back and
        // forward.
        waitFor(() -> bar(0).getProgress() >= 20);

        int paused = pressAndHold(width);
        touch(MotionEvent.ACTION_UP, width / 2);
        waitFor(() -> bar(0).getProgress() > paused);

        // A tap in the left sixth on the first slide restarts it, so the bar drops below where it
        // paused.
        tap(width / 6);
        waitFor(() -> bar(0).getProgress() < paused);

        tap(width * 5 / 6);
        assertEquals(1, pager().getCurrentItem());
        tap(width / 6);
        assertEquals(0, pager().getCurrentItem());

        int pausedAgain = pressAndHold(width);
        // After a hold, a plain tap in the middle resumes the slide rather than pausing it again.
        tap(width / 2);
        waitFor(() -> bar(0).getProgress() > pausedAgain);

        tap(width * 5 / 6);
        waitFor(() -> bar(1).getProgress() > 0);
        tap(width * 5 / 6);
        assertEquals(1, bars().getChildCount());
        waitFor(() -> bar(0).getProgress() > 0);
        // The right tap on the second story's only slide finishes the screen, with both stories
        // seen.
        tap(width * 5 / 6);
        assertEquals(2, answer(screen).getInt("seenCount"));
    }
}
