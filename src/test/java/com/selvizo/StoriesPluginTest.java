/*
 * Checks the plugin's side of the exchange: showStory turns its JSON arguments into an intent for
 * StoriesActivity, an unknown action is refused, and the result handed back to the host becomes
 * the callback's answer. Each call goes through the host's plugin manager, so the plugin is found
 * by its feature name.
 */
package com.selvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;

import java.util.ArrayList;

public class StoriesPluginTest extends CordovaHostTest {

    @Test
    public void showStoryStartsTheStoriesScreenWithTheStories() throws Exception {
        // pupName and pupBreed are given once per story yet read back from its second media, so
        // they reach every media; the second story gives none, so its name is null and isMyStory
        // is false.
        Intent intent = showStory("[{medias:[" + IMAGE + "," + VIDEO + "],pupName:'Rex',pupBreed:'Pug',isMyStory:true},{medias:[" + IMAGE + "]}]", 1, "Walk", 3000);

        assertEquals(StoriesActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<StoryItem> stories = intent.getParcelableArrayListExtra("stories");
        assertEquals(2, stories.size());
        StoryMediaItem video = stories.get(0).medias.get(1);
        assertEquals("video", video.type);
        assertTrue(video.resource.endsWith("tiny.mp4"));
        assertEquals("Rex", video.pupName);
        assertEquals("Pug", video.pupBreed);
        assertTrue(stories.get(0).isMyStory);
        assertFalse(stories.get(1).isMyStory);
        assertNull(stories.get(1).medias.get(0).pupName);
        assertEquals(1, intent.getIntExtra("startIndex", 0));
        assertEquals("Walk", intent.getStringExtra("actionButtonTitle"));
        // The slide duration is read from a static field of the plugin rather than from the
        // intent.
        assertEquals(3000, StoriesPlugin.IMAGE_SLIDE_DURATION_IN_MS);

        // An empty title leaves the action button title out of the intent altogether.
        assertFalse(showStory("[{medias:[" + IMAGE + "]}]", 0, "", 3000).hasExtra("actionButtonTitle"));
    }

    @Test
    public void anUnknownActionAnswersFalse() throws Exception {
        assertFalse(execute("hideStory", new JSONArray()));
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }

    @Test
    public void theScreensResultReachesTheCallback() throws Exception {
        showStory("[{medias:[" + IMAGE + "]}]", 0, "Walk", 3000);
        handBack(Activity.RESULT_OK, new Intent().putExtra("seenCount", 2).putExtra("isActionButtonClicked", true));
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        assertEquals("{\"seenCount\":2,\"isActionButtonClicked\":true}", result.getMessage());

        showStory("[{medias:[" + IMAGE + "]}]", 0, "Walk", 3000);
        // A cancelled result with no data reaches the callback as an error.
        handBack(Activity.RESULT_CANCELED, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
    }
}
