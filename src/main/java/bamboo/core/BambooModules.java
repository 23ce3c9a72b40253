/*
 * Holds ready-made Guice modules for composing an injector. The environment modules each install
 * BASE for class path loading, formatting and the bundle set. COMMAND_LINE and TEST also bind
 * Clock, to the system clock and to a manual clock. WEB adds the web resource loader module
 * instead. ENGLISH and GERMAN bind only a time zone and a locale, and are meant to be installed
 * next to one of these.
 */
package bamboo.core;

import bamboo.core.i18n.imp.BundleDescriptor;
import bamboo.core.i18n.imp.StandardFormatterModule;
import bamboo.core.io.ClassPathLoaderModule;
import bamboo.time.Clock;
import bamboo.time.ManualClock;
import bamboo.time.SystemClock;
import bamboo.web.WebEnvResourceLoaderModule;

import com.google.inject.AbstractModule;
import com.google.inject.Module;
import com.google.inject.multibindings.Multibinder;

import java.util.Locale;
import java.util.TimeZone;

public class BambooModules {

	public static Module BASE = new AbstractModule() {
		@Override
		protected void configure() {
			install(new ClassPathLoaderModule());
			install(new StandardFormatterModule());
			// Declares the bundle descriptor set, so Set<BundleDescriptor> can be injected even
			// when no module adds an entry.
			Multibinder.newSetBinder(binder(), BundleDescriptor.class);
		}
	};

	public static Module COMMAND_LINE = new AbstractModule() {
		@Override
		protected void configure() {
		    install(BASE);
			bind(Clock.class).to(SystemClock.class);
		}
	};

	public static Module TEST = new AbstractModule() {
		@Override
		protected void configure() {
			install(BASE);
			bind(Clock.class).to(ManualClock.class);
		}
	};

	public static Module WEB = new AbstractModule() {
		@Override
		protected void configure() {
		    install(BASE);
		    install(new WebEnvResourceLoaderModule());
		}
	};

	public static Module ENGLISH = new AbstractModule() {
		@Override
		protected void configure() {
			// Uses the JVM default zone, unlike GERMAN, which fixes its zone.
			bind(TimeZone.class).toInstance(TimeZone.getDefault());
			bind(Locale.class).toInstance(Locale.ENGLISH);
		}
	};

	public static Module GERMAN = new AbstractModule() {
		@Override
		protected void configure() {
			bind(TimeZone.class).toInstance(TimeZone.getTimeZone("Europe/Berlin"));
			bind(Locale.class).toInstance(Locale.GERMAN);
		}
	};

}
