package hp.jzmediz.speedmeter4g;

/**
 * One server of ServerSelector's built-in catalogue: its address, its country and the test modes
 * it serves (PHP latency, simple download, download).
 */
public class ServerEntry {
	private String url;
	private int port;
	private String country;
	private boolean enabled;
	private boolean php;
	private boolean simple;
	private boolean download;

	/**
	 * Fields are set only here and the class has no setters, so an entry keeps the address,
	 * country and modes it was built with.
	 */
	public ServerEntry(String url, int port, String country, boolean enabled, boolean php, boolean simple, boolean download) {
		this.url = url;
		this.port = port;
		this.country = country;
		this.enabled = enabled;
		this.php = php;
		this.simple = simple;
		this.download = download;
	}

	public String getUrl() {
		return url;
	}

	public int getPort() {
		return port;
	}

	public String getCountry() {
		return country;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isPhp() {
		return php;
	}

	public boolean isSimple() {
		return simple;
	}

	public boolean isDownload() {
		return download;
	}
}
