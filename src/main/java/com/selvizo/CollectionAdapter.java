/*
 * Gives the pager one CollectionFragment per media item in the list it was given, handing each
 * fragment its item and index. The page count is the list's size.
 */
package com.selvizo;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

public class CollectionAdapter extends FragmentStateAdapter {

    ArrayList<StoryMediaItem> items;

    public CollectionAdapter(Fragment fragment, ArrayList<StoryMediaItem> items) {
        super(fragment);
        this.items = items;
    }

    @Override
    public Fragment createFragment(int pos){
        return new CollectionFragment(
                this.items.get(pos),
                pos
        );
    }

    @Override
    public int getItemCount(){
        return this.items.size();
    }

}
