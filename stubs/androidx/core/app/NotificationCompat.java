// Stand-in for androidx.core's NotificationCompat, written for this project (androidx is not
// served by the registries here): its Builder hands on to the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat {
	public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

	public static class Builder {
		private final Notification.Builder builder;

		public Builder(Context context, String channelId) {
			// Unlike androidx's Builder, which also works below API 26, this stub calls the
			// two-argument Notification.Builder constructor, which exists only from API 26.
			builder = new Notification.Builder(context, channelId);
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		@SuppressWarnings("deprecation")
		public Builder setPriority(int priority) {
			builder.setPriority(priority);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
