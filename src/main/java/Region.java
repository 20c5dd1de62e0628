/**
 * One metro line: its name, its colour and its stations in line order.
 */
public class Region {
    String name;
    /**
     * The position of a region in the regions array is the line number that lineOf holds.
     */
    int color;
    Station[] stations;

    public Region(String name, int color, Station[] stations) {
        this.name = name;
        this.color = color;
        this.stations = stations;
    }
}
