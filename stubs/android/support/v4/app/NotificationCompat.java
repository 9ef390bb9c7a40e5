package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/** Stand-in for the support library's NotificationCompat: its Builder wraps the framework Notification.Builder. */
public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            // Notification.Builder(Context, String) exists only from Android O (API 26), so this
            // stub needs that level, unlike the support library's builder, which takes a channel
            // id on any level.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setShowWhen(boolean show) {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }
}
