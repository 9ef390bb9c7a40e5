/*
 * Decodes the photo from the app assets on the main thread while the activity is created, then
 * places it in R.id.photo.
 */
package com.torrafen.eske;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows one gallery photo full size: the entry at extra index_position of
 * Gallery194148_photo_files. Up goes back to the gallery.
 */
public class Gallery194148_Content extends AndromoActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery194148_activity_title);
        // With no index_position extra, the first photo is shown. An index past the end of the
        // array throws.
        String file = getResources().getStringArray(R.array.Gallery194148_photo_files)[getIntent().getIntExtra("index_position", 0)];
        // The try-with-resources closes the asset stream once decoding is done.
        try (InputStream in = getAssets().open("Gallery194148/gallery_927314_683406_194148/" + file)) {
            ((ImageView) findViewById(R.id.photo)).setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            // If the asset cannot be opened, the screen still opens with an empty image view.
            e.printStackTrace();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery194148_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Up navigation and parent reachability both refer to the gallery grid activity.
        return new String[] {Gallery194148.class.getName()};
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new NavigationHelper().canReachParent(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // photo_content must contain the R.id.photo ImageView that onCreate looks up.
        setContentView(R.layout.photo_content);
    }
}
