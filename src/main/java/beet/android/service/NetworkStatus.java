/*
 * Snapshot of one network's state: a level, a scope and info text, an adapter name and detail,
 * throughput bounds, transferred volume and a count of connected devices. Every field except the
 * device count is final and is set only in a constructor.
 */
package beet.android.service;

public class NetworkStatus {
    private final Amount volume;
    private final Amount maxThroughput;

    private final StatusLevel level;
    private final String scope;
    private final String info;
    private final String adapterName;
    private final String detail;
    private final Amount minThroughput;
    /**
     * This is the only field that can change after construction, through setConnectedDevices.
     */
    private int connectedDevices;

    /**
     * Empty status with level NONE, empty strings, and zero amounts with empty units. The
     * controller starts with this before any status event arrives.
     */
    public NetworkStatus() {
        level = StatusLevel.NONE;
        scope = "";
        info = "";
        adapterName = "";
        detail = "";
        maxThroughput = new Amount("");
        minThroughput = new Amount("");
        volume = new Amount("");
    }

    /**
     * Stores the given Amount references as they are, without copying them.
     */
    public NetworkStatus(StatusLevel level, String scope, String info, String adapterName, String detail, Amount minThroughput,
            Amount maxThroughput, Amount volume, int connectedDevices) {
        super();
        this.level = level;
        this.scope = scope;
        this.info = info;
        this.adapterName = adapterName;
        this.detail = detail;
        this.maxThroughput = minThroughput;
        this.minThroughput = maxThroughput;
        this.volume = volume;
        this.connectedDevices = connectedDevices;
    }

    public int getConnectedDevices() {
        return connectedDevices;
    }

    public void setConnectedDevices(int connectedDevices) {
        this.connectedDevices = connectedDevices;
    }

    public StatusLevel getLevel() {
        return level;
    }

    public String getScope() {
        return scope;
    }

    public String getInfo() {
        return info;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getDetail() {
        return detail;
    }

    public Amount getMaxThroughput() {
        return maxThroughput;
    }

    public Amount getMinThroughput() {
        return minThroughput;
    }

    public Amount getVolume() {
        return volume;
    }
}
