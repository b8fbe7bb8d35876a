/*
 * Holds a host string and a port, defaulting to an empty host and port 8080. Server copies both
 * when built from one, and toString joins them as host:port.
 */
package hp.jzmediz.speedmeter4g;

public class ServerAddress {
private String host;
private int port;

public ServerAddress() {
host = "";
port = 8080;
}

public ServerAddress(String host, int port) {
this.host = host;
this.port = port;
}

public String getHost() {
return host;
}

public void setPort(int port) {
this.port = port;
}

public void setHost(String host) {
this.host = host;
}

public int getPort() {
return port;
}

@Override
public String toString() {
return host + ":" + port;
}
}
