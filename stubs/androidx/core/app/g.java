package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the obfuscated notification builder g.c that NotificationHelper calls below
 * API 26. It exists in no package, so each call hands on to androidx's NotificationCompat.Builder,
 * as the API 26 branch beside it builds the same notification.
 */
public class g {
    public static class c {
        private final NotificationCompat.Builder builder;

        public c(Context context) {
            builder = new NotificationCompat.Builder(context);
        }

        public c g(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public c f(CharSequence content) {
            builder.setContentText(content);
            return this;
        }

        public c j(long when) {
            builder.setWhen(when);
            return this;
        }

        public c h(int color) {
            builder.setColor(color);
            return this;
        }

        public c d(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public c k(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public c e(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Notification a() {
            return builder.build();
        }
    }
}
