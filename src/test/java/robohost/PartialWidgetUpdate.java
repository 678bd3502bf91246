package robohost;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Part of the host (Robolectric): a partial update applies its actions to the widget's present
 * views, as the home screen does, where Robolectric's shadow has no such update.
 */
@Implements(AppWidgetManager.class)
public class PartialWidgetUpdate extends ShadowAppWidgetManager {
	@Implementation
	protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
		// reapply runs the actions on the widget's present views in place, so views the update
		// does not touch keep their state.
		views.reapply(RuntimeEnvironment.getApplication(), getViewFor(appWidgetId));
	}
}
