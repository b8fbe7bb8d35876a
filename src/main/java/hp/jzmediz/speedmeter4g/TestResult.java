package hp.jzmediz.speedmeter4g;

/**
 * One stored test result. Only some fields have getters.
 */
public class TestResult {
    private int code;
    private int id;
    private double download;
    private double upload;
    private long ping;
    private int testIndex;
    private int lac;
    private int cellId;
    private int mcc;
    private int mnc;
    private String dataUsed;
    private int networkType;
    private String provider;
    private String ip;
    private String location;
    private double latitude;
    private double longitude;
    private int rank;

    public TestResult(int code, int id, double download, double upload, long ping, int testIndex, int lac, int cellId, int mcc, int mnc, String dataUsed, int networkType, String provider, String ip, String location, double latitude, double longitude, int rank) {
        this.code = code;
        this.id = id;
        this.download = download;
        this.upload = upload;
        this.ping = ping;
        this.testIndex = testIndex;
        this.lac = lac;
        this.cellId = cellId;
        this.mcc = mcc;
        this.mnc = mnc;
        this.dataUsed = dataUsed;
        this.networkType = networkType;
        this.provider = provider;
        this.ip = ip;
        this.location = location;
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

    public String getDataUsed() {
        return dataUsed;
    }

    public int getCode() {
        return code;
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
     * A ping of 3001 is shown as "> 3000". Every other value prints as a number.
     */
    public String getPing() {
        if (ping == 3001) {
            return "> 3000";
        } else {
            return ((Long) ping).toString();
        }
    }

    public String getLatitude() {
        // 91 is outside the valid latitude range of -90 to 90, so it is shown as "-".
        if (latitude != 91) {
            return ((Double) latitude).toString();
        } else {
            return "-";
        }
    }

    public String getLongitude() {
        // 181 is outside the valid longitude range of -180 to 180, so it is shown as "-".
        if (longitude != 181) {
            return ((Double) longitude).toString();
        } else {
            return "-";
        }
    }

    public int getRank() {
        return rank;
    }

}
