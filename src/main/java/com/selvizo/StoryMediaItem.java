/*
 * Holds one story media entry, a type and resource string plus a pup name and breed, and lets
 * Android pass it between components as a Parcelable.
 */
package com.selvizo;

import android.os.Parcel;
import android.os.Parcelable;

public class StoryMediaItem implements Parcelable {
    public String type;
    public String resource;

    public static final String TYPE_IMAGE="image";
    public static final String TYPE_VIDEO="video";
    public String pupName;
    public  String pupBreed;


    /**
     * The pup name and breed stay null here until assigned directly.
     */
    StoryMediaItem(String type, String resource) {
        this.type = type;
        this.resource = resource;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one order without the other swaps
     * field values.
     */
    protected StoryMediaItem(Parcel in) {
        type = in.readString();
        resource = in.readString();
        pupName = in.readString();
        pupBreed = in.readString();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(type);
        parcel.writeString(resource);
        parcel.writeString(pupName);
        parcel.writeString(pupBreed);

    }


    /**
     * Android uses this to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<StoryMediaItem> CREATOR = new Creator<StoryMediaItem>() {
        @Override
        public StoryMediaItem createFromParcel(Parcel in) {
            return new StoryMediaItem(in);
        }

        @Override
        public StoryMediaItem[] newArray(int size) {
            return new StoryMediaItem[size];
        }
    };
}
