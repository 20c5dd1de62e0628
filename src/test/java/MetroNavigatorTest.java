/*
 * Starts MicroEmulator's headless host on its own thread and polls MIDletBridge until a new
 * MetroNavigator has built its menu. Each test then selects list entries, calls commandAction
 * directly and waits for the display to change through shownAfter. MapCanvas state is read through
 * reflection on its private fields, and pixels by painting into off-screen images. The @After
 * method returns from any open map to the menu, and choose calls it too, so every selection starts
 * from the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives the real MIDlet in MicroEmulator's headless host, as a person would through the menu.
 */
public class MetroNavigatorTest {
    private MetroNavigator navigator;

    @Before
    public void start() throws Exception {
        // The MIDlet running before this start is remembered so that one left from an earlier test
        // is not taken for the new one.
        final Object before = MIDletBridge.getCurrentMIDlet();
        new Thread() {
            public void run() {
                Headless.main(new String[]{"--usesystemclassloader", "MetroNavigator"});
            }
        }.start();
        // Polls up to 200 times at 50 ms, about ten seconds; a built mainMenu shows startApp has
        // finished. If nothing appears, navigator stays null and the check below throws.
        for (int i = 0; i < 200; i++) {
            Object current = MIDletBridge.getCurrentMIDlet();
            if (current != before && current instanceof MetroNavigator
                    && ((MetroNavigator) current).mainMenu != null) {
                navigator = (MetroNavigator) current;
                break;
            }
            Thread.sleep(50);
        }
        // Waiting from null returns as soon as anything is shown, which must be the menu.
        assertSame(navigator.mainMenu, shownAfter(null));
    }

    private Object current() {
        return Display.getDisplay(navigator).getCurrent();
    }

    /** Waits for the display to change, as setCurrent takes effect through the event queue. */
    private Object shownAfter(Object before) throws InterruptedException {
        // Waits up to 100 times 20 ms, two seconds; on timeout the unchanged display is returned
        // and the caller's assertion fails.
        for (int i = 0; i < 100 && current() == before; i++)
            Thread.sleep(20);
        return current();
    }

    /** Leaves a map as a person does, so that its blink timer stops repainting. */
    @After
    public void back() throws InterruptedException {
        // The MIDlet is checked first because the exit test ends it, and only a shown map needs
        // leaving.
        if (MIDletBridge.getCurrentMIDlet() == navigator && current() instanceof MapCanvas) {
            MapCanvas canvas = (MapCanvas) current();
            canvas.commandAction(MetroNavigator.BACK_COMMAND, canvas);
            assertSame(navigator.mainMenu, shownAfter(canvas));
        }
    }

    /** Chooses two stations by their places in the lists and fires a menu command. */
    private MapCanvas choose(int from, int to, Command command) throws InterruptedException {
        back();
        ((ChoiceGroup) navigator.mainMenu.get(0)).setSelectedIndex(from, true);
        ((ChoiceGroup) navigator.mainMenu.get(1)).setSelectedIndex(to, true);
        navigator.commandAction(command, navigator.mainMenu);
        // Waits for the display to leave the menu; both route and scheme commands must show a
        // MapCanvas, or the cast fails.
        return (MapCanvas) shownAfter(navigator.mainMenu);
    }

