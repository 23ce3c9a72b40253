/*
 * Gives access to one value: the base URL of the host the application runs on.
 */
package bamboo.host;

public interface Host {
    
    public String getBaseUrl();

}
