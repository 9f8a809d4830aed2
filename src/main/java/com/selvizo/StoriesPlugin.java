/*
 * Exposes a showStory action to the JavaScript side of a Cordova app. execute parses the stories,
 * start index, action button title and image slide duration from its arguments, keeps the callback
 * and launches StoriesActivity for a result. When that activity returns, onActivityResult answers
 * the kept callback with the number of stories seen and whether the action button was pressed, or
 * with an error if the activity did not return RESULT_OK. The image duration is held in a static
 * field that CollectionFragment reads for every image slide.
 */
package com.selvizo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoriesPlugin extends CordovaPlugin {

    public static final String TAG = "SpotStoriesPlugin";
    private static final String ACTION_SHOW_STORY = "showStory";
    public final int ACTION_CODE_SHOW_STORY = 1;
    /**
     * Replaced on each execute call, so the result goes to the most recent caller.
     */
    private CallbackContext callback = null;
    /**
     * Milliseconds an image slide lasts; each showStory call overwrites it with its fourth
     * argument.
     */
    public static int IMAGE_SLIDE_DURATION_IN_MS = 10000;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.d(TAG, "Initializing StoriesPlugin");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) throws JSONException {

        boolean valid = true;
        this.callback = callback;

        if (action.equals(ACTION_SHOW_STORY)){
            // Arguments are positional: stories, start index, button title, duration. A missing
            // one makes its getter throw JSONException.
            ArrayList<StoryItem> storyItems = this.extractStories(args.getJSONArray(0));
            int startIndex = args.getInt(1);
            String actionButtonTitle = args.getString(2);
            IMAGE_SLIDE_DURATION_IN_MS = args.getInt(3);
            openSpotStoriesActivity(storyItems, startIndex, actionButtonTitle);
        }
        else {
            // Returning false tells Cordova the action is not handled.
            valid = false;
        }

        return valid;
    }

    private void openSpotStoriesActivity(ArrayList<StoryItem> stories, int startIndex, String actionButtonTitle){
        Context context = this.cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, StoriesActivity.class);
        intent.putParcelableArrayListExtra("stories", stories);
        intent.putExtra("startIndex", startIndex);
        // An empty title is left out, which StoriesFragment treats as no action button.
        if(actionButtonTitle != null && actionButtonTitle.length() > 0){
            intent.putExtra("actionButtonTitle", actionButtonTitle);
        }
        // Routes the launched activity's result back to this plugin's onActivityResult.
        cordova.setActivityResultCallback(this);
        this.cordova.getActivity().startActivityForResult(intent, ACTION_CODE_SHOW_STORY);
    }

    // Handle the result of the stories activity.
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent intent)
     {
         if (requestCode == ACTION_CODE_SHOW_STORY)
         {
             PluginResult result;
             if (resultCode == Activity.RESULT_OK)
             {
                int seenCount = intent.getIntExtra("seenCount", 0);
                boolean isActionButtonClicked = intent.getBooleanExtra("isActionButtonClicked", false);
                 JSONObject obj = new JSONObject();
                 try {
                     obj.put("seenCount", seenCount);
                     obj.put("isActionButtonClicked", isActionButtonClicked);
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
                 result = new PluginResult(PluginResult.Status.OK, obj);
             }
             else
             {
                 // Any other result code, such as the canceled code from leaving with the back
                 // button, becomes an error.
                 result = new PluginResult(PluginResult.Status.ERROR);
             }
             this.callback.sendPluginResult(result);
         }
     }

    /**
     * Turns the JSON stories into StoryItem objects. Each story needs a medias array whose entries
     * have type and src strings; pupName and pupBreed from the story are copied onto each of its
     * media items, and isMyStory defaults to false.
     */
    private ArrayList<StoryItem> extractStories(JSONArray stories) throws JSONException {
        ArrayList<StoryItem> storyItems = new ArrayList<>();
        JSONObject storyItem, mediaItem;
        for (int i = 0; i < stories.length(); i++) {
            ArrayList<StoryMediaItem> items = new ArrayList<>();
            storyItem = stories.getJSONObject(i);
            JSONArray medias = storyItem.getJSONArray("medias");
            for (int j = 0; j < medias.length(); j++) {
                mediaItem = medias.getJSONObject(j);
                String type = mediaItem.getString("type");
                String src = mediaItem.getString("src");
                StoryMediaItem item = new StoryMediaItem(type, src);
                if (storyItem.has("pupName"))
                    item.pupName = storyItem.getString("pupName");
                if (storyItem.has("pupBreed"))
                    item.pupBreed = storyItem.getString("pupBreed");
                items.add(item);
            }
            boolean isMyStory = false;
            if (storyItem.has("isMyStory"))
                isMyStory = storyItem.getBoolean("isMyStory");
            storyItems.add(new StoryItem(items, isMyStory));
        }

        return storyItems;
    }

}
