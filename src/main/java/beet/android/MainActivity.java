/*
 * An activity that shows the hotspot control panel. onCreate builds the views, subscribes
 * controllerChanged to the tethering controller's updates and calls syncControls, which copies the
 * active state, both status LEDs, the traffic statistics and the auto-deactivation info into the
 * views. onResume and onPause request rapid updates only while the activity is in the foreground.
 * A Handler-posted runnable starts LoadNewsAsyncTask every hour; the task checks the app server in
 * the background, saves a device token cookie on first contact, and loads either a news page or a
 * bundled local page into the WebView. Menu items open settings, a share link built from the name,
 * password and token, or the help page.
 */
package beet.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import bamboo.core.attr.Composer;
import bamboo.core.event.SimpleEventListenerAdapter;
import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.Formatting;
import bamboo.core.i18n.MessageFormatting;
import bamboo.core.util.InternalException;

import beet.android.service.AutoDeactivation;
import beet.android.service.NetworkStatus;
import beet.android.service.StatusLevel;
import beet.android.service.TetheringController;

import com.google.inject.Injector;

import java.net.URI;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays the control panel.
 */
public class MainActivity extends Activity
{

	/**
	 * Paths appended to getAppServerBase for the server check, news and help.
	 */
	public static final String CHECK_URI = "/app/check.html";
	public static final String NEWS_URI = "/app/news.html";
	public static final String HELP_URI = "/app/android-help.html";

	/**
	 * One hour in milliseconds, the delay between news reloads.
	 */
	private static final int intervalMillis = 3600000;

	private static final Logger log = LoggerFactory.getLogger(MainActivity.class);

	/**
	 * Assigned in initializeControls; each run opens a fresh ExtendDialog.
	 */
	private Runnable onExtendMinutes;

	/**
	 * Hands each runnable to runOnUiThread, so work passed to it can touch views whatever thread
	 * it starts on.
	 */
	private final Executor uiThread = new Executor()
	{

		@Override
		public void execute(Runnable runnable)
		{
			runOnUiThread(runnable);
		}
	};

	/**
	 * Built with the uiThread executor; each notification resyncs every control from the
	 * controller.
	 */
	private final SimpleEventListenerAdapter<Object> controllerChanged = new SimpleEventListenerAdapter<Object>(
	  uiThread)
	{

		@Override
		public void notify(Object sender, String args)
		{
			syncControls();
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

	Injector getInjector()
	{
		return getBeetApplication().getInjector();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initializeControls();
		// Must be matched by removeListener in onDestroy; otherwise the controller keeps a
		// reference to this activity after it is destroyed.
		getTetheringController().onUpdate().addListener(controllerChanged);
		// An initial sync, so the views show the current state before the first update event
		// arrives.
		syncControls();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with unrequestRapidUpdates in onPause, so rapid updates are requested only while
		// the panel is visible.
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
		// Also removes the pending news reload; loadNewsRunnable reposts itself and would keep
		// running on the handler after the activity is gone.
		getTetheringController().onUpdate().removeListener(controllerChanged);
		handler.removeCallbacks(loadNewsRunnable);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.beet_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items not matched here go to the superclass, and its result is returned.
		boolean handled = true;
		switch (item.getItemId())
		{
			case R.id.settings:
				startActivity(new Intent(this, SettingsActivity.class));
				break;
			case R.id.share:
				share();
				break;
			case R.id.help:
				showHelp();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}

		return handled;
	}

	private void initializeControls()
	{
		ToggleButton toggleSwitch = (ToggleButton) findViewById(R.id.toggleSwitch);
		if (toggleSwitch != null)
			toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// syncControls calls setChecked with the controller's state, and this listener
					// then fires only when that state differs from the button's, passing the same
					// value back to setActive.
					getTetheringController().setActive(isChecked);
				}
			});

		TextView showPassword = (TextView) findViewById(R.id.showPassword);
		Ui.makeHyperLink(showPassword, new Runnable()
		{
			@Override
			public void run()
			{
				showPassword();
			}
		});

		TextView resetVolume = (TextView) findViewById(R.id.resetVolume);
		Ui.makeHyperLink(resetVolume, new Runnable()
		{
			@Override
			public void run()
			{
				resetVolume();
			}
		});

		TextView showDevices = (TextView) findViewById(R.id.showDevices);
		Ui.makeHyperLink(showDevices, new Runnable()
		{
			@Override
			public void run()
			{
				showDevices();
			}
		});

