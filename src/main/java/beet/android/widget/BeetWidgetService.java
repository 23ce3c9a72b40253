/*
 * Runs briefly for each start from BeetWidgetProvider: it either switches tethering or redraws the
 * widgets, then stops itself. The first start also subscribes a process-wide listener to
 * TetheringController updates, and that listener redraws every widget of the provider. Each widget
 * gets an on/off toggle, a tap area that opens MainActivity, and an LED showing the sharing
 * status.
 */
package beet.android.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import bamboo.core.event.SimpleEventListenerAdapter;

import beet.android.BeetApplication;
import beet.android.MainActivity;
import beet.android.R;
import beet.android.Ui;
import beet.android.service.NetworkStatus;
import beet.android.service.StatusLevel;
import beet.android.service.TetheringController;

import com.google.inject.Injector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeetWidgetService extends Service {
    private static final Logger log = LoggerFactory.getLogger(BeetWidgetService.class);

    // One listener for the whole process: each start ends with stopSelf, and the next start is
    // another service object.
    private static SimpleEventListenerAdapter<Object> controllerChanged = null;

    TetheringController getTetheringController() {
        return ((BeetApplication) getApplication()).getTetheringController();
    }

    Injector getInjector() {
        return ((BeetApplication) getApplication()).getInjector();
    }

    public BeetWidgetService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // refresh all widgets whenever the tethering controller changes
        if (controllerChanged == null)
            getTetheringController().onUpdate().addListener(controllerChanged = new SimpleEventListenerAdapter<Object>() {
                @Override
                public void notify(Object object, String description) {
                    // Redraws all of the provider's widgets, not only the ids from any one intent.
                    updateWidgets();
                }
            });

        String action = intent.getAction();
        if (BeetWidgetProvider.CHANGE_TETHERING_STATE.equals(action)) {
            TetheringController tetheringController = getTetheringController();
            boolean toggleState = intent.getBooleanExtra("active", false);
            // Only the controller changes here. The widgets show the new state when the update
            // listener fires or a refresh arrives.
            tetheringController.setActive(toggleState);
        }
        else
        if (BeetWidgetProvider.REFRESH_WIDGETS.equals(action)) {
            int[] widgetIds = intent.getIntArrayExtra("appWidgetIds");
            updateWidgets(widgetIds);
        }
        // stopSelf runs after either branch and after unknown actions too. START_NOT_STICKY keeps
        // the system from restarting the service after it has been killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }

    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName widget = new ComponentName(getApplicationContext(), BeetWidgetProvider.class);
        int[] widgetIds = appWidgetManager.getAppWidgetIds(widget);
        updateWidgets(widgetIds);
    }

    /**
     * Builds a fresh RemoteViews for each id, reading the controller state anew, and pushes it
     * with updateAppWidget. An empty array updates nothing.
     */
    private void updateWidgets(int[] widgetIds) {
        Context context = getApplicationContext();
        TetheringController tetheringController = getTetheringController();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (int widgetId : widgetIds) {
            log.info("updating widgets");
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
            boolean active = tetheringController.isActive();
            {
                Intent intent = new Intent(context, BeetWidgetProvider.class);
                intent.setAction(BeetWidgetProvider.CHANGE_TETHERING_STATE);
                // The extra holds the opposite of the current state, so a tap while active (true)
                // sends false and turns sharing off.
                intent.putExtra("active", !active);
                // Request code 0 with FLAG_UPDATE_CURRENT makes all widgets share one
                // PendingIntent whose extra is replaced by the latest value.
                PendingIntent pendingIntentToggle = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                log.info("sync button");
                // Only the visible switch image gets the click intent; the hidden one gets none in
                // this update.
                if ( active ) {
                    remoteViews.setOnClickPendingIntent(R.id.switchOn, pendingIntentToggle);
                    remoteViews.setViewVisibility(R.id.switchOff, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.switchOn, View.VISIBLE);
                }
                else {
                    remoteViews.setOnClickPendingIntent(R.id.switchOff, pendingIntentToggle);
                    remoteViews.setViewVisibility(R.id.switchOn, View.INVISIBLE);
                    remoteViews.setViewVisibility(R.id.switchOff, View.VISIBLE);
                }
            }
            {
                log.info("handle tap");
                Intent intent = new Intent(context, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
                remoteViews.setOnClickPendingIntent(R.id.glass, pendingIntent);
            }
            {
                log.info("update led");
                NetworkStatus sharingStatus = tetheringController.getSharingStatus();
                StatusLevel level = sharingStatus.getLevel();
                remoteViews.setImageViewResource(R.id.imageSharingLed, Ui.getLedImageResource(level));
                // With StatusLevel.OK the label shows the status detail; at any other level it
                // shows the info text.
                remoteViews.setTextViewText(R.id.labelSharingLed, level == StatusLevel.OK ? sharingStatus.getDetail() : sharingStatus.getInfo());
            }
            log.info("fire update");
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }
    }

}
