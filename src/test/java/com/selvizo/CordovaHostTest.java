package com.selvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the plugin as an app does: the app's Cordova activity gives it by its feature name, its
 * JavaScript calls execute, and Android hands the stories screen's result back to that activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CordovaHostTest {

    /**
     * Unquoted keys and single quotes are accepted by org.json's lenient parser. The paths are
     * absolute, so the screen can load the files wherever the tests run from.
     */
    static final String IMAGE = "{type:'image',src:'file://" + new File("src/test/resources/tiny.png").getAbsolutePath() + "'}";
    static final String VIDEO = "{type:'video',src:'file://" + new File("src/test/resources/tiny.mp4").getAbsolutePath() + "'}";

    HostActivity host;
    PluginResult result;
    private Intent started;

    @Before
    public void startHost() {
        // setup() takes the activity through create, start and resume, so loadUrl has run and the
        // plugins exist before any test calls execute.
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
    }

    boolean execute(String action, JSONArray args) throws JSONException {
        StoriesPlugin plugin = (StoriesPlugin) host.webView().getPluginManager().getPlugin("StoriesPlugin");
        // The callback keeps only the last result instead of sending it to the web view, so each
        // call overwrites the one before.
        return plugin.execute(action, args, new CallbackContext("StoriesPlugin1", host.webView()) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    /**
     * Calls showStory and returns the intent it started for a result, parcelled as Android carries
     * it to the new activity.
     */
    Intent showStory(String stories, int startIndex, String title, int slideMs) throws JSONException {
        assertTrue(execute("showStory", new JSONArray().put(new JSONArray(stories)).put(startIndex).put(title).put(slideMs)));
        // Kept so handBack can answer the same request; reading it also takes it off the queue, so
        // a second showStory finds its own intent.
        started = shadowOf(host).getNextStartedActivityForResult().intent;
        // A round trip through a Parcel fails here, not on a device, if any extra cannot be
        // written or read back.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // StoryItem is an app class, so the extras must be unparcelled with its class loader.
        delivered.setExtrasClassLoader(StoryItem.class.getClassLoader());
        return delivered;
    }

    ActivityController<StoriesActivity> open(String stories, int startIndex, String title, int slideMs) throws JSONException {
        return Robolectric.buildActivity(StoriesActivity.class, showStory(stories, startIndex, title, slideMs)).setup();
    }

    /** Hands a result for the last showStory to the host activity, as Android does. */
    void handBack(int resultCode, Intent data) {
        // Robolectric matches the intent to its request code and calls the host's
        // onActivityResult, which Cordova passes to the plugin that started it.
        shadowOf(host).receiveResult(started, resultCode, data);
    }

    /** Hands the finished screen's result back and returns what reached the callback. */
    JSONObject answer(Activity screen) throws JSONException {
        // The result code and data are read from the screen only once it has finished.
        assertTrue(screen.isFinishing());
        handBack(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Lets the slide timers, Glide and ExoPlayer run until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pass(20);
        }
    }

    static void pass(int ms) throws InterruptedException {
        // Sleeping gives Glide and ExoPlayer real time on their own threads. Idling the paused
        // main looper by the same amount then fires the slide timers posted to it. Both are
        // needed.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
