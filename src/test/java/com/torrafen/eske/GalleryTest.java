/*
 * Exercises the photo grid, thumbnail loading, the full-size screen, and the context menu's
 * wallpaper and share entries. AsyncTasks go to a paused executor, so background work runs only
 * when a test calls runAll; idling the main looper then delivers the results. startGallery does
 * both steps. The BitmapLoader singleton is cleared before each test so every test starts with an
 * empty thumbnail cache. Images are compared by the centre pixel of the asset and of the shown
 * drawable, and copied or shared files byte for byte with the asset. Native graphics mode makes
 * decoded bitmaps hold real pixels.
 */
package com.torrafen.eske;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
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
    /**
     * Asset folder of the gallery. Thumbnail cache keys are this prefix plus the file name.
     */
    private static final String FOLDER = "Gallery194148/gallery_927314_683406_194148/";
    /**
     * Queues every AsyncTask until runAll is called. runAll returns the number of tasks it ran.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Application app = RuntimeEnvironment.getApplication();
    private final String[] thumbs = app.getResources().getStringArray(R.array.Gallery194148_photo_index_files);
    /**
     * Photos and thumbnails share positions: tapping cell 1 shows photos[1].
     */
    private final String[] photos = app.getResources().getStringArray(R.array.Gallery194148_photo_files);

    @Before
    public void setUp() {
        // With the static field cleared, the next getInstance builds a new loader.
        ReflectionHelpers.setStaticField(BitmapLoader.class, "instance", null); // an empty thumbnail cache
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void gridShowsEachThumbnailAndASecondGridTakesThemFromTheCache() throws IOException {
        Gallery194148 gallery = startGallery();
        // The grid holds one cell per thumbnail file.
        assertEquals(thumbs.length, ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildCount());
        for (int i = 0; i < thumbs.length; i++) {
            assertEquals(assetColour(thumbs[i]), centreColour(thumbnail(gallery, i).getDrawable()));
        }
        Gallery194148 again = Robolectric.buildActivity(Gallery194148.class).setup().get();
        // The second grid queues no task, because every thumbnail comes from the cache.
        assertEquals(0, background.runAll());
        // Both grids show the same drawable object, not just an equal one.
        assertSame(thumbnail(gallery, 0).getDrawable(), thumbnail(again, 0).getDrawable());
    }

    @Test
    public void theNextGridRowStartsBelowTheTallestThumbnailOfTheRowAbove() {
        BitmapLoader loader = BitmapLoader.getInstance(app);
        // A 48 by 96 portrait and a 96 by 48 landscape are put into the cache, so no load task is
        // needed for them.
        loader.put(FOLDER + thumbs[0], new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 96, Bitmap.Config.ARGB_8888)));
        loader.put(FOLDER + thumbs[1], new BitmapDrawable(app.getResources(), Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888)));
        Gallery194148 gallery = startGallery();
        GridView grid = (GridView) gallery.findViewById(R.id.recycler);
        // a portrait thumbnail first, landscape ones after it, more than a row holds
        ((Gallery194148.ThumbnailAdapter) grid.getAdapter()).photoFiles = new String[] {thumbs[0], thumbs[1], thumbs[1], thumbs[1], thumbs[1]};
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        int columns = grid.getNumColumns();
        // The portrait first cell is taller than the last landscape cell of the same row.
        assertTrue(columns < 5 && cell(gallery, 0).getHeight() > cell(gallery, columns - 1).getHeight());
        assertTrue(cell(gallery, columns).getTop() >= cell(gallery, 0).getBottom());
    }

    @Test
    public void aThumbnailForAViewNowWaitingForAnotherFileOnlyFillsTheCache() {
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(40, 40));
        // The view's tag names thumbs[1] while the task loads thumbs[0]. The result must go only
        // to the cache, not to the view.
        view.setTag(FOLDER + thumbs[1]);
        new ThumbnailLoadTask(view, FOLDER + thumbs[0]).execute();
        // Runs the load, then idles so its result step executes on the main thread.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getDrawable());
        assertNotNull(BitmapLoader.getInstance(view.getContext()).getDrawable(FOLDER + thumbs[0], null));
    }

    @Test
    public void tappingAThumbnailShowsThatPhotoFullSize() throws IOException {
        Gallery194148 gallery = startGallery();
        // Cell 1's click starts the detail screen, which is built from that same intent.
        cell(gallery, 1).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery194148_Content.class.getName(), intent.getComponent().getClassName());
        Gallery194148_Content detail = Robolectric.buildActivity(Gallery194148_Content.class, intent).setup().get();
        assertEquals(assetColour(photos[1]), centreColour(((ImageView) detail.findViewById(R.id.photo)).getDrawable()));
    }

    @Test
    public void wallpaperWithThePermissionCopiesThePhotoAndOffersSetAs() throws IOException {
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Registers IndexedMedia under the media store authority, so the app's media queries reach
        // it.
        Robolectric.setupContentProvider(IndexedMedia.class, MediaStore.AUTHORITY);
        Gallery194148 gallery = startGallery();
        // Group 1 on cell 2 is the wallpaper entry.
        selectContextItem(gallery, 2, 1);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ESKE SONG/wallpaper.jpg");
        assertArrayEquals(assetBytes(photos[2]), Files.readAllBytes(copy.toPath()));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", setAs.getAction());
        // The set-as data is the media URI with id 7, which IndexedMedia returns for the copied
        // file.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), setAs.getData());
    }

    /** The system's media index: as on a device, a file written to Pictures is indexed at once (id 7). */
    public static class IndexedMedia extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID});
            if (new File(args[0]).exists()) cursor.addRow(new Object[] {7});
            return cursor;
        }

        /**
         * The remaining operations do nothing and return null, 0 or true.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void wallpaperWithoutThePermissionExplainsAndAsksForIt() {
        Gallery194148 gallery = startGallery();
        // With the rationale flag set, the wallpaper entry shows an explanation dialog before
        // requesting.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        selectContextItem(gallery, 0, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.file_save_permission_request), shadowOf(dialog).getMessage().toString());
        // The positive button triggers the permission request, and idling lets it complete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(gallery).getNextStartedActivity(); // the system's permission prompt
        // Refused: no chooser opens.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void sharedUriGivesTheAssetBytesAndAnUnknownPathFails() throws IOException {
        Gallery194148 gallery = startGallery();
        // Group 3 on cell 0 is the share entry. The started chooser carries the share intent as
        // its extra intent.
        selectContextItem(gallery, 0, 3);
        Intent share = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = gallery.getContentResolver();
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(assetBytes(photos[0]), in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        // A path the provider does not know fails with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(Uri.parse(uri + ".missing")));
    }

    @Test
    public void anEmptyPhotoEntryIsNotShared() {
        // Cell 0 here has an empty photo entry, so selecting share starts nothing.
        Gallery194148 gallery = Robolectric.buildActivity(FirstPhotoEmpty.class).setup().get();
        selectContextItem(gallery, 0, 3);
        assertNull(shadowOf(gallery).getNextStartedActivity());
    }

    /** The photo list with an empty first entry, a string as resources give it (not the literal). */
    public static class FirstPhotoEmpty extends Gallery194148 {
        @Override
        public Resources getResources() {
            Resources res = super.getResources();
            // Each call wraps the real assets, metrics and configuration in a new Resources, so
            // only the string array lookup changes.
            return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] array = super.getStringArray(id);
                    // Only the photo list is altered, and only its first entry.
                    if (id == R.array.Gallery194148_photo_files) array[0] = new String();
                    return array;
                }
            };
        }
    }

    private Gallery194148 startGallery() {
        // Runs every queued thumbnail task, then idles so each result reaches its view.
        Gallery194148 gallery = Robolectric.buildActivity(Gallery194148.class).setup().get();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return gallery;
    }

    private static View cell(Gallery194148 gallery, int position) {
        // Child index equals adapter position here because the grid is shown from its top and
        // every cell is laid out.
        return ((ViewGroup) gallery.findViewById(R.id.recycler)).getChildAt(position);
    }

    private static ImageView thumbnail(Gallery194148 gallery, int position) {
        return (ImageView) cell(gallery, position).findViewById(R.id.thumbnail);
    }

    /** Builds the cell's context menu as a long press does and selects its item of the group. */
    private static void selectContextItem(Gallery194148 gallery, int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        cell(gallery, position).createContextMenu(menu);
        // Every item of the matching group is selected. Nothing is idled afterwards, so tests read
        // what the selection started right away.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) gallery.onContextItemSelected(menu.getItem(i));
        }
    }

    private static int centreColour(Object drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Reads the middle pixel; for a 48 by 96 bitmap that is (24, 48).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private int assetColour(String file) throws IOException {
        byte[] bytes = assetBytes(file);
        // The asset is decoded from its bytes and wrapped with null Resources, only so
        // centreColour can read it.
        return centreColour(new BitmapDrawable(null, BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
    }

    private byte[] assetBytes(String file) throws IOException {
        // Opens the file under FOLDER in the app's assets. The stream is closed when the bytes are
        // read.
        try (InputStream in = app.getAssets().open(FOLDER + file)) {
            return in.readAllBytes();
        }
    }
}
