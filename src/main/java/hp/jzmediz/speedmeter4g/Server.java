/*
 * Describes one test server: a host string, a port, a type, reachability flags for socket and HTTP
 * probes, a measured latency and whether it serves uploads. Every constructor that takes a host
 * derives testUrl from it, swapping a simple.download.test file name for speedtest.php or a
 * random4000x4000.jpg name for upload.php. ServerPinger connects to testUrl and writes latency and
 * flags back. Latency starts at -1, meaning not yet measured, and ServerPinger stores -2 on
 * failure.
 */
package hp.jzmediz.speedmeter4g;

/**
 * Klasa przechowująca informacje o serwerze do testu: adres hosta oraz port
 */
public class Server {
    /**
     * State codes; the no-argument constructor uses STATE_PENDING as the initial type.
     */
    public static int STATE_PENDING = 0;
    public static int STATE_RUNNING = 1;
    public static int STATE_DONE = 2;
    public static int STATE_FAILED = 3;

    private String url;
    private int port;
    private int type;
    private boolean socketOk;
    private boolean httpOk;
    private long latency;
    private String testUrl;
    private boolean upload;

    public Server() {
        this.url = "";
        this.testUrl = "";
        this.port = 8080;
        this.type = STATE_PENDING;
        this.socketOk = false;
        this.httpOk = false;
        this.latency = -1;
        this.upload = false;
    }

    public Server(ServerAddress serverAddress, int type, boolean upload) {
        this.url = serverAddress.getHost();

        // The names are checked in this order, so a host containing both gets only the
        // speedtest.php swap. replace substitutes every occurrence of the matched name.
        if (serverAddress.getHost().contains("simple.download.test")) {
            this.testUrl = serverAddress.getHost().replace("simple.download.test", "speedtest.php");
        } else if (serverAddress.getHost().contains("random4000x4000.jpg")) {
            this.testUrl = serverAddress.getHost().replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = serverAddress.getHost();
        }

        this.port = serverAddress.getPort();
        this.type = type;
        this.socketOk = false;
        this.httpOk = false;
        this.latency = -1;
        this.upload = upload;
    }

    /**
     * Leaves upload false; the seven-argument constructor restores saved flags, latency and
     * upload.
     */
    public Server(String url, int port, int type) {
        this.url = url;

        if (url.contains("simple.download.test")) {
            this.testUrl = url.replace("simple.download.test", "speedtest.php");
        } else if (url.contains("random4000x4000.jpg")) {
            this.testUrl = url.replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = url;
        }

        this.port = port;
        this.type = type;
        this.socketOk = false;
        this.httpOk = false;
        this.latency = -1;
        this.upload = false;
    }

    public Server(String url, int port, int type, boolean socketOk, boolean httpOk, long latency, boolean upload) {
        this.url = url;

        if (url.contains("simple.download.test")) {
            this.testUrl = url.replace("simple.download.test", "speedtest.php");
        } else if (url.contains("random4000x4000.jpg")) {
            this.testUrl = url.replace("random4000x4000.jpg", "upload.php");
        } else {
            this.testUrl = url;
        }

        this.port = port;
        this.type = type;
        this.socketOk = socketOk;
        this.httpOk = httpOk;
        this.latency = latency;
        this.upload = upload;
    }

    public String getUrl() {
        return url;
    }

    public void setLatency(long latency) {
        this.latency = latency;
    }

    /**
     * Changes only url. testUrl keeps the value derived at construction, so probes still target
     * the earlier address.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setSocketOk(boolean socketOk) {
        this.socketOk = socketOk;
    }

    public String getTestUrl() {
        return testUrl;
    }

    public void setHttpOk(boolean httpOk) {
        this.httpOk = httpOk;
    }

    public int getPort() {
        return port;
    }

    public int getType() {
        return type;
    }

    public boolean isSocketOk() {
        return socketOk;
    }

    public boolean isHttpOk() {
        return httpOk;
    }

    public boolean isUpload() {
        return upload;
    }

    /**
     * Prints url rather than testUrl, so a host on port 8080 shows as host:8080.
     */
    @Override
    public String toString() {
        return url + ":" + port;
    }

}
