package bamboo.core.i18n.imp;

/**
 * A BundleType knows how to read text bundles from e.g. files.
 *
 */
public interface BundleType {
	/**
	 * Called by BundleManager once per descriptor; the descriptor's properties configure the
	 * loader.
	 */
	BundleLoader createLoader(BundleDescriptor descriptor);
}