    private static String names(Route route) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < route.stations.length; i++)
            names.append(route.stations[i].name).append(';');
        return names.toString();
    }

    /**
     * Reads a private int of MapCanvas by name; setAccessible is needed because the fields are not
     * visible to the test.
     */
    private static int field(MapCanvas canvas, String name) throws Exception {
        Field field = MapCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(canvas);
    }

    private static Object route(MapCanvas canvas) throws Exception {
        Field field = MapCanvas.class.getDeclaredField("route");
        field.setAccessible(true);
        return field.get(canvas);
    }

    /**
     * Paints into a mutable image of the canvas size, so pixels can be read without the emulator's
     * screen.
     */
    private static Image paint(MapCanvas canvas) {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        return image;
    }

    private static int rgb(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB; masking drops alpha so colours compare as 0xRRGGBB.
        return pixel[0] & 0xFFFFFF;
    }

    @Test
    public void startShowsMenuWithBothStationLists() {
        assertEquals(2, navigator.mainMenu.size());
        for (int i = 0; i < 2; i++) {
            ChoiceGroup list = (ChoiceGroup) navigator.mainMenu.get(i);
            // Both lists hold every station of all lines in the same order, 42 entries, index 0 to
            // 41.
            assertEquals(42, list.size());
            assertEquals("Академгородок", list.getString(0));
            assertEquals("Лыбедская", list.getString(29));
            assertEquals("Харьковская", list.getString(41));
        }
    }

    @Test
    public void routeAcrossLinesOpensMapOnStartAndBlinks() throws Exception {
        // From the first station to the last: the quickest route uses the Театральная to Золотые
        // ворота transfer, and the other route, with that transfer blocked, changes at Крещатик
        // and Дворец спорта.
        MapCanvas canvas = choose(0, 41, MetroNavigator.ROUTE_COMMAND);
        assertTrue(names(navigator.secondRoute).startsWith("Академгородок;"));
        assertTrue(names(navigator.secondRoute).endsWith(";Харьковская;"));
        assertTrue(names(navigator.secondRoute).indexOf(";Театральная;Золотые ворота;") > 0);
        assertTrue(names(navigator.firstRoute).indexOf(
                ";Крещатик;Пл.Независимости;Пл.Льва Толстого;Дворец спорта;") > 0);
        assertSame(navigator.secondRoute, route(canvas));
        // The start, Академгородок at 7, 177, is centred where the world's left edge allows.
        int y = field(canvas, "viewHeight") / 2;
        Image first = paint(canvas);
        Image second = paint(canvas);
        // The XOR of one pixel over two paints is 0xFFFFFF when each channel is inverted between
        // them, such as 0x000000 then 0xFFFFFF, which shows the start blinking.
        assertEquals(0xFFFFFF, rgb(first, 7, y) ^ rgb(second, 7, y));
        // The station mark reaches left of the station, where the line does not go.
        assertEquals(rgb(first, 7, y), rgb(first, 6, y));
        assertEquals(rgb(second, 7, y), rgb(second, 6, y));
    }

    @Test
    public void walkCentresEachStationInTurnAndEnds() throws Exception {
        // Университет, Театральная, Крещатик lie far enough from the edges to be centred exactly.
        MapCanvas canvas = choose(8, 10, MetroNavigator.ROUTE_COMMAND);
        assertNull(navigator.firstRoute);
        canvas.commandAction(MetroNavigator.START_COMMAND, canvas);
        int next = 0;
        // Polls up to 200 times at 50 ms until highlightIndex becomes -1; each time it reaches the
        // next expected index, that station must sit at the view centre, offset plus half the view
        // size.
        for (int i = 0; i < 200 && field(canvas, "highlightIndex") != -1; i++) {
            if (field(canvas, "highlightIndex") == next) {
                Station station = navigator.secondRoute.stations[next++];
                assertEquals(station.x, field(canvas, "offsetX") + field(canvas, "viewWidth") / 2);
                assertEquals(station.y, field(canvas, "offsetY") + field(canvas, "viewHeight") / 2);
            }
            Thread.sleep(50);
        }
        // All three stations were seen centred, in order.
        assertEquals(3, next);
        assertEquals(-1, field(canvas, "highlightIndex"));
    }

    @Test
    public void keysScrollInsideTheWorld() throws Exception {
        MapCanvas canvas = choose(0, 0, MetroNavigator.SCHEME_COMMAND);
        // Each row holds a key code and the expected x and y moves in STEP units; key 5 moves
        // nothing, and LEFT and DOWN come through game-action key codes.
        int[][] moves = {{Canvas.KEY_NUM1, -1, -1}, {Canvas.KEY_NUM2, 0, -1}, {Canvas.KEY_NUM3, 1, -1},
                {Canvas.KEY_NUM4, -1, 0}, {Canvas.KEY_NUM6, 1, 0}, {Canvas.KEY_NUM7, -1, 1},
                {Canvas.KEY_NUM8, 0, 1}, {Canvas.KEY_NUM9, 1, 1}, {Canvas.KEY_NUM5, 0, 0},
                {canvas.getKeyCode(Canvas.LEFT), -1, 0}, {canvas.getKeyCode(Canvas.DOWN), 0, 1}};
        for (int i = 0; i < moves.length; i++) {
            int x = field(canvas, "offsetX");
            int y = field(canvas, "offsetY");
            canvas.keyPressed(moves[i][0]);
            canvas.keyReleased(moves[i][0]);
            assertEquals(x + moves[i][1] * MapCanvas.STEP, field(canvas, "offsetX"));
            assertEquals(y + moves[i][2] * MapCanvas.STEP, field(canvas, "offsetY"));
        }
        // A held key repeats after a second, and the view stops at the world's edges.
        canvas.keyPressed(Canvas.KEY_NUM3);
        Thread.sleep(2000);
        canvas.keyReleased(Canvas.KEY_NUM3);
        assertEquals(MapCanvas.WORLD_WIDTH - field(canvas, "viewWidth"), field(canvas, "offsetX"));
        assertEquals(0, field(canvas, "offsetY"));
    }

    @Test
    public void schemeShowsTheMapWithoutRoute() throws Exception {
        // Stations are selected, but the scheme command still clears both routes.
        MapCanvas canvas = choose(0, 41, MetroNavigator.SCHEME_COMMAND);
        assertNull(navigator.firstRoute);
        assertNull(navigator.secondRoute);
        assertEquals(400, field(canvas, "offsetX"));
        assertEquals(200, field(canvas, "offsetY"));
        Image image = paint(canvas);
        // With no route, every pixel of the painted canvas must be white.
        for (int x = 0; x < image.getWidth(); x++)
            for (int y = 0; y < image.getHeight(); y++)
                assertEquals(0xFFFFFF, rgb(image, x, y));
    }

    @Test
    public void backReturnsToMenuForAnotherRoute() throws Exception {
        choose(0, 41, MetroNavigator.ROUTE_COMMAND);
        back();
        // The same station twice gives a one-station route.
        choose(5, 5, MetroNavigator.ROUTE_COMMAND);
        assertEquals("Шулявская;", names(navigator.secondRoute));
        assertNull(navigator.firstRoute);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        navigator.commandAction(MetroNavigator.EXIT_COMMAND, navigator.mainMenu);
        // Polls up to 100 times at 50 ms until the bridge no longer reports this MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == navigator; i++)
            Thread.sleep(50);
        assertNotSame(navigator, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void toggleAndReverseSwitchRoutesEvenDuringWalk() throws Exception {
        MapCanvas canvas = choose(0, 41, MetroNavigator.ROUTE_COMMAND);
        canvas.commandAction(MetroNavigator.TOGGLE_COMMAND, canvas);
        assertSame(navigator.firstRoute, route(canvas));
        canvas.commandAction(MetroNavigator.START_COMMAND, canvas);
        // Walks past the last station of the quicker route, which is two stations shorter.
        while (field(canvas, "highlightIndex") >= 0
                && field(canvas, "highlightIndex") < navigator.secondRoute.stations.length)
            paint(canvas);
        assertTrue(field(canvas, "highlightIndex") >= navigator.secondRoute.stations.length);
        canvas.commandAction(MetroNavigator.REVERSE_COMMAND, canvas);
        assertSame(navigator.secondRoute, route(canvas));
        // Paints once with highlightIndex past the end of the route now shown, then toggles back.
        paint(canvas);
        canvas.commandAction(MetroNavigator.TOGGLE_COMMAND, canvas);
        assertSame(navigator.firstRoute, route(canvas));
    }

    @Test
    public void routeRules() throws Exception {
        // Lines and transfers are taken both ways: the way back changes at the same stations.
        choose(41, 0, MetroNavigator.ROUTE_COMMAND);
        assertTrue(names(navigator.secondRoute).indexOf(";Дворец спорта;Золотые ворота;Театральная;") > 0);
        assertTrue(names(navigator.firstRoute).indexOf(
                ";Дворец спорта;Пл.Льва Толстого;Пл.Независимости;Крещатик;") > 0);
        // The other route drops only the first transfer of the quickest, so it may use the rest.
        choose(18, 0, MetroNavigator.ROUTE_COMMAND);
        assertTrue(names(navigator.secondRoute).indexOf(";Пл.Независимости;Крещатик;") > 0);
        assertTrue(names(navigator.firstRoute).indexOf(
                ";Пл.Льва Толстого;Дворец спорта;Золотые ворота;Театральная;") > 0);
        // One line gives one route.
        choose(0, 17, MetroNavigator.ROUTE_COMMAND);
        assertEquals(18, navigator.secondRoute.stations.length);
        assertNull(navigator.firstRoute);
    }
}
