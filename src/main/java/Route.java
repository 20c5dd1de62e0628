/**
 * A way through the metro: its stations in travel order, the start first and the end last, with
 * both stations of each transfer in turn.
 */
public class Route {
    /**
     * These are the same Station objects that the lines hold. A route has one entry when start and
     * end match.
     */
    Station[] stations;

    Route(Station[] stations) {
        this.stations = stations;
    }
}
