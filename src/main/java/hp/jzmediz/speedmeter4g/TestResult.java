/*
 * Holds one saved test: ids, download and upload speeds, ping, raw timings and byte counts, a time
 * string, network type and name, IP, a hash, coordinates and a rank. Its fields are private and
 * have no setters, so the values stay as constructed. ResultsAdapter reads it to fill rows,
 * summaries and details, and a few getters turn sentinel values into display text.
 */
package hp.jzmediz.speedmeter4g;

public class TestResult {
    private int rowId;
    private int id;
    private double download;
    private double upload;
    /**
     * Milliseconds; getPing shows 3001 as > 3000.
     */
    private long ping;
    private int downloadTime;
    private int downloadBytes;
    private int uploadTime;
    private int uploadBytes;
    private int latencyTime;
    private String time;
    /**
     * 1, 2 and 3 select the wifi, mobile_fast and mobile icons in ResultsAdapter; other values
     * show blank.
     */
    private int networkType;
    private String network;
    private String ip;
    private String hash;
    private double latitude;
    private double longitude;
    private int rank;

    public TestResult(int rowId, int id, double download, double upload, long ping, int downloadTime, int downloadBytes, int uploadTime, int uploadBytes, int latencyTime, String time, int networkType, String network, String ip, String hash, double latitude, double longitude, int rank) {
        this.rowId = rowId;
        this.id = id;
        this.download = download;
        this.upload = upload;
        this.ping = ping;
        this.downloadTime = downloadTime;
        this.downloadBytes = downloadBytes;
        this.uploadTime = uploadTime;
        this.uploadBytes = uploadBytes;
        this.latencyTime = latencyTime;
        this.time = time;
        this.networkType = networkType;
        this.network = network;
        this.ip = ip;
        this.hash = hash;
        this.latitude = latitude;
        this.longitude = longitude;
        this.rank = rank;
    }

    public double getDownload() {
        return download;
    }

    public double getUpload() {
        return upload;
    }

    public String getTime() {
        return time;
    }

    public int getRowId() {
        return rowId;
    }

    public int getId() {
        return id;
    }

    public String getIp() {
        return ip;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns text, not a number: 3001 becomes > 3000, while for example 45 becomes 45.
     */
    public String getPing() {
        if (ping == 3001) {
            return "> 3000";
        } else {
            return Long.toString(ping);
        }
    }

    /**
     * 91 lies outside the valid latitude range of -90 to 90, so it marks a missing position and
     * shows as a dash. Any other value, for example 52.2, is printed by Double.toString.
     */
    public String getLatitude() {
        if (latitude != 91) {
            return Double.toString(latitude);
        } else {
            return "-";
        }
    }

    /**
     * 181 lies outside the valid longitude range of -180 to 180, so it marks a missing longitude
     * and shows as a dash.
     */
    public String getLongitude() {
        if (longitude != 181) {
            return Double.toString(longitude);
        } else {
            return "-";
        }
    }

    public int getRank() {
        return rank;
    }

}