		WebView webView = (WebView) findViewById(R.id.webView);
		if (webView != null)
		{
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					boolean handled = false;
					if (url != null && url.startsWith("http://"))
					{
						view.getContext().startActivity(
						  new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						handled = true;
					}
					return handled;
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
				                            String description, String failingUrl)
				{
					// Any load error replaces the page with the bundled local one for the current
					// language.
					view.loadUrl(getStaticUri());
				}
			});
		}

		// ensure main activity scroller is scrolled to top.
		final ScrollView scroller = (ScrollView) findViewById(R.id.scroller);
		// post defers scrollTo until after layout, when scrolling to the top takes effect.
		scroller.post(new Runnable()
		{
			@Override
			public void run()
			{
				scroller.scrollTo(0, 0);
			}
		});

		TextView extendAutoDeactivate = (TextView) findViewById(R.id.autoDeactivateExtendLabel);
		final Activity activity = this;
		onExtendMinutes = new Runnable()
		{
			@Override
			public void run()
			{
				ExtendDialog extendDialog = new ExtendDialog(activity, getApplication());
				extendDialog.show();
			}
		};
		Ui.makeHyperLink(extendAutoDeactivate, onExtendMinutes);

		// set background
		try
		{
			View content = getWindow().getDecorView().findViewById(android.R.id.content);

			// A decoding failure, whether a RuntimeException or an Error such as OutOfMemoryError,
			// is logged and the default background stays in place.
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.beton1);

			if (bitmap != null)
			{
				Drawable background = new BitmapDrawable(getResources(), bitmap);
				content.setBackgroundDrawable(background);
			}
		} catch (RuntimeException re)
		{
			log.error("cannot load background image", re);
		} catch (Error e)
		{
			log.error("cannot load background image", e);
		}

		// load & refresh news html page
		handler.post(loadNewsRunnable);
	}

	private void syncLedControl(NetworkStatus status, ImageView led, TextView ledInfo)
	{
		// Maps the status level to an LED image and shows the status text next to it.
		led.setImageResource(Ui.getLedImageResource(status.getLevel()));
		ledInfo.setText(status.getInfo());
	}

	private void syncControls()
	{
		TetheringController controller = getTetheringController();
		Formatting formatting = getInjector().getInstance(Formatting.class);

		ToggleButton toggleSwitch = (ToggleButton) findViewById(R.id.toggleSwitch);
		toggleSwitch.setChecked(controller.isActive());

		// LED controls
		NetworkStatus connectivityStatus = controller.getConnectivityStatus();
		syncLedControl(connectivityStatus, (ImageView) findViewById(R.id.imageConnectivityLed),
		  (TextView) findViewById(R.id.labelConnectivityLed));
		NetworkStatus sharingStatus = controller.getSharingStatus();
		syncLedControl(sharingStatus, (ImageView) findViewById(R.id.imageSharingLed),
		  (TextView) findViewById(R.id.labelSharingLed));

		// stats and per-device controls
		TextView connectedDevices = (TextView) findViewById(R.id.connectedDevices);
		TextView throughput = (TextView) findViewById(R.id.throughput);
		TextView volume = (TextView) findViewById(R.id.volume);
		View resetVolume = findViewById(R.id.resetVolume);
		View showDevices = findViewById(R.id.showDevices);

		// Statistics and the per-device links appear only when sharing status is OK; in every
		// other case the texts are cleared and both links are hidden.
		if (sharingStatus.getLevel() == StatusLevel.OK)
		{
			connectedDevices.setText(formatting.format(Integer.valueOf(sharingStatus.getConnectedDevices())));
			throughput.setText(formatting.format(sharingStatus.getMaxThroughput()));
			volume.setText(formatting.format(sharingStatus.getVolume()));
			resetVolume.setVisibility(View.VISIBLE);
			boolean isShowingConnectedDevices = ((BeetApplication) getApplication()).displayConnectedDevices();
			// Example: with the setting on, 0 connected devices hides the link and 2 devices show
			// it; with the setting off it stays hidden.
			if (isShowingConnectedDevices && sharingStatus.getConnectedDevices() > 0)
				showDevices.setVisibility(View.VISIBLE);
			else
				showDevices.setVisibility(View.INVISIBLE);
		} else
		{
			connectedDevices.setText(null);
			throughput.setText(null);
			volume.setText(null);
			resetVolume.setVisibility(View.INVISIBLE);
			showDevices.setVisibility(View.INVISIBLE);
		}

		// Runs after every sync, so the auto-deactivation countdown follows each controller
		// update.
		refresh();
	}

	private void share()
	{
		TetheringController controller = getTetheringController();
		String shareUri = getAppServerBase();

		String name = controller.getSettings().getSsid();
		String password = controller.getSettings().getPassword();
		Storage storage = new Storage(getApplicationContext());

		// The query holds name, password and dt; dt is the stored device token, or null if none
		// has been saved yet.
		String query = StringHelpers.toQuery(Composer
		  .mapOfStrings()
		  .put("name", name)
		  .put("password", password)
		  .put("dt", storage.getSharedPreferences().getString(SettingsAttributes.DEVICE_TOKEN, null))
		  .get());
		// URL_SAFE encoding uses '-' and '_' instead of '+' and '/', and NO_WRAP adds no line
		// breaks, so the query can sit in a path segment.
		shareUri += "/sh/" + Base64.encodeToString(query.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

		// The encoded query becomes the last path segment under /sh/ of the server base, and the
		// URL is opened in an external viewer.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(shareUri));
		startActivity(intent);
	}

	private void showHelp()
	{
		String helpUri = getAppServerBase();

		helpUri += HELP_URI;

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(helpUri));
		startActivity(intent);
	}

	private void showPassword()
	{
		TetheringController controller = getTetheringController();
		TextView passwordView = (TextView) findViewById(R.id.password);
		View showPasswordView = findViewById(R.id.showPassword);
		String password = controller.getSettings().getPassword();

		passwordView.setText(password);
		passwordView.setVisibility(View.VISIBLE);
		showPasswordView.setVisibility(View.INVISIBLE);

		// Hides the password again after 10 seconds; it is posted on a view, so it runs on the UI
		// thread.
		showPasswordView.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				hidePassword();
			}
		}, 10 * 1000);
	}

	private void hidePassword()
	{
		final TextView passwordView = (TextView) findViewById(R.id.password);
		View showPasswordView = findViewById(R.id.showPassword);

		// GONE removes the password from the layout entirely, while the link is toggled with
		// VISIBLE and INVISIBLE.
		passwordView.setVisibility(View.GONE);
		showPasswordView.setVisibility(View.VISIBLE);
	}

	private void resetVolume()
	{
		getTetheringController().resetVolume();
	}

	private void showDevices()
	{
		Intent intent = new Intent(this, ConnectedDevicesActivity.class);
		startActivity(intent);
	}

	private String getAppServerBase()
	{
		// The beet.appServer system property points the app at another server.
		return System.getProperty("beet.appServer", "https://www.app-server.example");
	}

	private void loadNews(String newsUri)
	{
		WebView webView = (WebView) findViewById(R.id.webView);
		if (webView != null)
			try
			{
				// If loadUrl throws, the bundled local page is loaded instead.
				webView.loadUrl(newsUri);
			} catch (Exception e)
			{
				webView.loadUrl(getStaticUri());
			}
	}

	/**
	 * Created by the field initializer on the thread that builds the activity, so runnables posted
	 * to it run on that thread's looper.
	 */
	private final Handler handler = new Handler();

	private final Runnable loadNewsRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			LoadNewsAsyncTask task = new LoadNewsAsyncTask();
			task.execute(getAppServerBase() + CHECK_URI);
			// Reschedules itself every hour (intervalMillis). Each run creates a new
			// task because an AsyncTask executes only once.
			handler.postDelayed(this, intervalMillis);
		}
	};

	class LoadNewsAsyncTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(String... params)
		{
			// Default result: if the check fails or the response has no Location header, the
			// bundled local page is loaded.
			String newsUri = getStaticUri();

			try
			{
				if (params.length > 0)
				{
					URI checkUri = new URI(params[0]);
					HttpParams httpParameters = new BasicHttpParams();
					// Connect and read timeouts of 10000 ms each, so a dead server fails after
					// about 10 seconds rather than blocking the task.
					int timeoutConnection = 10000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					int timeoutSocket = 10000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
					CookieStore cookieStore = httpClient.getCookieStore();

					// build request
					Storage storage = new Storage(getApplicationContext());
					String deviceTokenKey = "dt";
					String deviceTokenValue = storage.getSharedPreferences().getString(SettingsAttributes.DEVICE_TOKEN, "");
					boolean hasDeviceToken = !StringHelpers.isEmpty(deviceTokenValue);
					HttpGet httpRequest = new HttpGet(checkUri);
					// The stored token is sent as a dt cookie only if one exists; without one, a
					// dt cookie set by the server is saved below.
					if (hasDeviceToken)
						httpRequest.setHeader("Cookie", deviceTokenKey + "=" + deviceTokenValue);
					httpRequest
					  .setHeader(
					    "User-Agent",
					    "Tethering App/"
					    + getVersion()
					    + " (Android "
					    + Build.VERSION.RELEASE
					    + ", "
					    + Build.MODEL
					    + ")");
					httpRequest
					  .setHeader(
					    "Accept-Language", getBeetApplication().getLanguage());

					log.info("looking if server is up and running @ " + checkUri);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					HttpEntity entity = httpResponse.getEntity();
					if (entity != null)
					{
						String cookie = findCookie(cookieStore, deviceTokenKey);
						// Saves the server's token only when none was stored before, so an
						// existing token is never replaced.
						if (!hasDeviceToken && cookie != null)
						{
							SharedPreferences.Editor editor = storage.getSharedPreferences().edit();
							editor.putString(SettingsAttributes.DEVICE_TOKEN, cookie);
							editor.commit();
						}

						String check = EntityUtils.toString(entity);
						// Throwing here skips the Location lookup, so the catch keeps the static
						// page as the result.
						if (!check.contains("up and running"))
							throw new InternalException("unexpected response");
						log.info("server reachable");
					}

					// Uses the last Location header in the response, if any, as the news URL; this
					// also runs when the response has no entity.
					Header locationHeader = httpResponse.getLastHeader("Location");
					if (locationHeader != null)
						newsUri = locationHeader.getValue();
				}
			} catch (Exception e)
			{
				// Every failure is logged and swallowed, so onPostExecute still runs with whatever
				// newsUri holds.
				log.warn("server not reachable: " + e.toString());
			}

			return newsUri;
		}

		@Override
		protected void onPostExecute(String newsUri)
		{
			// Runs on the UI thread, which is where the WebView has to be used.
			loadNews(newsUri);
		}

		/**
		 * Get the value of a cookie from the store.
		 *
		 * @param cookieStore The cookie store.
		 * @param tokenName The name of the cookie.
		 * @return The value of the specified cookie if found otherwise {@code null}.
		 */
		private String findCookie(CookieStore cookieStore, String tokenName)
		{
			List<Cookie> cookies = cookieStore.getCookies();
			for (Cookie cookie : cookies)
			{
				if (tokenName.equals(cookie.getName()))
					return cookie.getValue();
			}

			return null;
		}

		/**
		 * Gets the current App version.
		 *
		 * @return The current version name of the app if available otherwise "v?".
		 */
		private String getVersion()
		{
			// Stays "v?" if the package lookup throws.
			String version = "v?";
			try
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = packageInfo.versionName;
			} catch (Exception e)
			{
			}

			return version;
		}
	}

	private String getStaticUri()
	{
		// Picks a bundled page by language; for example, language "de" gives html/info_de.html in
		// the assets.
		return "file:///android_asset/html/info_" + getBeetApplication().getLanguage() + ".html";
	}

	private void refresh()
	{
		TetheringController controller = getTetheringController();
		final TextView info = (TextView) findViewById(R.id.info);
		final TextView infoAutoDeactivate = (TextView) findViewById(R.id.autoDeactivateInfoLabel);
		final View autoDeactivateInfoWrapper = findViewById(R.id.autoDeactivateInfoWrapper);

		// The countdown shows only while the controller is active and auto-deactivation is armed;
		// in every other case the plain info text is shown.
		if (controller != null && controller.isActive())
		{
			AutoDeactivation ad = controller.getAutoDeactivation();

			if (ad.isArmed())
			{
				info.setVisibility(View.INVISIBLE);
				autoDeactivateInfoWrapper.setVisibility(View.VISIBLE);
				final MessageFormatting messageFormatting = getInjector()
				  .getInstance(
				  MessageFormatting.class);
				// Example: with 15 minutes left, 15 is passed as the argument of the
				// AutoDeactivate.Info message.
				infoAutoDeactivate.setText(
				  messageFormatting.format("AutoDeactivate.Info", Integer.valueOf(ad.getMinutesToFire())));
			} else
			{
				info.setVisibility(View.VISIBLE);
				autoDeactivateInfoWrapper.setVisibility(View.INVISIBLE);
			}
		} else
		{
			info.setVisibility(View.VISIBLE);
			autoDeactivateInfoWrapper.setVisibility(View.INVISIBLE);
		}
	}
}
