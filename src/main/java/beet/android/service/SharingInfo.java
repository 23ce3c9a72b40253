/*
 * Pairs a network status with the client list reported with it; both references are stored as
 * given and have no setters.
 */
package beet.android.service;

import java.util.List;

public class SharingInfo {

    private NetworkStatus networkStatus;
    private List<Client> clients;
    
    public SharingInfo(NetworkStatus networkStatus, List<Client> clients) {
        super();
        this.networkStatus = networkStatus;
        this.clients = clients;
    }
    public NetworkStatus getNetworkStatus() {
        return networkStatus;
    }
    public List<Client> getClients() {
        return clients;
    }
    
    
    
}
