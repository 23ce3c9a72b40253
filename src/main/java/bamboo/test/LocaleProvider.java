package bamboo.test;

import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.util.Locale;

/** A singleton that provides a locale. Obviously this provider is mutable. */
@Singleton
public class LocaleProvider implements Provider<Locale> {

  /**
   * set only affects Locales obtained afterwards. Values already injected keep the earlier locale.
   */
  private Locale locale = Locale.GERMAN;

  @Override
  public Locale get() {
    return locale;
  }
  
  public void set(Locale locale) {
    this.locale = locale;
  }
}
