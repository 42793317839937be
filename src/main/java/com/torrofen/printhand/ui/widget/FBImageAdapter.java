/*
 * Adapts a list of LoadedImage photos into a checkable thumbnail grid, and tracks which photos the
 * user has ticked. Photos are appended with addPhoto or dropped with clear, and neither call
 * notifies the view, so callers must call notifyDataSetChanged afterwards. The checked queries
 * walk the list in insertion order and read each photo's checked flag.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.torrofen.printhand.Kernel;
import com.torrofen.printhand.PrintHand;

import java.util.ArrayList;

public class FBImageAdapter extends BaseAdapter {
    
    /**
     * Backing list for every adapter query, so positions are indexes into it.
     */
    private volatile ArrayList<LoadedImage> photos = new ArrayList<LoadedImage>();
    
    private Context mContext;
    
    public FBImageAdapter(Context context) {
        mContext = context;
    }
    
    public void addPhoto(LoadedImage photo) {
        photos.add(photo);
    }
    
    /**
     * Only the photo objects change, and visible rows keep their old check marks until the adapter
     * is refreshed.
     */
    public void setAllChecked(boolean value) {
        for (LoadedImage photo : photos) {
            photo.setChecked(value);
        }
    }
    
    public int getCheckedCount() {
        int count = 0;
        for (LoadedImage photo : photos) {
            if (photo.checked) {
                count++;
            }
        }
        return count;
    }
    
    /**
     * Ids come back in list order, one per checked photo, and the list is empty when nothing is
     * checked.
     */
    public ArrayList<Long> getCheckedImageIds() {
        ArrayList<Long> photoIds = new ArrayList<Long>();
        for (LoadedImage photo : photos) {
            if (photo.checked) {
                photoIds.add(photo.image_id);
            }
        }
        
        return photoIds;
    }
    
    public ArrayList<String> getCheckedImageUrls() {
        ArrayList<String> photoUrls = new ArrayList<String>();
        for (LoadedImage photo : photos) {
            if (photo.checked) {
                photoUrls.add(photo.url);
            }
        }
        
        return photoUrls;
    }
    
    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int position) {
        return photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list is cleared and refilled.
        return position;
    }
    
    public void clear() {
        photos.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LoadedImage photo = photos.get(position);
        
        CheckableImageView imageView;
        // A new row gets a height of 100 scaled by Kernel.density, for example 150 pixels at a
        // density of 1.5.
        if (convertView == null) {
            imageView = new CheckableImageView(mContext, photo.isChecked());
            AbsListView.LayoutParams param = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, (int)(100*Kernel.density));
            imageView.setLayoutParams(param);
            PrintHand.getImageLoader().displayThumbnail(photo.getPreviewUrl(), imageView.getImage());
        } else {
            imageView = (CheckableImageView)convertView;
            // A recycled view still shows the previous photo, so both its thumbnail and its check
            // state are reset to this photo.
            PrintHand.getImageLoader().displayThumbnail(photo.getPreviewUrl(), imageView.getImage());
            imageView.setChecked(photo.isChecked());
        }
        return imageView;
    }

}
