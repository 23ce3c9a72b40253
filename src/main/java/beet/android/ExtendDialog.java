/*
 * Non-cancelable dialog that lets the user extend the tethering auto-deactivation by a number of
 * minutes while it shows the time remaining. The constructor registers a tethering controller
 * update listener that refreshes the info text. Both buttons unregister it before closing the
 * dialog, and OK passes the entered minutes, 15 by default, to AutoDeactivation.extend.
 */
package beet.android;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import bamboo.core.event.Listener;
import bamboo.core.event.SimpleEvent;
import bamboo.core.event.SimpleEventListenerAdapter;
import bamboo.core.helpers.Safe;
import bamboo.core.i18n.MessageFormatting;

import beet.android.service.AutoDeactivation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendDialog extends AlertDialog
{
    private static final Logger log = LoggerFactory.getLogger(ExtendDialog.class);

    private TextView infoAutoDeactivate;
    private EditText autoDeactivateMinutes;
    /**
     * Built without an executor, so the info text is refreshed in whatever thread the controller
     * fires its update on.
     */
    private final Listener<SimpleEvent<Object>> propertyChanged = new SimpleEventListenerAdapter<Object>()
    {
        @Override
        public void notify(Object object, String description)
        {
            syncAutoDeactivateInfo();
        }
    };

    private BeetApplication application;

    public ExtendDialog(Context context, Application application)
    {
        super(context);
        // The cast requires the application to be a BeetApplication; any other Application throws
        // ClassCastException here.
        this.application = (BeetApplication) application;
        initializeComponent(context);
        bindPropertyChangedListener();
    }

    private void initializeComponent(Context context)
    {
        MessageFormatting messageFormatting = application.getInjector()
                .getInstance(MessageFormatting.class);
        setTitle(messageFormatting.format("AutoDeactivate.Title"));
        // With cancel disabled, the back key cannot close the dialog, so it closes only through
        // the two buttons, and both remove the update listener.
        setCancelable(false);
        // Resource id 0 sets no icon.
        setIcon(0);

        View view = View.inflate(context, R.layout.extend, null);
        setView(view);
        infoAutoDeactivate = (TextView) view.findViewById(R.id.infoAutoDeactivate);
        autoDeactivateMinutes = (EditText) view.findViewById(R.id.autoDeactivateMinutes);
        Resources res = application.getResources();
        setButton(AlertDialog.BUTTON_POSITIVE,
                  res.getText(android.R.string.ok),
                  new DialogInterface.OnClickListener()
                  {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          // Safe.toInt is given 15 as its second argument, the same value the
                          // field is initialised with.
                          application.getTetheringController().getAutoDeactivation().extend(Safe.toInt(autoDeactivateMinutes.getText(),
                                                                                                       15));
                          unbindPropertyChangedListener();
                          dialog.dismiss();
                      }
                  });
        setButton(AlertDialog.BUTTON_NEGATIVE,
                  res.getText(android.R.string.cancel),
                  new DialogInterface.OnClickListener()
                  {
                      public void onClick(DialogInterface dialog, int id)
                      {
                          unbindPropertyChangedListener();
                          // cancel notifies any cancel listener and then dismisses the dialog.
                          cancel();
                      }
                  });

        // Default extension in minutes.
        autoDeactivateMinutes.setText("15");
        // Filling the info text now means it is correct before the first controller update
        // arrives.
        syncAutoDeactivateInfo();
    }

    private void bindPropertyChangedListener()
    {
        if (application != null)
        {
            application.getTetheringController().onUpdate().addListener(propertyChanged);
        }
    }

    private void unbindPropertyChangedListener()
    {
        if (application != null)
        {
            application.getTetheringController().onUpdate().removeListener(propertyChanged);
        }
    }

    private void syncAutoDeactivateInfo()
    {
        AutoDeactivation autoDeactivation = application.getTetheringController().getAutoDeactivation();
        // The text is shown only while tethering is active and auto-deactivation is armed.
        // INVISIBLE rather than GONE keeps its space in the layout, so the dialog does not resize
        // as the text appears and disappears.
        boolean show = application.getTetheringController().isActive() &&
                       autoDeactivation.isArmed();
        infoAutoDeactivate.setVisibility(show ?
                                         View.VISIBLE :
                                         View.INVISIBLE);
        if (show)
        {
            MessageFormatting messageFormatting = application.getInjector()
                    .getInstance(MessageFormatting.class);
            // The message key is formatted with the minutes remaining until auto-deactivation
            // fires.
            infoAutoDeactivate.setText(messageFormatting.format("AutoDeactivate.Info",
                                                                autoDeactivation.getMinutesToFire()));
        }
    }
}
