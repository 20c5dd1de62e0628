/**
 * One station of a line: its name, the minutes to the next station of the same line (0 at the end
 * of the line) and its x, y place in the 800 by 500 world of the scheme.
 */
public class Station {
    String name;
    /**
     * MetroNavigator reads this as the link to the next station. A 0 inside a line leaves the two
     * stations unjoined.
     */
    int minutes;
    int x;
    int y;

    public Station(String name, int minutes, int x, int y) {
        this.name = name;
        this.minutes = minutes;
        this.x = x;
        this.y = y;
    }
}
