package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, wrapping the framework android.app.ActionBar. The
 * one-letter members are the names the app's compiled code calls.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Sets the title. */
    public void a(CharSequence title) {
        setTitle(title);
    }

    /** Shows the Up arrow. */
    public void a(boolean showHomeAsUp) {
        setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** Makes the home button clickable. */
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    /** Shows the home icon or logo. */
    public void c(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }

    /** The title shown. */
    public CharSequence a() {
        return bar.getTitle();
    }

    /** Whether the bar is shown. */
    public boolean b() {
        return bar.isShowing();
    }
}
