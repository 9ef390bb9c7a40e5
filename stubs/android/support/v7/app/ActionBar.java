package android.support.v7.app;

/**
 * Stand-in for the support library's ActionBar, wrapping the framework android.app.ActionBar.
 */
public class ActionBar {
    private final android.app.ActionBar bar;

    /**
     * This concrete class only forwards to the framework bar, unlike the support library's
     * abstract ActionBar.
     */
    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setTitle(CharSequence title) {
        bar.setTitle(title);
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    public void setHomeButtonEnabled(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    public void setDisplayShowHomeEnabled(boolean showHome) {
        bar.setDisplayShowHomeEnabled(showHome);
    }
}
