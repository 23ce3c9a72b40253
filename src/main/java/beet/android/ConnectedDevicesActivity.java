/*
 * Lists the clients on the tethered network and refreshes the list whenever the tethering
 * controller reports an update. Update events are delivered on the UI thread; each one starts an
 * AsyncTask that resolves client names in the background and then hands the list to the adapter.
 * When the tethered interface has an IPv4 address, an mDNS resolver is also polled every three
 * seconds through a self-reposting Handler runnable. The update listener lives from onCreate to
 * onDestroy, while rapid updates are requested only between onResume and onPause.
 */
package beet.android;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;

import bamboo.core.event.SimpleEventListenerAdapter;

import beet.android.net.MdnsNameResolver;
import beet.android.net.NetUtils;
import beet.android.service.Client;
import beet.android.service.SharingInfo;
import beet.android.service.TetheringController;
import beet.android.ui.ConnectedDevicesAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectedDevicesActivity extends Activity
{
    /**
     * Delay between mDNS polls, in milliseconds.
     */
    private static final int intervalMillis = 3000;

    private static final Logger log = LoggerFactory.getLogger(ConnectedDevicesActivity.class);

    private ListView connectedDevices;
    private MdnsNameResolver mdnsNameResolver;

    private SyncControlsAsyncTask syncControlsAsyncTask;

    /**
     * Routes listener callbacks to the UI thread, so syncControlsAsyncTask is read and written on
     * one thread only, and AsyncTask.execute is called on the UI thread as it must be.
     */
    private final Executor uiThread = new Executor()
    {
        @Override
        public void execute(Runnable command)
        {
            runOnUiThread(command);
        }
    };
    private final SimpleEventListenerAdapter<Object> controllerChanged = new SimpleEventListenerAdapter<Object>(uiThread)
    {
        @Override
        public void notify(Object object, String description)
        {
            // Updates that arrive while a task is running are dropped, not queued; for example, if
            // three updates arrive during one resolution pass, only the first is processed, and
            // the next update after it finishes starts a fresh task.
            if ((syncControlsAsyncTask == null) ||
                syncControlsAsyncTask.getStatus().equals(AsyncTask.Status.FINISHED))
            {
                syncControlsAsyncTask = new SyncControlsAsyncTask();
                // Resolve the tethered clients off the UI thread.
                syncControlsAsyncTask.execute((SharingInfo)  object);
            }
        }
    };

    private final Handler handler = new Handler();
    /**
     * Each run schedules the next one, so polling continues until onDestroy removes the callback.
     */
    private final Runnable mdnsResolverRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mdnsNameResolver.checkForNames();
            handler.postDelayed(mdnsResolverRunnable, intervalMillis);
        }
    };

    BeetApplication getBeetApplication()
    {
        return (BeetApplication) getApplication();
    }

    TetheringController getTetheringController()
    {
        return getBeetApplication().getTetheringController();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connected_devices);

		initializeControls();
        getTetheringController().onUpdate().addListener(
                controllerChanged);
        NetUtils.NetworkInterfaceWrapper tetheredInterface =
                NetUtils.getTetheredNetworkInterface();

        NetUtils.InterfaceAddressWrapper ifAddress =
                NetUtils.getIPv4AddressFromNetworkInterface(tetheredInterface);
        // Without an IPv4 address, the resolver stays null, polling is never started, and each
        // client's resolve receives null.
        mdnsNameResolver = (ifAddress == null) ?
                null :
                new MdnsNameResolver(ifAddress.getAddress());
        if (mdnsNameResolver != null)
            handler.post(mdnsResolverRunnable);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Paired with the call in onPause, so rapid updates are requested only while the activity
        // is in the foreground.
        getTetheringController().requestRapidUpdates();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        getTetheringController().unrequestRapidUpdates();
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering the listener and removing the runnable stop the update callbacks and end
        // the polling loop once the activity is destroyed.
        getTetheringController().onUpdate().removeListener(
                controllerChanged);
        handler.removeCallbacks(mdnsResolverRunnable);
        super.onDestroy();
    }

    /**
     * Get a reference to the device list and give it an empty adapter.
     */
	private void initializeControls() 
	{
        // The list starts empty and is replaced on the first controller update.
        List<Client> deviceList = new ArrayList<Client>();
		connectedDevices = (ListView) findViewById(R.id.connectedDevices);
		connectedDevices.setAdapter(new ConnectedDevicesAdapter(
		        getApplicationContext(), 
                deviceList));
	}
    /**
     * Update all controls to reflect the current state of the status
     * object that was passed as the result of an AsyncTask.
     */
	private void syncControls(SharingInfo info) 
	{
	    List<Client> deviceList = info.getClients();
        if (connectedDevices != null)
        {
            ((ConnectedDevicesAdapter) connectedDevices.getAdapter()).setDeviceList(deviceList);
        }
	}

    /**
     * Resolves client names in the background, then updates the display.
     */
    class SyncControlsAsyncTask extends AsyncTask<SharingInfo, Void, SharingInfo>
    {
        @Override
        protected SharingInfo doInBackground(SharingInfo... infos)
        {
            // Only the first argument is used; the listener always passes exactly one SharingInfo.
            SharingInfo info = infos[0];

            // Resolution may take some time.
            List<Client> deviceList = info.getClients();
            for (Client client : deviceList)
            {
                // Resolution runs on the background thread and reads mdnsNameResolver, which is
                // set once in onCreate.
                client.resolve(mdnsNameResolver);
            }
            return info;
        }

        @Override
        protected void onPostExecute(SharingInfo info)
        {
            // Update the display after resolving names.
            syncControls(info);
        }
    }
}
