/*
 * Builds a map binding by hand. The caller creates one per binder during module configuration and
 * adds entries through addBinding. The constructor binds the same provider map twice: once as
 * Map<K, Provider<? extends V>> and once as Map<K, V>, a view that calls the matching provider.
 * Because both bindings hold the shared map rather than a copy, entries added after construction
 * still show up in the bound maps. The builder handed out by addBinding supports a provider, an
 * implementation class or an instance. Every other binding form, and every scoping call, throws.
 */
package bamboo.core;

import bamboo.core.util.InternalException;

import com.google.common.base.Function;
import com.google.common.collect.Maps;
import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.Scope;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.LinkedBindingBuilder;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.util.Providers;
import com.google.inject.util.Types;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapBinder<K, V> {

    public static <K, V> MapBinder<K, V> newMapBinder(Binder binder, Class<K> keyType, Class<V> valueType) {
        return new MapBinder<K, V>(binder, keyType, valueType);
    }

    private static final Logger log = LoggerFactory.getLogger(MapBinder.class);

    private final Map<K, Provider<? extends V>> mapOfProviders = Maps.newHashMap();
    private final Binder binder;

    private MapBinder(Binder binder, Class<K> keyType, Class<V> valueType) {
        this.binder = binder;

        // The casts are needed because Types.mapOf returns a plain Type. They are unchecked, so
        // the key and value classes must match K and V.
        TypeLiteral<Map<K, V>> mapOfValuesType = (TypeLiteral<Map<K, V>>) TypeLiteral.get(Types.mapOf(keyType, valueType));
        TypeLiteral<Map<K, Provider<? extends V>>> mapOfProvidersType = (TypeLiteral<Map<K, Provider<? extends V>>>) TypeLiteral
                .get(Types.mapOf(keyType, Types.providerOf(valueType)));

        // Maps.transformValues returns a live view, so each lookup calls provider.get() again and
        // values are not cached by the map.
        binder.bind(mapOfValuesType).toInstance(Maps.transformValues(mapOfProviders, new Function<Provider<? extends V>, V>() {
            public V apply(Provider<? extends V> v) {
                return v.get();
            }
        }));
        // Consumers that want to delay or repeat creation inject this provider map instead of the
        // value map.
        binder.bind(mapOfProvidersType).toInstance(mapOfProviders);
    }

    /**
     * Returns a {@link LinkedBindingBuilder} that adds a binding for the given key to the map.
     * @param key
     *            the map key that identifies this binding
     * @return the binding builder
     */
    public LinkedBindingBuilder<V> addBinding(final K key) {
        // Each builder writes into the shared map under its captured key.
        return new LinkedBindingBuilder<V>() {
            public ScopedBindingBuilder toProvider(Provider<? extends V> provider) {
                // A second binding for the same key replaces the first. No scope builder is
                // returned, so callers must not chain a scoping call.
                mapOfProviders.put(key, provider);
                return null;
            }

            public ScopedBindingBuilder to(Class<? extends V> implementation) {
                // The binder's provider cannot serve values until the injector has been created,
                // so the value map can only be read after that.
                toProvider(binder.getProvider(implementation));
                return null;
            }

            public void toInstance(V instance) {
                // Providers.of hands back the same instance on every lookup.
                toProvider(Providers.of(instance));
            }

            public ScopedBindingBuilder toProvider(Class<? extends javax.inject.Provider<? extends V>> providerType) {
                // The remaining forms throw at configuration time.
                throw new InternalException("not supported");
            }

            public ScopedBindingBuilder to(TypeLiteral<? extends V> implementation) {
                throw new InternalException("not supported");
            }

            public ScopedBindingBuilder to(Key<? extends V> targetKey) {
                throw new InternalException("not supported");
            }

            public <S extends V> ScopedBindingBuilder toConstructor(Constructor<S> constructor) {
                throw new InternalException("not supported");
            }

            public <S extends V> ScopedBindingBuilder toConstructor(Constructor<S> constructor, TypeLiteral<? extends S> type) {
                throw new InternalException("not supported");
            }

            public ScopedBindingBuilder toProvider(TypeLiteral<? extends javax.inject.Provider<? extends V>> providerType) {
                throw new InternalException("not supported");
            }

            public ScopedBindingBuilder toProvider(Key<? extends javax.inject.Provider<? extends V>> providerKey) {
                throw new InternalException("not supported");
            }

            public void asEagerSingleton() {
                throw new InternalException("not supported");
            }

            public void in(Class<? extends Annotation> scopeAnnotation) {
                throw new InternalException("not supported");
            }

            public void in(Scope scope) {
                throw new InternalException("not supported");
            }
        };
    }

}
