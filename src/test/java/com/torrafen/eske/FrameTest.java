/*
 * Checks toolbar titles, the About screen reached from the options menu, Up navigation, and the
 * gallery's ad placeholder. Each test builds its own activities through Robolectric and idles the
 * main looper before asserting. The audio screen is started through startAudio, which first makes
 * the audio and cache services bindable. The About test switches the static Analytics state off
 * and on between two About screens built from the same intent.
 */
package com.torrafen.eske;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;
import com.android.internal.view.menu.MenuBuilder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14-J16: toolbar titles, the About screen from the menu, Up navigation and the ad placeholder. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    @Test
    public void eachScreenShowsItsToolbarTitle() {
        assertTitle(startAudio(), R.string.Audio492699_activity_title);
        assertTitle(start(Gallery194148.class), R.string.Gallery194148_activity_title);
        // The detail screen shows the gallery's title string.
        assertTitle(start(Gallery194148_Content.class), R.string.Gallery194148_activity_title);
        Activity about = start(AndromoAboutActivity.class);
        // The About title is the dialog title formatted with the app name.
        assertEquals(about.getString(R.string.about_dialog_title, about.getString(R.string.app_name)), toolbarTitle(about));
    }

    @Test
    public void aboutOpensFromTheMenuWithTheVersionAndTheNoticeOnlyWhileAnalyticsIsOn() throws Exception {
        Activity audio = startAudio();
        Menu menu = new MenuBuilder(audio);
        // The menu is inflated through the activity's own onCreateOptionsMenu, and the about item
        // selected from it must start an activity.
        audio.onCreateOptionsMenu(menu);
        audio.onOptionsItemSelected(menu.findItem(R.id.frame_about));
        Intent intent = shadowOf(audio).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), intent.getComponent().getClassName());
        String version = audio.getPackageManager().getPackageInfo(audio.getPackageName(), 0).versionName;
        // The version check needs android:versionName in the manifest.
        assertNotNull("the manifest gives no android:versionName", version);
        // Analytics is off before the first About screen is built. The second one is built after
        // enable, and only it shows the notice.
        Analytics.disable();
        Activity about = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals(about.getString(R.string.about_dialog_app_version, version), text(about, R.id.app_version));
        assertEquals(View.GONE, about.findViewById(R.id.analytics_notice).getVisibility());
        Analytics.enable(about);
        Activity aboutWithAnalytics = Robolectric.buildActivity(AndromoAboutActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, aboutWithAnalytics.findViewById(R.id.analytics_notice).getVisibility());
        // Up on the About screen finishes it.
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    @Test
    public void upClosesTheDetailScreenAndTakesAScreenToAnotherParent() {
        Activity detail = start(Gallery194148_Content.class);
        // The detail screen's action bar has the home-as-up bit set.
        assertTrue((detail.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(detail).clickMenuItem(android.R.id.home);
        assertTrue(detail.isFinishing());
        // Up on the detail screen only finishes it; no activity is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
        // activity_000_classes names the audio screen itself first; its Up skips it.
        Activity audio = startAudio();
        shadowOf(audio).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(audio).getNextStartedActivity();
        assertEquals(Gallery194148.class.getName(), up.getComponent().getClassName());
        assertTrue(audio.isFinishing());
    }

    @Test
    public void oneAdPlaceholderIsInContentAdLayoutAndRefreshPutsItBack() {
        Activity gallery = start(Gallery194148.class);
        ViewGroup ads = (ViewGroup) gallery.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
        assertEquals(gallery.getString(R.string.frame_ad_placeholder), ((TextView) ads.getChildAt(0)).getText().toString());
        // After the placeholder is removed, refresh adds exactly one child back, so the loader
        // still reaches this layout.
        ads.removeAllViews();
        AdBannerLoader.refresh();
        assertEquals(1, ads.getChildCount());
    }

    /** The audio screen with its two services bindable, as Robolectric does not create them. */
    private static Activity startAudio() {
        Application app = RuntimeEnvironment.getApplication();
        // Both services are created directly because the screen binds to them on start.
        for (Service service : new Service[] {Robolectric.buildService(AudioService.class).create().get(),
                Robolectric.buildService(AudioCacheService.class).create().get()}) {
            // Each service is registered under the action it is bound with.
            String action = service instanceof AudioService ? "com.torrafen.eske.audio.action.START" : "com.torrafen.eske.AudioCache.action.START";
            Intent intent = new Intent(action, null, app, service.getClass());
            // The component comes from the intent's class constructor, and the binder from onBind
            // with that same intent.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return start(Audio492699.class);
    }

    private static Activity start(Class<? extends Activity> type) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Idling runs work the activity posted while starting.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertTitle(Activity activity, int titleRes) {
        assertEquals(activity.getString(titleRes), toolbarTitle(activity));
    }

    private static String toolbarTitle(Activity activity) {
        // The toolbar is an android.widget.Toolbar with id toolbar in every screen these tests
        // check.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
