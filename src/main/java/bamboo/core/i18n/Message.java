/*
 * A message key with its format arguments, compared by value.
 */
package bamboo.core.i18n;

import bamboo.core.helpers.Safe;

public class Message {

    private static final long serialVersionUID = 9052339067338608636L;
    
    private final String key;
    private final Object[] params;
    
    
    public Message(String key, Object... params) {
        this.key = key;
        this.params = params;
    }
    
    public Object[] getParams() { return params; }
    public String getKey() { return key; }
    
    
    @Override
    public boolean equals(Object object) {
        // Arguments are compared through Safe.equals, so two separately built arrays with equal
        // elements match.
        boolean result = object != null && 
                    object instanceof Message &&
                    getKey().equals(((Message)object).getKey()) &&
                    Safe.equals(getParams(), ((Message)object).getParams());
        return result;
    }
    
    @Override
    public int hashCode() {
        // Only the key is hashed, which stays consistent with equals because equal messages share
        // a key.
        return getKey().hashCode();
    }
}
