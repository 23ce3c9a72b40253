package bamboo.core.i18n.imp;

import bamboo.core.helpers.Safe;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A repository of processors.
 * 
 * <P>
 * Processors are used in a number of contexts, to handle data that have the
 * same general characteristics but come in distinct forms. For example, in the
 * context of pattern-based storage technology, a field can be char, int, string,
 * date, etc. All fields have the same semantics, but their data get represented
 * differently. Thus, we need a processor for each different type of data we want
 * to support. Another example: to present movies, documents and images to the
 * user, all of them can be represented well by symbols, but the UI needs to
 * render movies, documents and images differently. Therefore, a processor is
 * needed for each category.
 * </P>
 * 
 * <P>
 * The Repository class provides a mechanism for helping us manage this complexity
 * by collecting these processors together under a common roof and by helping find
 * the most correct processor. The finding of a correct processor is governed by
 * the type hierarchy: first by looking for the processor specifically targeted
 * for a type; if one we cannot find, we may find a processor that handles the
 * "next type up" in the type hierarchy. 
 * </P> 
 * 
 * <P>
 * As an example, assume we want to present a number of entities to the user. Some
 * of the entities are symbols (the majority), documents and movies. For all of
 * these entity categories we want to dispatch an appropriate rendering of the
 * entity. The central data structure that handles this situation would look 
 * something like this:
 * </P>
 * 
 * <P>
 * Key: Java type key, e.g. Symbol.class
 * Value: entry by this type
 * 
 * Symbol.class => simple
 * Document.class => fancy
 * Movie.class => play
 * SoftLanding.class => landing
 * </P>
 * 
 * <P>
 * If we request the repository for a processor that handles an object that is
 * "something else", we will get the default processor, i.e. the processor set
 * with <code>setDefault</code>. A typical default for this purpose would be the
 * <code>simple</code> processor in the example above. 
 * </P>
 * 
 * <P>
 * If we request the repository for a processor that handles an object of type
 * "Symbol", "Document", "Movie" or "SoftLanding", we will get the processor
 * registered under that type key. 
 * </P>
 * 
 * <P>
 * If we request the repository for a processor that handles an object of a type
 * that is a sub-type or implementation of the types in the example above, we will
 * get the entry that is closest to the the object type in the example above (by
 * traversing the type hierarchy upwards). 
 * </P>  
 *
 */
public final class Repository<P> {
	private static final Logger log = LoggerFactory.getLogger(Repository.class);
	
	/**
	 * Default processor, to be used when we cannot find any better processor
	 */
	private P defaultProcessor;
	
	/**
	 * Fast lookup of processors by object type
	 */
	private final Map<Class<? extends Object>, P> processors = 
			new ConcurrentHashMap<Class<? extends Object>, P>();
	
	/**
	 * A map of processors that is capable of supporting lookups to the "nearest"
	 * raw type that a given type of object is an instance of.
	 */
	private final Map<Class<? extends Object>, P> fallbacks = 
			new LinkedHashMap<Class<? extends Object>, P>();
	
	/**
	 * For describing this repository to the user
	 */
	private final String name;

	public Repository(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the default processor we use when we cannot find a better match
	 * for the objects asked to be handled
	 */
	public P getDefault() {
		return defaultProcessor;
	}
	
	public void setDefault(P processor) {
		this.defaultProcessor = processor;
	}
	
	public P get(Object object) {
		if (object==null) {
			// Null objects and unmatched types both get the default processor, which is null until
			// setDefault is called.
			return defaultProcessor;
		} else {
			Class<? extends Object> clazz = object.getClass();        
			P processor = findProcessor(object.getClass());
			if (processor==null) {
				log.error("repository '"+name+"' found no processor for object "+
						object+" of "+clazz);
				return defaultProcessor;
			} else {
				return processor;
			}
		}
	}
	
	public P get(Class<? extends Object> clazz) {
		P processor = findProcessor(clazz);
		if (processor!=null) {
			return processor;
		} else {
			log.error("repository '"+name+"' found no processor for "+clazz);
			return defaultProcessor;
		}
	}
	
	/**
	 * Register processors before the first lookups. A subclass already cached in processors keeps
	 * its earlier match even if a closer supertype is added later.
	 */
	public void put(Class<? extends Object> processedClass, P processor) {
		processors.put(processedClass, processor);
		fallbacks.put(processedClass, processor);
	}
	
	/**
	 * <p>Finds the correct processor to handle an object. This method
	 * will check if a processor that is directly handling the object type exists.
	 * If no such processor exists, then it examines whether there is a processor
	 * that handles a class that the object's class is a sub-class of.</p>
	 */
	private P findProcessor(Class<? extends Object> clazz) {
		//we use a simple approach to "local caching" of processors
		P processor = processors.get(clazz);
		// The fast path needs no lock. Hits found by fallback are cached, but misses are not, so
		// an unknown class is scanned and logged on every call.
		if (processor==null) {
			processor = findFallbackProcessor(clazz);
			if (processor!=null) {
				//"co-incidentally" update processors
				processors.put(clazz, processor);
			}
		}
		
		return processor;
	}
	

	private synchronized P findFallbackProcessor(Class<? extends Object> clazz) {
		//collect all candidates	
		Set<Class<? extends Object>> candidates = 
				new HashSet<Class<? extends Object>>();
		// Candidates are all registered types the class is assignable to, including interfaces.
		for (Class<? extends Object> c : fallbacks.keySet()) {
			if (c.isAssignableFrom(clazz)) {
				candidates.add(c);
			}
		}
		
		//eliminate all but bottom-most candidates
		for (Class<? extends Object> candidate : Safe.clone(candidates)) {
			for (Class<? extends Object> otherCandidate : Safe.clone(candidates)) {
				if (!candidate.equals(otherCandidate)) {
					if (candidate.isAssignableFrom(otherCandidate)) {
						candidates.remove(candidate);
					}
				}
			}
		}
		
		// When unrelated candidates remain, hash-set order picks one, not registration order.
		return candidates.size()==0 ? null : fallbacks.get(candidates.iterator().next());
	}
	
}
