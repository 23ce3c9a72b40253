/*
 * Connects a tethering service to stored preferences and to an alarm-driven auto-deactivation
 * timer. The constructor subscribes to the service's two status events. Each incoming status is
 * cached, the sharing volume is saved when the level is OK, and every event is rebroadcast to this
 * controller's own listeners. A preference change reloads the settings, fills in a missing
 * password, SSID or period, pushes the result to the service only if it differs, and reconfigures
 * the timer. setActive starts or stops the timer, and when the timer expires it turns sharing off
 * and shows a system message.
 */
package beet.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;

import bamboo.core.event.Listener;
import bamboo.core.event.ListenerSupport;
import bamboo.core.event.SimpleEvent;
import bamboo.core.event.SimpleEventDispatcher;
import bamboo.core.event.SimpleEventListenerAdapter;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;

import beet.android.BeetApplication;
import beet.android.SettingsAttributes;
import beet.android.Storage;
import beet.android.tethering.TetheringServiceImp;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TetheringControllerImp implements TetheringController {
    
    private static final Logger log = LoggerFactory.getLogger(TetheringControllerImp.class);

    private static final String AUTO_DEACTIVATE = "beet.android.service.AUTO_DEACTIVATE";
    
    /**
     * Countdown measured from stopwatchStart. It is armed only while it is both enabled and
     * started, and it keeps one RTC_WAKEUP alarm that broadcasts AUTO_DEACTIVATE for the remaining
     * minutes. When that alarm fires, the time is checked again and either the timeout action runs
     * or a later alarm is set.
     */
    class AutoDeactivationImp implements AutoDeactivation {

        private PendingIntent alarmIntent;
        private boolean enabled;
        private int minutes;
        /**
         * Zero means stopped. start stores the current wall-clock time, and isArmed treats any
         * positive value as running.
         */
        private long stopwatchStart;
        private Context context;
        private final AlarmManager alarmManager;
        private final AlarmHandler alarmHandler;
        private Runnable action;
        /**
         * Minutes added by extend on top of the configured period; start resets this to zero.
         */
        private int extraMinutes;
        
        public AutoDeactivationImp(Context context, Runnable timeoutAction){
            this.context = context;
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmHandler = new AlarmHandler(new Runnable() {
                @Override
                public void run() {
                    onAlarm();
                }
            });
            // The receiver listens for the same action that the pending intent broadcasts, which
            // is how the alarm reaches onAlarm. close unregisters it.
            this.context.registerReceiver(alarmHandler, new IntentFilter(AUTO_DEACTIVATE));
            action = timeoutAction;
        }
        
        /**
         * When either value changes, any positive extension is shifted by the old period minus the
         * new one, so the total stays the same. For example, 30 minutes plus 10 extra, changed to
         * 20 minutes, becomes 20 plus 20, still 40. The alarm is rescheduled even when nothing
         * changed.
         */
        public void configure(boolean enabled, int minutes){
            if(!(enabled == this.enabled && minutes == this.minutes)){
                int oldMinutes = this.minutes;
                this.enabled = enabled;
                this.minutes = minutes;
                if(extraMinutes > 0){
                    extraMinutes += oldMinutes - minutes;
                }
            }
            
            reschedule();
        }
        
        @Override
        public void extend(int additionalMinutes) {
            // Only raises the total and does not reschedule. The pending alarm still fires at the
            // old time, and onAlarm then sets a later one.
            extraMinutes += additionalMinutes;
        }

        public void start(){
            // Restarting clears any extensions, so each activation counts the configured period
            // from now.
            stopwatchStart = System.currentTimeMillis();
            extraMinutes = 0;            
            reschedule();
        }
        
        public void stop(){
            stopwatchStart = 0;
            reschedule();
        }
        
        private void onAlarm() {
            // Alarms that arrive after stop, or after the timer is disabled, are ignored.
            if(!isArmed())
                return;
            if(minutes + extraMinutes - getMinutesElapsed() <= 0)
                action.run();
            else
                reschedule();
        }
        
        /**
         * Any pending alarm is cancelled first, so at most one is outstanding at a time. When
         * armed, a new alarm is set for getMinutesToFire minutes from now.
         */
        private void reschedule() {
            if(alarmIntent != null){
                alarmManager.cancel(alarmIntent);
                alarmIntent = null;
            }            
            
            if(isArmed()){
                Intent intent = new Intent(AUTO_DEACTIVATE);    
                // Uses the same action and request code 0 every time.
                alarmIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
                // With 15 minutes left, the alarm is set 900000 ms ahead.
                alarmManager.set(AlarmManager.RTC_WAKEUP, 
                        System.currentTimeMillis() + getMinutesToFire() * 60 * 1000,
                        alarmIntent);
            }
            
        }
        
        @Override
        public boolean isArmed(){
            return enabled && 0 < stopwatchStart;
        }
        
        @Override
        public int getMinutesToFire() {
            // For example, minutes 30, extra 5 and elapsed 12 give 23. A result of zero or less
            // while armed runs the timeout action from inside this getter.
            int minutesToFire = minutes + extraMinutes - getMinutesElapsed();
            if(minutesToFire <= 0 && isArmed())
                action.run();
            return minutesToFire;
        }
        
        /**
         * Returns whole minutes, truncated; for example 179999 ms gives 2.
         */
        public int getMinutesElapsed(){
            long currentMillis = System.currentTimeMillis();
            long elapsedMillis = currentMillis - stopwatchStart;
            long elapsedSeconds = elapsedMillis / 1000;
            return (int)(elapsedSeconds / 60);
        }
        
    }

    /**
     * Caches the status before rebroadcasting, so listeners that call getConnectivityStatus see
     * the new value.
     */
    private final Listener<SimpleEvent<SharingInfo>> connectivityStatusChanged = new SimpleEventListenerAdapter<SharingInfo>() {
        @Override
        public void notify(SharingInfo value, String eventName) {
            connectivityStatus = value.getNetworkStatus();
            updateEventDispatcher.broadcast(value, eventName);
        }
    };

    private final Listener<SimpleEvent<SharingInfo>> sharingStatusChanged = new SimpleEventListenerAdapter<SharingInfo>() {
        @Override
        public void notify(SharingInfo value, String eventName) {
            NetworkStatus status = value.getNetworkStatus();
            // Only an OK status stores its volume, truncated from the double to whole bytes. The
            // constructor reads this key back into the service.
            if(StatusLevel.OK == status.getLevel()){
                SharedPreferences preferences = storage.getSharedPreferences();
                Editor editor = preferences.edit();
                editor.putLong(SettingsAttributes.SHARING_VOLUME_BYTES, (long)status.getVolume().getValue());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }            
            
            sharingStatus = status;
            updateEventDispatcher.broadcast(value, eventName);
        }
    };
    
    /**
     * A change to any key reloads all settings.
     */
    private final OnSharedPreferenceChangeListener preferencesChanged = new  
            OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            updateSettings();
        }
    };

    private final PasswordGenerator passwordGenerator = new PasswordGenerator();
    private final Storage storage;
    private final SimpleEventDispatcher<Object> updateEventDispatcher = new SimpleEventDispatcher<Object>();
    private final TetheringService service;
    /**
     * Both statuses start as empty NONE statuses, so the getters do not return null before the
     * first event.
     */
    private NetworkStatus sharingStatus = new NetworkStatus();
    private NetworkStatus connectivityStatus = new NetworkStatus();
    private final AutoDeactivationImp autoDeactivation;

    public TetheringControllerImp(final BeetApplication application) {
        this.storage = new Storage(application);       
        this.service = new TetheringServiceImp(application);
        
        service.onConnectivityStatusChanged().addListener(connectivityStatusChanged);
        service.onSharingStatusChanged().addListener(sharingStatusChanged);
        
        storage.getSharedPreferences().registerOnSharedPreferenceChangeListener(preferencesChanged);
        
        // autoDeactivation is still null at this point, which is why updateSettings checks for
        // null. The timer is configured explicitly once it has been created below.
        updateSettings();
        // loadActiveState returns false unless a subclass overrides it, so the service starts
        // inactive.
        service.setActive(loadActiveState());
        
        SharedPreferences preferences = storage.getSharedPreferences();
        // Restores the saved counters, using 0 bytes when a key is absent.
        service.setVolume(preferences.getLong(SettingsAttributes.CONNECTIVITY_VOLUME_BYTES, 0), preferences.getLong(SettingsAttributes.SHARING_VOLUME_BYTES, 0));
        
        // The timeout action turns sharing off through setActive, which also stops the timer, and
        // then shows a system message.
        autoDeactivation = new AutoDeactivationImp(application, new Runnable() {
            @Override
            public void run() {
                setActive(false);
                application.displaySystemMessage("SystemMessage.HotspotTurnedOff");
            }
        });
        autoDeactivation.configure(getSettings().isAutoDeactivateEnabled(), getSettings().getAutoDeactivateMinutes());
        // Starts or stops the timer to match the service's current state.
        syncActive();
    }

    @Override
    public boolean isActive() {
        return service.isActive();
    }
    
    public AutoDeactivation getAutoDeactivation() {
        return autoDeactivation;
    }
    
    @Override
    public void setActive(boolean value) {
        service.setActive(value);
        // The timer follows the service. Starting resets the elapsed time and any extensions;
        // stopping cancels the alarm.
        syncActive();
    }

    @Override
    public void requestRapidUpdates() {
        service.requestRapidUpdates();
    }

    @Override
    public void unrequestRapidUpdates() {
        service.unrequestRapidUpdates();
    }

    @Override
    public NetworkStatus getConnectivityStatus() {
        return connectivityStatus;
    }

    @Override
    public NetworkStatus getSharingStatus() {
        return sharingStatus;
    }

    @Override
    public Settings getSettings() {
        return service.getSettings();
    }
    
    /**
     * Clears both counters in the service. The stored sharing volume is overwritten only when the
     * next OK sharing status arrives.
     */
    public void resetVolume(){
        service.setVolume(0,0);
    }
   
    @Override
    public ListenerSupport<SimpleEvent<Object>> onUpdate() {
        return updateEventDispatcher;
    }
    
    @Override
    public void close() {
        service.close();
        // Releases what the constructor registered and any pending alarm.
        storage.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferencesChanged);
        autoDeactivation.stop();
        autoDeactivation.context.unregisterReceiver(autoDeactivation.alarmHandler);
    }
    
    /**
     * Fills a blank password with a generated one and a blank SSID with the device model, and
     * saves only when one of these changed. A period of zero or less is replaced with the default
     * but does not count as a change, so on its own it is neither saved nor reported as a change.
     */
    protected boolean checkSettings(Settings settings) {
        boolean changed = false;
        if (StringHelpers.isEmpty(settings.getPassword())) {
            settings.setPassword(passwordGenerator.createPassword());
            changed = true;
        }

        if (StringHelpers.isEmpty(settings.getSsid())) {
            settings.setSsid(getDeviceName());
            changed = true;
        }
        
        if (settings.getAutoDeactivateMinutes() <= 0) {
            settings.setAutoDeactivateMinutes(SettingsAttributes.DEFAULT_AUTO_DEACTIVATE_MINUTES);
        }
        
        if (changed) {
            storage.saveSettings(settings);
        }

        return changed;
    }    

    protected String getDeviceName() {
        return Build.MODEL;
    }
    
    /**
     * Loads the stored settings, fills in defaults and applies them. The timer is then
     * reconfigured from getSettings, which reads the settings back from the service.
     */
    private void updateSettings() {
        setSettings(storage.loadSettings());
        if(autoDeactivation != null){
            autoDeactivation.configure(getSettings().isAutoDeactivateEnabled(), getSettings().getAutoDeactivateMinutes());
        }
    }
    
    private void setSettings(Settings settings) {
        checkSettings(settings);

        final Settings current = getSettings();

        // Calls setSettings only when the loaded settings differ from the service's current ones,
        // so a reload with no changes does not reach the service.
        if (!Safe.equals(current, settings)) {
            service.setSettings(settings);
        }
    }
    
    private void syncActive(){        
        if(isActive()){
            autoDeactivation.start();
        }else{
            autoDeactivation.stop();
        }
    }
    
    /**
     * Always false here, so construction leaves sharing off.
     */
    protected boolean loadActiveState() {
        return false;
    }  
    
}
