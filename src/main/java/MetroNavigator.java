/*
 * Builds, once, a table of minutes between every pair of stations from the lines and transfers in
 * MetroData.instance, and fills two popup lists with all station names in the same order.
 * commandAction reads both selections and runs findRoute, a Dijkstra search over that table, for
 * the quickest route. It then blocks that route's first transfer for one more search to get the
 * other route. Both routes are left in fields before a MapCanvas is built with this MIDlet.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The start of the application: owns the menu with the two station lists and finds the routes
 * that MapCanvas shows.
 */
public class MetroNavigator extends MIDlet implements CommandListener {
    /**
     * Only ROUTE, SCHEME and EXIT are added to the menu and handled here; the test hands BACK,
     * START, TOGGLE and REVERSE to MapCanvas.commandAction.
     */
    static final Command BACK_COMMAND = new Command("Назад", Command.BACK, 1);
    static final Command START_COMMAND = new Command("Старт", Command.SCREEN, 1);
    static final Command TOGGLE_COMMAND = new Command("Другой маршрут", Command.SCREEN, 2);
    static final Command REVERSE_COMMAND = new Command("Быстрый маршрут", Command.SCREEN, 2);
    static final Command ROUTE_COMMAND = new Command("Маршрут", Command.SCREEN, 1);
    static final Command SCHEME_COMMAND = new Command("Схема", Command.SCREEN, 2);
    static final Command EXIT_COMMAND = new Command("Выход", Command.EXIT, 3);

    /**
     * secondRoute holds the quickest route and firstRoute the other one; firstRoute stays null
     * when the quickest has no transfer or the second search finds nothing.
     */
    Route firstRoute;
    Route secondRoute;
    Form mainMenu;
    private ChoiceGroup fromChoice;
    private ChoiceGroup toChoice;
    /**
     * Every station of the three lines, line by line, in the order of the two lists.
     */
    private Station[] stations;
    /**
     * The line of each station in stations.
     */
    private int[] lineOf;
    /**
     * Minutes between two stations joined by a line or a transfer, 0 where they are not joined.
     */
    private int[][] minutes;

    protected void startApp() {
        // startApp can run again after a pause; returning keeps the built tables and lists instead
        // of appending every station twice.
        if (mainMenu != null)
            return;
        new MetroData("metro");
        Region[] regions = MetroData.instance.regions;
        Transfer[] transfers = MetroData.instance.transfers;
        fromChoice = new ChoiceGroup("Откуда", Choice.POPUP);
        toChoice = new ChoiceGroup("Куда", Choice.POPUP);
        int count = 0;
        for (int r = 0; r < regions.length; r++)
            count += regions[r].stations.length;
        stations = new Station[count];
        lineOf = new int[count];
        minutes = new int[count][count];
        int i = 0;
        for (int r = 0; r < regions.length; r++) {
            // i runs across all lines, so a station's index equals its place in both lists and
            // getSelectedIndex serves directly as a table index.
            for (int s = 0; s < regions[r].stations.length; s++, i++) {
                stations[i] = regions[r].stations[s];
                lineOf[i] = r;
                fromChoice.append(stations[i].name, null);
                toChoice.append(stations[i].name, null);
                // s > 0 keeps the last station of one line from being joined to the first of the
                // next. The time sits on the earlier station: if stations[i - 1].minutes is 2,
                // both directions get 2.
                if (s > 0)
                    minutes[i - 1][i] = minutes[i][i - 1] = stations[i - 1].minutes;
            }
        }
        for (int t = 0; t < transfers.length; t++) {
            int a = indexOf(transfers[t].from);
            int b = indexOf(transfers[t].to);
            // Transfers are set both ways; a time of 0 reads as no link, since findRoute only
            // follows entries above 0.
            minutes[a][b] = minutes[b][a] = transfers[t].minutes;
        }
        mainMenu = new Form("Метро");
        mainMenu.append(fromChoice);
        mainMenu.append(toChoice);
        mainMenu.addCommand(ROUTE_COMMAND);
        mainMenu.addCommand(SCHEME_COMMAND);
        mainMenu.addCommand(EXIT_COMMAND);
        mainMenu.setCommandListener(this);
        Display.getDisplay(this).setCurrent(mainMenu);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void commandAction(Command c, Displayable d) {
        if (c == ROUTE_COMMAND) {
            int start = fromChoice.getSelectedIndex();
            int end = toChoice.getSelectedIndex();
            secondRoute = findRoute(start, end);
            firstRoute = null;
            // The other route is the quickest one without the first transfer of the quickest.
            for (int i = 1; i < secondRoute.stations.length; i++) {
                int a = indexOf(secondRoute.stations[i - 1].name);
                int b = indexOf(secondRoute.stations[i].name);
                // Neighbouring route stations on different lines mark a transfer. Its time is
                // cleared both ways, the search rerun, and the time restored before leaving, so
                // later searches see the full table.
                if (lineOf[a] != lineOf[b]) {
                    int time = minutes[a][b];
                    minutes[a][b] = minutes[b][a] = 0;
                    firstRoute = findRoute(start, end);
                    minutes[a][b] = minutes[b][a] = time;
                    break;
                }
            }
            new MapCanvas(this);
        } else if (c == SCHEME_COMMAND) {
            firstRoute = null;
            secondRoute = null;
            new MapCanvas(this);
        } else if (c == EXIT_COMMAND) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private int indexOf(String name) {
        int i = 0;
        while (!stations[i].name.equals(name))
            i++;
        return i;
    }

    /**
     * Finds the quickest route in minutes from one station to another by Dijkstra's method, or
     * returns null when the end cannot be reached.
     */
    private Route findRoute(int start, int end) {
        int[] time = new int[stations.length];
        int[] previous = new int[stations.length];
        boolean[] done = new boolean[stations.length];
        for (int i = 0; i < stations.length; i++)
            time[i] = Integer.MAX_VALUE;
        time[start] = 0;
        int current = start;
        // Stops once end is chosen as the nearest unfinished station, when its time is final.
        while (current != end) {
            done[current] = true;
            for (int i = 0; i < stations.length; i++) {
                if (minutes[current][i] > 0 && time[current] + minutes[current][i] < time[i]) {
                    time[i] = time[current] + minutes[current][i];
                    previous[i] = current;
                }
            }
            current = -1;
            for (int i = 0; i < stations.length; i++) {
                // Picks the unfinished reached station with the least time; strict < lets the
                // lowest index win a tie. None left means end is unreachable.
                if (!done[i] && time[i] != Integer.MAX_VALUE && (current < 0 || time[i] < time[current]))
                    current = i;
            }
            if (current < 0)
                return null;
        }
        // Counts stations by walking previous back from end, then fills path from its last slot.
        // For 0, 3, 7: previous[7] = 3, previous[3] = 0, count is 3, path is stations 0, 3, 7.
        int count = 1;
        for (int i = end; i != start; i = previous[i])
            count++;
        Station[] path = new Station[count];
        for (int i = end; count > 0; i = previous[i])
            path[--count] = stations[i];
        return new Route(path);
    }
}
