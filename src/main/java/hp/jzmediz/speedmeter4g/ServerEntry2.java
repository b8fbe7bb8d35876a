/*
 * Holds one selectable server: an id, a label, its address, a selection flag and a latency in
 * which -1 means not yet measured; toString shows only the address.
 */
package hp.jzmediz.speedmeter4g;

public class ServerEntry2 {

    private int id;
    private String name;
    private ServerAddress server;
    private long latency;
    private boolean selected;

    public ServerEntry2() {
        this.id = -1;
        this.name = "";
        this.server = new ServerAddress();
        this.latency = -1;
        this.selected = false;
    }

    public ServerEntry2(int id, String label, ServerAddress server, boolean isSelected) {
        this.id = id;
        this.name = label;
        this.server = server;
        this.latency = -1;
        this.selected = isSelected;
    }

    public int getId() {
        return id;
    }

    public void setLatency(long l) {
        this.latency = l;
    }

    public String getName() {
        return name;
    }

    /**
     * Only -1 is treated as unset and replaced by 0 before adding, so samples 40 then 35 give 75;
     * any other negative value, such as -2, is added to as it stands.
     */
    public void addLatency(long l) {
        if (this.latency == -1)
            this.latency = 0;
        this.latency += l;
    }

    public ServerAddress getServer() {
        return server;
    }

    public long getLatency() {
        return this.latency;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public String toString() {
        return server.toString();
    }

}
