package com.torrafen.eske;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** J10-J13: the photo grid, the detail screen, set as wallpaper and share through FileAssetProvider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private static final String FOLDER = "Gallery194148/gallery_927314_683406_194148/";
    private final PausedExecutorService background = new PausedExecutorService();
    private String[] thumbs;
    private String[] photos;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(BitmapLoader.class, "instance", null); // an empty thumbnail cache
        ShadowPausedAsyncTask.overrideExecutor(background);
        thumbs = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Gallery194148_photo_index_files);
        photos = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Gallery194148_photo_files);
    }

    @After
    public void tearDown() {
        background.shutdown();
    }

    @Test
    public void gridShowsEachThumbnailAndASecondGridTakesThemFromTheCache() throws IOException {
        Gallery194148 gallery = startGallery();
        ViewGroup grid = (ViewGroup) gallery.findViewById(R.id.recycler);
        assertEquals(thumbs.length, grid.getChildCount());
        for (int i = 0; i < thumbs.length; i++) {
            assertEquals(assetColour(thumbs[i]), centreColour(thumbnail(gallery, i).getDrawable()));
        }
        Gallery194148 again = Robolectric.buildActivity(Gallery194148.class).setup().get();
        assertEquals(0, background.runAll());
        assertSame(thumbnail(gallery, 0).getDrawable(), thumbnail(again, 0).getDrawable());
    }

    @Test
    public void aThumbnailForAViewNowWaitingForAnotherFileOnlyFillsTheCache() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        view.setTag(FOLDER + thumbs[1]);
        new ThumbnailLoadTask(view, FOLDER + thumbs[0]).execute();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertNotNull(BitmapLoader.getInstance(view.getContext()).getDrawable(FOLDER + thumbs[0], null));
    }

    @Test
    public void tappingAThumbnailShowsThatPhotoFullSize() throws IOException {
        Gallery194148 gallery = startGallery();
        ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery194148_Content.class.getName(), intent.getComponent().getClassName());
        Gallery194148_Content detail = Robolectric.buildActivity(Gallery194148_Content.class, intent).setup().get();
        assertEquals(assetColour(photos[1]), centreColour(((ImageView) detail.findViewById(R.id.photo)).getDrawable()));
    }

    @Test
    public void wallpaperWithThePermissionCopiesThePhotoAndOffersSetAs() throws IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Gallery194148 gallery = startGallery();
        selectContextItem(gallery, 2, 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ESKE SONG/wallpaper.jpg");
        assertArrayEquals(assetBytes(photos[2]), Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("android.intent.action.ATTACH_DATA", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void wallpaperWithoutThePermissionExplainsAndAsksForIt() {
        Gallery194148 gallery = startGallery();
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        selectContextItem(gallery, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Refused: no chooser opens.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void sharedUriGivesTheAssetBytesAndAnUnknownPathFails() throws IOException {
        Gallery194148 gallery = startGallery();
        selectContextItem(gallery, 0, 3);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = gallery.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(assetBytes(photos[0]), in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        Uri unknown = Uri.parse("content://com.torrafen.eske.provider.FileAssetProvider/" + FOLDER + "none.jpg");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(unknown));
    }

    private Gallery194148 startGallery() {
        Gallery194148 gallery = Robolectric.buildActivity(Gallery194148.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static ImageView thumbnail(Gallery194148 gallery, int position) {
        return (ImageView) ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(position).findViewById(R.id.thumbnail);
    }

    /** Builds the cell's context menu as a long press does and selects its item of the group. */
    private static void selectContextItem(Gallery194148 gallery, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) gallery.onContextItemSelected(item);
        }
    }

    private static int centreColour(Object drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int assetColour(String file) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + file)) {
            return centreColour(new BitmapDrawable(null, BitmapFactory.decodeStream(in)));
        }
    }

    private static byte[] assetBytes(String file) throws IOException {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(FOLDER + file)) {
            return in.readAllBytes();
        }
    }
}
