/*
 * Holds a node, version and caps string. Only the version can be replaced after construction,
 * through setVersion.
 */
package org.nornevo.chatui;

public class ClientInfo {

    private String node;
    private String version;
    private String caps;

    public ClientInfo(String node, String version, String caps) {
        super();
        this.node = node;
        this.version = version;
        this.caps = caps;
    }

    public String getNode() {
        return node;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public String getCaps() {
        return caps;
    }


}
