// Stand-in for androidx.core's NotificationManagerCompat, written for this project (androidx is
// not served by the registries here): hands on to the framework's NotificationManager.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

public class NotificationManagerCompat {
	private final NotificationManager manager;

	private NotificationManagerCompat(NotificationManager manager) {
		this.manager = manager;
	}

	public static NotificationManagerCompat from(Context context) {
		return new NotificationManagerCompat(context.getSystemService(NotificationManager.class));
	}

	public void notify(int id, Notification notification) {
		manager.notify(id, notification);
	}
}
