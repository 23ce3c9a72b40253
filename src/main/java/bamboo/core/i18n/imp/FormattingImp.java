/*
 * Turns any value into display text by choosing a formatter for the value's class from a
 * Repository, falling back to the injected default; lists, arrays and several arguments are
 * formatted element by element and joined with commas.
 */
package bamboo.core.i18n.imp;

import bamboo.core.helpers.StringHelpers;
import bamboo.core.i18n.FormatterModule;
import bamboo.core.i18n.Formatting;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.List;
import java.util.Map;

@Singleton
public class FormattingImp implements Formatting {
	@Inject private FormatterModule.DefaultFormatter defaultFormatter;
	
	private final Repository<FormatterModule.Formatter> formatterRepository = 
			new Repository<FormatterModule.Formatter>("formatters");

	/**
	 * Guice runs this after field injection, so the default formatter is already set when it
	 * becomes the repository default; the map then registers one formatter per class.
	 */
	@Inject void inject(Map<Class, FormatterModule.Formatter> formattersByClass) {
		formatterRepository.setDefault(defaultFormatter);
		for (Class<?> clazz : formattersByClass.keySet()) {
			formatterRepository.put(clazz, formattersByClass.get(clazz));
		}
	}
	
	@Override public String format(Object... objects) {
		// No argument gives null; a single null goes to the default formatter.
		if (objects.length==0) {
			return null;
		} else if (objects.length>1) {
			return formatMultiple(Lists.newArrayList(objects));
		} else {
			Object object = objects[0];
			
			// Nested lists or arrays recurse through format, so each element is dispatched again
			// by its own class.
			if (object instanceof List<?>) {
				return formatMultiple((List<?>)object);
			} else if (object instanceof Object[]) {
				return formatMultiple((Object[])object);
			} else {
				FormatterModule.Formatter formatter;
				if (object==null) {
					formatter = formatterRepository.getDefault();	
				} else {
					formatter = formatterRepository.get(object.getClass());
				}
				return formatter.format(object);				
			}				
		}
	}
	
	private String formatMultiple(List<?> objects) {
		List<String> strings = Lists.newArrayList();
		for (Object object : objects) {
			String string = format(object);
			// Empty results are dropped before joining, e.g. parts 'a', '' and 'b' give 'a, b'.
			if (!StringHelpers.isEmpty(string)) {
				strings.add(string);
			}
		}
		return concat(strings);
	}
	
	private String formatMultiple(Object[] objects) {
		List<String> strings = Lists.newArrayList();
		for (Object object : objects) {
			String string = format(object);
			if (!StringHelpers.isEmpty(string)) {
				strings.add(string);
			}
		}
		return concat(strings);
	}
	
	private String concat(List<String> strings) {
		return StringHelpers.concat(strings, ", ");
	}
}
