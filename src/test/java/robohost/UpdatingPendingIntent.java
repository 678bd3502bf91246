package robohost;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * Part of the host (Robolectric): with FLAG_UPDATE_CURRENT Android replaces a broadcast
 * PendingIntent's extras with the new intent's, but Robolectric's shadow only adds to them, so an
 * extra once set never went away. This shadow replaces them.
 */
@Implements(PendingIntent.class)
public class UpdatingPendingIntent extends ShadowPendingIntent {
	@Implementation
	protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
		PendingIntent pendingIntent = ShadowPendingIntent.getBroadcast(context, requestCode, intent, flags);
		// null comes back when FLAG_NO_CREATE finds no match. replaceExtras with null clears the
		// old extras, as Android does.
		if (pendingIntent != null && (flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0)
			Shadows.shadowOf(pendingIntent).getSavedIntent().replaceExtras(intent.getExtras());
		return pendingIntent;
	}
}
