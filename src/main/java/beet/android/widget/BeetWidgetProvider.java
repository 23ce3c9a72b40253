/*
 * Receives widget broadcasts and passes the work to BeetWidgetService. A toggle tap becomes a
 * CHANGE_TETHERING_STATE start carrying the wanted state, and a widget update becomes a
 * REFRESH_WIDGETS start carrying the widget ids.
 */
package beet.android.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class BeetWidgetProvider extends AppWidgetProvider {
    public static final String CHANGE_TETHERING_STATE = "beet.android.widget.CHANGE_TETHERING_STATE";
    public static final String REFRESH_WIDGETS = "beet.android.widget.REFRESH_WIDGETS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only the toggle action is handled here. All other actions go to AppWidgetProvider, which
        // routes update broadcasts to onUpdate. A missing "active" extra counts as off.
        if (CHANGE_TETHERING_STATE.equals(action)) {
            {
                Intent serviceIntent = new Intent(context.getApplicationContext(), BeetWidgetService.class);
                serviceIntent.putExtra("active", intent.getBooleanExtra("active", false));
                serviceIntent.setAction(CHANGE_TETHERING_STATE);

                context.startService(serviceIntent);
            }
        }
        else
            super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        {
            Intent serviceIntent = new Intent(context.getApplicationContext(), BeetWidgetService.class);
            serviceIntent.setAction(REFRESH_WIDGETS);
            // The service reads the ids under this same key and redraws only those widgets.
            serviceIntent.putExtra("appWidgetIds", appWidgetIds);

            context.startService(serviceIntent);
        }
    }
}
