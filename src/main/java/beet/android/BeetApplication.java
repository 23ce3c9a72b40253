/*
 * Process-wide Application that builds the Guice injector on creation and exposes it, the
 * tethering controller and the chosen language to activities and dialogs. onCreate creates the
 * injector first because the language lookup depends on it. The getters return null until onCreate
 * has run. displaySystemMessage formats a message key and shows it as a long toast.
 */
package beet.android;

import android.app.Application;
import android.widget.Toast;

import bamboo.core.BambooModules;
import bamboo.core.i18n.MessageFormatting;

import beet.android.service.TetheringController;
import beet.android.service.TetheringControllerImp;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeetApplication extends Application
{
    private static final Logger log = LoggerFactory.getLogger(BeetApplication.class);
    private Injector injector;
    private String language;

    private TetheringController tetheringController;
    
    private final boolean displayConnectedDevices;
    public BeetApplication()
    {
        // Taken from BuildConfig.DEBUG, which is true in this build, so connected devices are
        // displayed.
        displayConnectedDevices = BuildConfig.DEBUG;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        injector = Guice.createInjector(BambooModules.COMMAND_LINE, new BeetAppModule(this));
        tetheringController = new TetheringControllerImp(this);
        // The language comes from the eagerly bound Locale, so it stays fixed for the life of the
        // process.
        language = injector.getInstance(Locale.class).getLanguage();
    }

    public TetheringController getTetheringController()
    {
        return tetheringController;
    }

    public Injector getInjector()
    {
        return injector;
    }
    public String getLanguage()
    {
        return language;
    }

    public void displaySystemMessage(String messageKey)
    {
        // MessageFormatting is fetched from the injector on every call rather than cached.
        MessageFormatting messageFormatting = getInjector().getInstance(MessageFormatting.class);
        Toast toast = Toast.makeText(getApplicationContext(), messageFormatting.format(messageKey), Toast.LENGTH_LONG);
        toast.show();
    }

	public boolean displayConnectedDevices()
	{
	    return displayConnectedDevices;
	}
}
