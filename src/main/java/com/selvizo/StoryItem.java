/*
 * Holds one story, its media items and an isMyStory flag, and is Parcelable so StoriesPlugin can
 * pass a list of stories to StoriesActivity in an intent.
 */
package com.selvizo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class StoryItem implements Parcelable {

    public ArrayList<StoryMediaItem> medias;
    public boolean isMyStory;

    StoryItem(ArrayList<StoryMediaItem> medias, boolean isMyStory){
        this.medias = medias;
        this.isMyStory = isMyStory;
    }

    protected StoryItem(Parcel in) {
        this.medias = new ArrayList<>();
        // Reads the fields in the order writeToParcel writes them, list first and then the flag as
        // 1 or 0; StoryMediaItem's class loader lets the items be rebuilt.
        in.readList(this.medias, StoryMediaItem.class.getClassLoader());
        isMyStory = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.medias);
        dest.writeInt(this.isMyStory ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StoryItem> CREATOR = new Creator<StoryItem>() {
        @Override
        public StoryItem createFromParcel(Parcel in) {
            return new StoryItem(in);
        }

        @Override
        public StoryItem[] newArray(int size) {
            return new StoryItem[size];
        }
    };
}
