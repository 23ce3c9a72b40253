/*
 * Lets the rest of the chain handle the request, then commits that request's pending object
 * changes and logs its read and write statistics.
 */
package bamboo.store.gae;

import bamboo.web.filter.AbstractFilter;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Singleton
public class GaeStorageFilter extends AbstractFilter {
  @Inject
  private Provider<GaeObjectManager> objectManager;

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
      throws IOException, ServletException {
    // If the chain throws, the commit is skipped and the request's changes are not written.
    chain.doFilter(request, response);
    // Both get() calls return the same request-scoped manager.
    objectManager.get().commit();
    objectManager.get().logInfo();
  }
}
