/*
 * Runs a Wi-Fi hotspot that shares a mobile uplink, and publishes two recurring status reports:
 * one for the uplink and one for the hotspot. The constructor builds two Trigger timers. Each
 * timer's action recomputes a NetworkStatus, pairs it with the clients read from the ARP table,
 * and broadcasts it through its dispatcher. System broadcasts and calls to setActive, setSettings
 * and requestRapidUpdates wake the timers early. setActive drives activate and deactivate, while
 * the hotspot-state broadcast keeps the active flag in step and restarts the hotspot after a
 * settings change. Settings must be supplied before activation, and close unregisters the receiver
 * and stops both timers.
 */
package beet.android.tethering;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import bamboo.core.event.SimpleEventDispatcher;
import bamboo.core.helpers.Safe;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.MessageFormatting;
import bamboo.time.Clock;
import bamboo.time.Timestamp;

import beet.android.BeetApplication;
import beet.android.net.NetUtils;
import beet.android.service.Amount;
import beet.android.service.Client;
import beet.android.service.NetworkStatus;
import beet.android.service.Settings;
import beet.android.service.SharingInfo;
import beet.android.service.StatusLevel;
import beet.android.service.TetheringService;

import com.google.common.base.Supplier;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TetheringServiceImp implements TetheringService, Closeable {
    final static Logger log = LoggerFactory.getLogger(TetheringServiceImp.class);

    /**
     * Re-run intervals for each timer: the rapid pair (10 s connectivity, 3 s sharing) applies
     * while any rapid-update request is outstanding, and the slow pair (5 min, 1 min) applies
     * otherwise.
     */
    private static final long RAPID_UPDATE_CONNECTIVITY_STATUS_MILLIS = 10000;
    private static final long RAPID_UPDATE_SHARING_STATUS_MILLIS = 3000;
    private static final long SLOW_UPDATE_CONNECTIVITY_STATUS_MILLIS = 300000;
    private static final long SLOW_UPDATE_SHARING_STATUS_MILLIS = 60000;

    /**
     * Unit labels handed to Amount for the throughput and volume figures in the statuses.
     */
    final String throughputUnit = "bit/s";
    final String volumeUnit = "Bytes";

    private final BeetApplication application;

    private final SimpleEventDispatcher<SharingInfo> connectivityStatusChangeDispatcher =
            new SimpleEventDispatcher<SharingInfo>();
    private final SimpleEventDispatcher<SharingInfo> sharingStatusChangeDispatcher =
            new SimpleEventDispatcher<SharingInfo>();
    /**
     * Maps system broadcasts onto the timers: Wi-Fi and connectivity changes refresh the uplink
     * status at once, and hotspot state changes go through onWifiApStateChange. Other actions the
     * filter admits fall through with no effect.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                updateConnectivityStatusTrigger.wakeUp();
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                updateConnectivityStatusTrigger.wakeUp();
            } else if ("android.net.wifi.WIFI_AP_STATE_CHANGED".equals(action)) {
                // Missing extras default to -1.
                int previousWifiState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, -1);
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);
                onWifiApStateChange(previousWifiState, wifiState);
            }
        }
    };
    private final WifiManager wifiManager;
    private final ConnectivityManager connectivityManager;
    private final TelephonyManager telephonyManager;
    private final WifiApManager accessPointManager;
    private final MessageFormatting messageFormatting;
    private final Clock clock;

    /**
     * Set by setActive and also by onWifiApStateChange when a hotspot enabled or disabled
     * broadcast arrives.
     */
    private boolean active; // access point active state
    /**
     * Time of the last activation attempt; determineSharingStatus measures its activating and
     * timeout windows from it.
     */
    private Timestamp activationTime;
    private Settings settings;
    private final Trigger updateConnectivityStatusTrigger;
    private final Trigger updateSharingStatusTrigger;
    private NetworkStatus connectivityStatus;
    private NetworkStatus sharingStatus;
    /**
     * Count of outstanding requestRapidUpdates calls; any non-zero value selects the rapid
     * intervals.
     */
    private int rapidUpdatesRequests;
    /**
     * Running shared-volume total reported in the sharing status; setVolume seeds it and each
     * traffic sample adds to it while the hotspot is enabled.
     */
    private long sharingTargetNetworkVolumeBytes;
    private long currentThroughputBps;
    /**
     * Uplink volume, reported unchanged in the connectivity status; only setVolume writes it.
     */
    private long sharingSourceNetworkVolumeBytes;
    /**
     * Traffic sampling state: calibrationTime is the wall-clock time of the last sample (0 means
     * not yet calibrated), baseVolumeBytes the counter reading at calibration, and volumeBytes the
     * volume since calibration as of the last sample.
     */
    private long calibrationTime;
    private long baseVolumeBytes;
    private long volumeBytes;
    /**
     * Whether Wi-Fi client mode was on before activate switched it off, so deactivate can turn it
     * back on.
     */
    private boolean wifiWasEnabled;
    /**
     * Set when the SSID or password changes while the hotspot is on; the disabled broadcast then
     * reactivates with the new settings.
     */
    private boolean restartAp;

    public TetheringServiceImp(BeetApplication application) {
        this.application = application;
        this.wifiManager = getWifiManager(application);
        this.connectivityManager = getConnectivityManager(application);
        this.telephonyManager = getTelephonyManager(application);
        this.accessPointManager = new WifiApManager(wifiManager);
        this.messageFormatting = application.getInjector().getInstance(MessageFormatting.class);
        this.clock = application.getInjector().getInstance(Clock.class);
        this.sharingTargetNetworkVolumeBytes = 0;
        // Starts from the hotspot's actual state, so a hotspot that is already running counts as
        // active.
        this.active = accessPointManager.isWifiApEnabled();
        // Each run recomputes the uplink status and broadcasts it. The interval supplier is read
        // on every reschedule, so a change in rapid requests takes effect from the next run.
        this.updateConnectivityStatusTrigger = new Trigger(new Runnable() {
            @Override
            public void run() {
                connectivityStatus = determineConnectivityStatus();
                SharingInfo sharingInfo = new SharingInfo(connectivityStatus, getConnectedDevices());
                connectivityStatusChangeDispatcher.broadcast(sharingInfo, "");
            }
        }, new Supplier<Long>() {
            @Override
            public Long get() {
                return areRapidUpdatesRequested() ?
                        RAPID_UPDATE_CONNECTIVITY_STATUS_MILLIS :
                        SLOW_UPDATE_CONNECTIVITY_STATUS_MILLIS;
            }
        });
        this.updateSharingStatusTrigger = new Trigger(new Runnable() {
            @Override
            public void run() {
                sharingStatus = determineSharingStatus();
                SharingInfo sharingInfo = new SharingInfo(sharingStatus, getConnectedDevices());
                sharingStatusChangeDispatcher.broadcast(sharingInfo, "");
            }
        }, new Supplier<Long>() {
            @Override
            public Long get() {
                return areRapidUpdatesRequested() ?
                        RAPID_UPDATE_SHARING_STATUS_MILLIS :
                        SLOW_UPDATE_SHARING_STATUS_MILLIS;
            }
        });
        // Registered last because the receiver calls wakeUp on the timers, which must already
        // exist.
        registerBroadcastReceiver();
    }

    @Override
    public void close() {
        // The receiver goes first so that no broadcast can post a timer callback again after the
        // timers are stopped.
        unregisterBroadcastReceiver();
        updateConnectivityStatusTrigger.stop();
        updateSharingStatusTrigger.stop();
    }

    // access point control ------------------------------------------------------------------------

    private void activate() {
        // determineSharingStatus reports these cases as not available.
        if (null == wifiManager || !isWifiApCapable()) {
            return;
        }
        // Wi-Fi client mode is turned off before the hotspot is enabled, and its prior state is
        // remembered for deactivate.
        this.wifiWasEnabled = wifiManager.isWifiEnabled();
        if (wifiWasEnabled) {
            wifiManager.setWifiEnabled(false);
        }
        // Clearing the flag here ends a restart cycle begun by setSettings.
        this.restartAp = false;
        boolean isNew = false;
        // Reuses the stored hotspot configuration if there is one, otherwise adds a new network.
        // Settings must be non-null by now, since their SSID and password are read.
        WifiConfiguration config = accessPointManager.getWifiApConfiguration();
        if (null == config) {
            config = new WifiConfiguration();
            isNew = true;
        }
        updateWifiConfiguration(config, settings.getSsid(), settings.getPassword());
        if (isNew) {
            wifiManager.addNetwork(config);
        } else {
            wifiManager.updateNetwork(config);
        }
        wifiManager.saveConfiguration();
        try {
            // The attempt time is taken before enabling, so the activating window in
            // determineSharingStatus starts even if the call throws.
            activationTime = clock.getTime();
            boolean result = accessPointManager.setWifiApEnabled(config, true);
            log.info("enable access point result " + result);
        } catch (Exception exc) {
            log.error("cannot enable access point", exc);
        }
    }

    /**
     * Fills config for a visible WPA/WPA2 personal network that allows both CCMP and TKIP ciphers.
     */
    void updateWifiConfiguration(WifiConfiguration config, String ssid, String password) {
        config.SSID = ssid;
        config.hiddenSSID = false;
        config.preSharedKey = password;
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        int keyMgmt = WifiConfiguration.KeyMgmt.WPA_PSK;
        // WPA2_PSK is read reflectively from KeyMgmt; where that field does not exist, the WPA_PSK
        // value set above stays.
        try {
            keyMgmt = WifiConfiguration.KeyMgmt.class.getField("WPA2_PSK").getInt(null);
        } catch (Exception ignore) {
            // use WPA_PSK
        }
        config.allowedKeyManagement.set(keyMgmt);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
    }

    /**
     * Disables the hotspot using its stored configuration, then restores Wi-Fi client mode if
     * activate had turned it off.
     */
    private void deactivate() {
        WifiConfiguration config = accessPointManager.getWifiApConfiguration();
        if (null != config) {
            try {
                boolean result = accessPointManager.setWifiApEnabled(config, false);
                log.info("enable access point result " + result);
            } catch (Exception exc) {
                log.error("cannot enable access point", exc);
            }
        }
        if (wifiWasEnabled) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Each of these three lookups logs the error and returns null instead of throwing when the
     * system service cannot be obtained.
     */
    WifiManager getWifiManager(Context context) {
        WifiManager wifiManager;
        try {
            wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        } catch (RuntimeException exc) {
            log.error("cannot access WIFI", exc);
            wifiManager = null;
        }
        return wifiManager;
    }

    ConnectivityManager getConnectivityManager(Context context) {
        ConnectivityManager connectivityManager;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (RuntimeException exc) {
            log.error("cannot access connectivity", exc);
            connectivityManager = null;
        }
        return connectivityManager;
    }

    TelephonyManager getTelephonyManager(Context context) {
        TelephonyManager telephonyManager;
        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (RuntimeException exc) {
            log.error("cannot access telephony", exc);
            telephonyManager = null;
        }
        return telephonyManager;
    }

    /**
     * Returns true as soon as one available network of mobile type is found.
     */
    private boolean hasMobile() {
        boolean result = false;
        for (NetworkInfo networkInfo : connectivityManager.getAllNetworkInfo()) {
            if (networkInfo.isAvailable() &&
                    networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Both a mobile network and hotspot support are required; activate and determineSharingStatus
     * gate on this.
     */
    private boolean isWifiApCapable() {
        return hasMobile() && accessPointManager.isWifiApAvailable();
    }

    /**
     * Acts only on the two completed transitions, ENABLING to ENABLED and DISABLING to DISABLED;
     * every call then refreshes the sharing status.
     */
    private void onWifiApStateChange(int previousWifiState, int wifiState) {
        if (WifiApManager.WIFI_AP_STATE_ENABLING == previousWifiState
                && WifiApManager.WIFI_AP_STATE_ENABLED == wifiState) {
            // A freshly enabled hotspot restarts traffic measurement, because a zero
            // calibrationTime makes the next sample rebase.
            calibrationTime = 0;
            baseVolumeBytes = 0;
            if (!isActive()) {
                active = true;
            }
        }
        if (WifiApManager.WIFI_AP_STATE_DISABLING == previousWifiState
                && WifiApManager.WIFI_AP_STATE_DISABLED == wifiState) {
            if (isActive()) {
                active = false;
            }
            // Second half of the restart cycle: setSettings turned the hotspot off with restartAp
            // set, and here it is turned back on with the new settings. setActive(false) already
            // cleared active, so setActive(true) does run activate.
            if (restartAp) {
                setActive(true);
            }
        }
        updateSharingStatusTrigger.wakeUp();
    }

    // broadcast receiver --------------------------------------------------------------------------

    private void registerBroadcastReceiver() {
        // Of these actions, onReceive acts only on the Wi-Fi state, connectivity and hotspot state
        // actions.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        application.registerReceiver(broadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        application.unregisterReceiver(broadcastReceiver);
    }

    // service implementation ----------------------------------------------------------------------

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void setActive(boolean active) {
        // Acts only on a real change, so repeated calls with the same value neither re-enable nor
        // re-disable the hotspot.
        if (active != this.active) {
            this.active = active;
            if (active) {
                activate();
            } else {
                deactivate();
            }
            updateSharingStatusTrigger.wakeUp();
        }
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public void setSettings(Settings settings) {
        // The hotspot needs rebuilding for the first settings, or when the SSID or password
        // differs; other setting changes are only stored.
        boolean softApChanged = this.settings == null ||
                !Safe.equals(settings.getSsid(), this.settings.getSsid()) ||
                !Safe.equals(settings.getPassword(), this.settings.getPassword());
        this.settings = settings;
        if (softApChanged) {
            // An active hotspot is switched off with restartAp set, and onWifiApStateChange turns
            // it back on once it reports disabled.
            if (isActive()) {
                restartAp = true;
                setActive(false);
            } else {
                updateSharingStatusTrigger.wakeUp();
            }
        }
    }

    @Override
    public void requestRapidUpdates() {
        // Should be paired with unrequestRapidUpdates. Both timers run at once, so rapid mode
        // starts without waiting out a slow interval.
        rapidUpdatesRequests++;
        updateSharingStatusTrigger.wakeUp();
        updateConnectivityStatusTrigger.wakeUp();
    }

    @Override
    public void unrequestRapidUpdates() {
        // No timer is woken; the slow intervals return from each timer's next reschedule.
        rapidUpdatesRequests--;
    }

    public boolean areRapidUpdatesRequested() {
        return rapidUpdatesRequests != 0;
    }

    @Override
    public void setVolume(long connectivityVolumeBytes, long sharingVolumeBytes) {
        this.sharingSourceNetworkVolumeBytes = connectivityVolumeBytes;
        this.sharingTargetNetworkVolumeBytes = sharingVolumeBytes;
    }

    @Override
    public SimpleEventDispatcher<SharingInfo> onConnectivityStatusChanged() {
        return connectivityStatusChangeDispatcher;
    }

    @Override
    public SimpleEventDispatcher<SharingInfo> onSharingStatusChanged() {
        return sharingStatusChangeDispatcher;
    }

    /**
     * Builds a status with only a level and info text: empty names, no amounts and zero clients.
     */
    private NetworkStatus status(StatusLevel level, String info) {
        return new NetworkStatus(level, "", info, "", "", null, null, null, 0);
    }

    private NetworkStatus none() {
        return status(StatusLevel.NONE, "");
    }

    private NetworkStatus inactive() {
        return status(StatusLevel.NONE, messageFormatting.format("Service.Inactive"));
    }

    private NetworkStatus timeout(String system) {
        return status(StatusLevel.ERROR, messageFormatting.format("Service.SubSystemTimeout", system));
    }

    private NetworkStatus error(String system, String reason) {
        return status(StatusLevel.ERROR, messageFormatting.format("Service.SubSystemFailure", system, reason));
    }

    private NetworkStatus notAvailable() {
        return status(StatusLevel.ERROR, messageFormatting.format("Failure.SystemNotAvailable"));
    }

    /**
     * Null settings give NONE, and no active network gives inactive. A connected Wi-Fi uplink is
     * NOTSHAREABLE with its SSID as provider, and any other connected type is OK with the operator
     * name. The info text names the provider, or the network type when the provider is empty.
     */
    private NetworkStatus determineConnectivityStatus() {
        NetworkStatus status;
        if (null == settings) {
            status = none();
        } else {
            NetworkInfo sourceAdapter = connectivityManager.getActiveNetworkInfo();
            if (null == sourceAdapter) {
                status = inactive();
            } else {
                String system = sourceAdapter.getTypeName();
                if (sourceAdapter.isConnected()) {
                    String provider = "";
                    StatusLevel level = StatusLevel.NONE;
                    if (ConnectivityManager.TYPE_WIFI == sourceAdapter.getType()) {
                        level = StatusLevel.NOTSHAREABLE;
                        if (null != wifiManager) {
                            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                            if (null != wifiInfo) {
                                provider = wifiInfo.getSSID();
                            }
                        }
                    } else {
                        level = StatusLevel.OK;
                        if (null != telephonyManager) {
                            provider = telephonyManager.getNetworkOperatorName();
                        }
                    }
                    String info;
                    if (StringHelpers.isEmpty(provider)) {
                        info = messageFormatting.format("Service.ConnectedVia", system);
                    } else {
                        info = messageFormatting.format("Service.ConnectedTo", provider);
                    }
                    status = new NetworkStatus(level, "", info, system, provider, Amount.NULL, Amount.NULL,
                            new Amount(sharingSourceNetworkVolumeBytes, volumeUnit), 0);
                } else {
                    // For a network that is not connected, connecting, disconnected and
                    // disconnecting map to fixed messages. Any other state becomes an error
                    // carrying the system's reason, or a timeout when no reason is given.
                    NetworkInfo.State state = sourceAdapter.getState();
                    switch (state) {
                        case CONNECTING:
                            status = status(StatusLevel.CONNECTING, messageFormatting.format("Service.Connecting"));
                            break;
                        case DISCONNECTED:
                        case DISCONNECTING:
                            status = status(StatusLevel.NONE, messageFormatting.format("Service.NotConnected"));
                            break;
                        default:
                            String problem = sourceAdapter.getReason();
                            if (StringHelpers.isEmpty(problem)) {
                                status = timeout(system);
                            } else {
                                status = error(system, problem);
                            }
                            break;
                    }
                }
            }
        }
        return status;
    }

    /**
     * Checks in order: no settings, not active, no Wi-Fi manager or no hotspot capability, hotspot
     * not yet enabled, and finally the live figures.
     */
    private NetworkStatus determineSharingStatus() {
        NetworkStatus status;
        if (null == settings) {
            status = none();
        } else if (!isActive()) {
            status = inactive();
        } else {
            String adapterName = "WIFI";
            if (null == wifiManager) {
                log.info("no wifi manager");
                status = notAvailable();
            } else if (!isWifiApCapable()) {
                status = notAvailable();
            } else if (!accessPointManager.isWifiApEnabled()) {
                // The hotspot was requested but is not up. Under 10 s since the attempt shows
                // Activating, 10 to 30 s shows RetryActivate, and beyond that it is a timeout. For
                // example, 12000 ms after activation gives RetryActivate; with no recorded attempt
                // the elapsed time is Long.MAX_VALUE, so the result is a timeout.
                Timestamp now = clock.getTime();
                long timeSinceActivation;
                if (null == activationTime) {
                    timeSinceActivation = Long.MAX_VALUE;
                } else {
                    timeSinceActivation = now.minusInMillis(activationTime);
                }
                if (timeSinceActivation < 10000) {
                    status = status(StatusLevel.CONNECTING, messageFormatting.format("Service.Activating"));
                } else if (timeSinceActivation < 30000) {
                    status = status(StatusLevel.CONNECTING, messageFormatting.format("Service.RetryActivate"));
                } else {
                    status = timeout(adapterName);
                }
            } else {
                List<Client> clients = getConnectedDevices();
                String info;
                Amount sharedThroughput, sharedVolume;
                // Sampling here also refreshes currentThroughputBps, so the reported throughput
                // covers the span since the previous sharing refresh.
                sharingTargetNetworkVolumeBytes += sampleAndReturnDiffVolumeBytes();
                sharedThroughput = new Amount(currentThroughputBps, throughputUnit);
                sharedVolume = new Amount(sharingTargetNetworkVolumeBytes, volumeUnit);
                sharedThroughput.rescale(4);
                sharedVolume.rescale(5);
                String ssid = getSettings().getSsid();
                info = messageFormatting.format("Service.ActiveAs", ssid);
                status = new NetworkStatus(StatusLevel.OK, "", info,
                        adapterName, ssid, sharedThroughput, Amount.NULL, sharedVolume, clients.size());
            }
        }
        return status;
    }

    /**
     * Reads /proc/net/arp and returns one Client, with MAC and IP, per entry on the tethered
     * interface whose flags have bit 0x2 set. With no tethered interface the list is empty; on a
     * read error it holds whatever was read before the error.
     */
    private List<Client> getConnectedDevices() {
        NetUtils.NetworkInterfaceWrapper tetheredNetworkInterface = NetUtils.getTetheredNetworkInterface();
        List<Client> clients = new ArrayList<Client>();
        if (null != tetheredNetworkInterface) {
            BufferedReader reader = null;
            try {
                File file = new File("/proc/net/arp");
                reader = new BufferedReader(new FileReader(file), 1000);
                String line;
                while (null != (line = reader.readLine())) {
                    // Columns are split on runs of spaces. The header line also yields six or more
                    // fields, but its flags column does not start with 0x, so it is skipped.
                    String[] splitted = line.split(" +");
                    if (null != splitted && splitted.length >= 6) {
                        // IP address       HW type     Flags       HW address            Mask     Device
                        // 192.168.18.11    0x1         0x2         xx:xx:xx:xx:xx:xx      *        tiwlan0
                        String flagStr = splitted[2];
                        String macStr = splitted[3];
                        String deviceName = splitted[5];
                        if (deviceName.equals(tetheredNetworkInterface.getName()) &&
                                flagStr.matches("0x.+") &&
                                macStr.matches("..:..:..:..:..:..")) {
                            // Flags are hex after the 0x prefix; for example, 0x2 parses to 2 and
                            // passes the bit test, while 0x0 does not.
                            int flags = Integer.parseInt(flagStr.substring(2), 16);
                            if (0x2 == (flags & 0x2)) {
                                Client client = new Client(macStr, splitted[0]);
                                clients.add(client);
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                log.error("cannot count connected devices", exc);
            } finally {
                Safe.close(reader);
            }
        }
        return clients;
    }

    /**
     * Volume is total device traffic minus mobile traffic, in both directions. If calibrationTime
     * is zero or the counter has dropped, this rebases and returns 0. Otherwise it returns the
     * growth since the last sample and sets throughput in bit/s. For example, base 1,000,000,
     * previous volume 0 and a reading of 1,500,000 after 2000 ms give a diff of 500,000 and
     * 8*500000*1000/2000 = 2,000,000 bit/s.
     */
    private long sampleAndReturnDiffVolumeBytes() {
        long absVolumeBytes =
                TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes() -
                        (TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes());
        long diffVolumeBytes;
        if (0 == calibrationTime || absVolumeBytes < baseVolumeBytes) {
            calibrationTime = System.currentTimeMillis();
            baseVolumeBytes = absVolumeBytes;
            volumeBytes = 0;
            currentThroughputBps = 0;
            diffVolumeBytes = 0;
        } else {
            long lastMeasuredVolumeBytes = volumeBytes;
            volumeBytes = absVolumeBytes - baseVolumeBytes;
            diffVolumeBytes = volumeBytes - lastMeasuredVolumeBytes;
            long newCalibrationTime = System.currentTimeMillis();
            long millis = newCalibrationTime - calibrationTime;
            // A zero elapsed time yields 0 instead of dividing by zero.
            currentThroughputBps = millis == 0 ? 0 : 8 * diffVolumeBytes * 1000 / millis;
            calibrationTime = newCalibrationTime;
        }
        return diffVolumeBytes;
    }

    /**
     * Repeating timer on an Android Handler: the action runs, logs any exception, then posts
     * itself again after interval.get() milliseconds. The Handler binds to the Looper of the
     * thread that creates it, so actions run on that thread.
     */
    static class Trigger {

        private final Handler handler = new Handler();
        private final Runnable action;
        private final Supplier<Long> interval;

        public Trigger(final Runnable runnable, Supplier<Long> interval) {
            this.action = new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } catch (Exception exc) {
                        log.error("action failed", exc);
                    } finally {
                        reschedule();
                    }
                }
            };
            this.interval = interval;
            // The first run comes one interval after construction, not immediately.
            reschedule();
        }

        /**
         * Drops any pending delayed run and queues the action to run next; the action's own
         * reschedule then restarts the period.
         */
        public void wakeUp() {
            stop();
            handler.post(action);
        }

        public void stop() {
            handler.removeCallbacks(action);
        }

        /**
         * Removing first keeps at most one pending run per trigger.
         */
        public void reschedule() {
            stop();
            handler.postDelayed(action, interval.get());
        }
    }
}
