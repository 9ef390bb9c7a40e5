/*
 * Robolectric tests that start each screen with native graphics and check its rows or cells
 * against the string arrays in its resources. selected gates each test on the activity system
 * property. For the audio screen, bindable registers the services before start, because binding
 * must already resolve when the activity is set up. start runs AsyncTasks inline and drains the
 * main looper before the view tree is read, so loaded content is present. It also prints the shown
 * texts and writes the screenshot. collectTexts walks only shown views.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * J1: each launcher activity starts and shows its content. Also the README's start command:
 * -Dactivity=Audio492699 (or Gallery194148) runs only that screen; its visible texts are printed
 * and a screenshot is written to target/<name>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void audioScreenListsOneRowPerTrack() throws Exception {
        // Skipped, not failed, when -Dactivity names the other screen.
        Assume.assumeTrue(selected("Audio492699"));
        // Registered before start, so any bindService the activity makes during setup reaches
        // these instances.
        bindable(AudioService.class, "com.torrafen.eske.audio.action.START");
        bindable(AudioCacheService.class, "com.torrafen.eske.AudioCache.action.START");
        Activity activity = start(Audio492699.class);
        String[] titles = activity.getResources().getStringArray(R.array.Audio492699_track_titles);
        List<String> texts = new ArrayList<>();
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        collectTexts(list, texts);
        // getChildCount counts laid-out rows only, so this holds only while every track fits on
        // the screen.
        assertEquals(titles.length, list.getChildCount());
        for (String title : titles) {
            assertTrue(title + " not shown in " + texts, texts.contains(title));
        }
        assertTrue(activity.findViewById(R.id.play).isShown());
    }

    @Test
    public void galleryShowsOneCellPerPhoto() throws Exception {
        Assume.assumeTrue(selected("Gallery194148"));
        Activity activity = start(Gallery194148.class);
        String[] photos = activity.getResources().getStringArray(R.array.Gallery194148_photo_index_files);
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.recycler);
        // As with the audio list, this counts attached cells, so every photo must fit on the
        // screen.
        assertEquals(photos.length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = (ImageView) grid.getChildAt(i).findViewById(R.id.thumbnail);
            // A drawable is present only because start ran background loads inline and idled the
            // main looper to deliver their results.
            assertTrue(thumbnail.isShown() && thumbnail.getWidth() > 0 && thumbnail.getDrawable() != null);
        }
    }

    private static boolean selected(String name) {
        String only = System.getProperty("activity");
        // An unset or empty property selects every screen; otherwise only an exact, case-sensitive
        // simple class name matches.
        return only == null || only.isEmpty() || only.equals(name);
    }

    /** As the system does, bindService with this action connects to a real instance of the service. */
    private static void bindable(Class<? extends Service> type, String action) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(action, null, app, type);
        // create() runs the service's onCreate, so the binder comes from a set-up instance.
        Service service = Robolectric.buildService(type, intent).create().get();
        // Maps an equal intent to this binder, which bindService then hands to the caller's
        // connection.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                service.onBind(intent));
    }

    private static Activity start(Class<? extends Activity> type) throws Exception {
        String name = type.getSimpleName();
        // Runs each AsyncTask's background work on the calling thread; its result is posted to the
        // main looper and delivered by the idle below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // measured and laid out.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // The looper is paused, so posted work such as task results runs only here.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println(name + " shows: " + String.join(" | ", texts));
        // createBitmap throws for a zero width or height; the decor view has a size only after
        // setup's layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target folder; the write fails with an exception if
        // it is missing.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return activity;
    }

    private static void collectTexts(View view, List<String> texts) {
        // isShown also checks ancestors, so a hidden view's whole subtree is skipped.
        if (!view.isShown()) return;
        // Empty texts are left out, so the printed list and the contains checks see only visible
        // words.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
