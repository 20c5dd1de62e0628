/**
 * Links two stations of different lines by their names; minutes is the time it takes to change.
 */
public class Transfer {
    /**
     * Both names must match a Station name exactly, or the lookup runs past the stations.
     */
    String from;
    String to;
    /**
     * A transfer of 0 minutes is stored like an absent link.
     */
    int minutes;

    public Transfer(String from, String to, int minutes) {
        this.from = from;
        this.to = to;
        this.minutes = minutes;
    }
}
