/*
 * Shows a scrollable metro map built from 100-pixel tile images, with the current route drawn over
 * it as a blinking dotted polyline. The constructor picks a route from the navigator, centers on
 * its first station and starts a timer whose task repaints once a second. Every paint bumps
 * blinkTick, which sets the blink color and, after START, drives a walk that moves the highlighted
 * station on every second paint. Keys pan the view in 50-pixel steps through handleKey, once on
 * release or repeatedly from a second timer while held, and clampOffset keeps the view inside the
 * 800 by 500 world. paint and handleKey are synchronized on the canvas, so a repeat step from the
 * timer thread cannot run during a paint.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapCanvas extends Canvas implements CommandListener {
    /**
     * Supplies the two candidate routes, the shared commands and the main menu to return to.
     */
    MetroNavigator navigator;
    static Image[][] tileImages;
    /**
     * Top-left corner of the view in world pixels; paint subtracts it from world coordinates to
     * get screen coordinates.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Canvas size captured at construction and used as the view size in every clip and clamp.
     */
    private int viewWidth;
    private int viewHeight;
    private Route route;

    /**
     * Puts the station at the middle of the view, then clamps; e.g. (451, 311) with a 240 by 320
     * view gives offset (331, 151), which already fits, while (7, 177) gives (-113, 17) and clamps
     * to (0, 17).
     */
    private void centerOn(int stationIndex) {
        offsetX = route.stations[stationIndex].x - viewWidth / 2;
        offsetY = route.stations[stationIndex].y - viewHeight / 2;
        clampOffset();
    }

    private Timer routeTimer;
    /**
     * Incremented on every paint; odd values draw the route black and even values white, and even
     * values also advance the walk.
     */
    private int blinkTick;
    /**
     * Index of the station the walk is showing, or -1 when no walk runs; any pan or route switch
     * resets it.
     */
    private int highlightIndex;
    private Image[] spareImages;
    private int pendingCount;
    private int[] scratch;
    private int initialized;
    private Timer keyTimer = new Timer();
    /**
     * The single repeat task scheduled for the key being held, or null.
     */
    private KeyRepeatTask keyTask;

    static final int STEP = 50;
    static final int WORLD_WIDTH = 800;
    static final int WORLD_HEIGHT = 500;
    static final  int TILE_SIZE = 100;
    static final int BLINK_DELAY = 1000;
    static final int TILE_STEP = TILE_SIZE;
    static final int ORIGIN = 0;
    static final int WHITE = 0xFFFFFF;
    static final int REPEAT_DELAY = 1000;

    MapCanvas(MetroNavigator navigator) {
        this.navigator = navigator;
        viewWidth = this.getWidth();
        viewHeight = this.getHeight();
        initialized = 0;
        setCommandListener(this);
        addCommand(MetroNavigator.BACK_COMMAND);
        // With both routes present the second is shown first and TOGGLE is offered; otherwise
        // whichever one exists is used, possibly none.
        if (navigator.firstRoute != null) {
            if (navigator.secondRoute != null) {
                route = navigator.secondRoute;
                addCommand(MetroNavigator.TOGGLE_COMMAND);
            } else {
                route = navigator.firstRoute;
            }
        } else {
            route = navigator.secondRoute;
        }
        highlightIndex = -1;
        if (route != null) {
            addCommand(MetroNavigator.START_COMMAND);
            centerOn(0);
            // Only a canvas with a route gets the blink timer; without one it repaints only when
            // the platform or a key asks.
            routeTimer = new Timer();
            routeTimer.scheduleAtFixedRate(new RepaintTask(this), BLINK_DELAY, BLINK_DELAY);
        } else {
            offsetX = 400;
            offsetY = 200;
        }
        Display.getDisplay(navigator).setCurrent(this);
    }

    /**
     * Loads the tile on every call, so each paint reloads every visible tile; a missing or
     * unreadable resource yields null and paint fills that square instead.
     */
    private Image loadTile(int imageIndex) {
        try {
            return Image.createImage("/scheme" + imageIndex + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    protected synchronized void paint(Graphics g) {
        g.setColor(WHITE);
        // The loops start at the tile boundary at or above the offset; e.g. offset (250, 150)
        // gives row 1, column 2, tile 1 * 8 + 2 + 1 = 11, drawn at screen (-50, -50), partly off
        // the top-left edge.
        int row = offsetY / TILE_SIZE;
        for (int y = row * TILE_SIZE;
             y < offsetY + viewHeight; y += TILE_SIZE) {
            int column = offsetX / TILE_SIZE;
            for (int x = column * TILE_SIZE;
                 x < offsetX + viewWidth; x += TILE_SIZE) {
                // tiles are numbered row by row, starting at 1
                Image tile = loadTile(row * WORLD_WIDTH / TILE_SIZE + column + 1);
                if (tile != null) {
                    g.drawImage(tile, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // The color is still the white set above, so a missing tile shows as a blank
                    // square.
                    g.fillRect(x - offsetX, y - offsetY, TILE_SIZE, TILE_SIZE);
                }
                column++;
            }
            row++;
        }
        if (route != null) {
            // Pre-increment means the first paint after START sees tick 1 and draws black.
            if ((++blinkTick & 1) != 0)
                g.setColor(0x000);
            else
                g.setColor(WHITE);
            g.setStrokeStyle(Graphics.DOTTED);
            // Each segment between consecutive stations is clipped to the view in world
            // coordinates by sliding each endpoint along the line to the crossed edge, first
            // horizontally, then vertically; a segment wholly beyond one edge is skipped.
            for (int i = 1; i < route.stations.length; i++) {
                int x1 = route.stations[i - 1].x;
                int y1 = route.stations[i - 1].y;
                int x2 = route.stations[i].x;
                int y2 = route.stations[i].y;
                if (x1 < offsetX) {
                    if (x2 < offsetX)
                        continue;
                    // Linear interpolation: for (100, 200) to (300, 400) with offsetX 200, y1
                    // gains 200 * 100 / 200 = 100, so the point becomes (200, 300); integer
                    // division truncates toward zero.
                    y1 += (y2 - y1) * (offsetX - x1) / (x2 - x1);
                    x1 = offsetX;
                } else if (x1 > offsetX + viewWidth) {
                    if (x2 > offsetX + viewWidth)
                        continue;
                    y1 += (y2 - y1) * (offsetX + viewWidth - x1) / (x2 - x1);
                    x1 = offsetX + viewWidth;
                }
                // x1 now lies within the horizontal range, so when x2 is outside it, the two
                // differ and the division is defined.
                if (x2 < offsetX) {
                    y2 += (y1 - y2) * (offsetX - x2) / (x1 - x2);
                    x2 = offsetX;
                } else if (x2 > offsetX + viewWidth) {
                    y2 += (y1 - y2) * (offsetX + viewWidth - x2) / (x1 - x2);
                    x2 = offsetX + viewWidth;
                }
                // The vertical pass works on the endpoints already moved by the horizontal pass.
                if (y1 < offsetY) {
                    if (y2 < offsetY)
                        continue;
                    x1 += (x2 - x1) * (offsetY - y1) / (y2 - y1);
                    y1 = offsetY;
                } else if (y1 > offsetY + viewHeight) {
                    if (y2 > offsetY + viewHeight)
                        continue;
                    x1 += (x2 - x1) * (offsetY + viewHeight - y1) / (y2 - y1);
                    y1 = offsetY + viewHeight;
                }
                if (y2 < offsetY) {
                    x2 += (x1 - x2) * (offsetY - y2) / (y1 - y2);
                    y2 = offsetY;
                } else if (y2 > offsetY + viewHeight) {
                    x2 += (x1 - x2) * (offsetY + viewHeight - y2) / (y1 - y2);
                    y2 = offsetY + viewHeight;
                }
                g.drawLine(x1 - offsetX, y1 - offsetY, x2 - offsetX, y2 - offsetY);
            }
            // During a walk only the highlighted station is drawn; it shows once black and once
            // white, then on the even tick moves on and recenters, ending at -1 after the last
            // station.
            if (this.highlightIndex >= 0) {
                g.fillArc(route.stations[this.highlightIndex].x - offsetX - 2,
                        route.stations[this.highlightIndex].y - offsetY - 2, 5, 5, 0, 360);
                if ((blinkTick & 1) == 0) {
                    if (++this.highlightIndex >= route.stations.length)
                        this.highlightIndex = -1;
                    else
                        centerOn(this.highlightIndex);
                }
            } else {
                // Without a walk, only stations inside the view get a 5-pixel dot centered on
                // them.
                for (int i = 0; i < route.stations.length; i++) {
                    int x = route.stations[i].x;
                    int y = route.stations[i].y;
                    if (x >= offsetX && y >= offsetY && x < offsetX + viewWidth && y < offsetY + viewHeight) {
                        g.fillArc(x - offsetX - 2, y - offsetY - 2, 5, 5, 0, 360);
                    }
                }
            }
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == MetroNavigator.BACK_COMMAND) {
            // Stops the blink repaints before leaving, so nothing keeps repainting this canvas.
            if (routeTimer != null) routeTimer.cancel();
            Display.getDisplay(navigator).setCurrent(navigator.mainMenu);
        } else if (c == MetroNavigator.START_COMMAND) {
            // Restarting at 0 with tick 0 makes the next paint show the first station in black and
            // the one after that advance.
            highlightIndex = 0;
            blinkTick = 0;
            centerOn(0);
        } else if (c == MetroNavigator.TOGGLE_COMMAND) {
            // No repaint is requested here; TOGGLE exists only when both routes do, so the blink
            // timer is running and shows the change within a second.
            route = navigator.firstRoute;
            // Like a manual move, switching the route stops the walk through it.
            highlightIndex = -1;
            removeCommand(MetroNavigator.TOGGLE_COMMAND);
            if (navigator.secondRoute != null) {
                addCommand(MetroNavigator.REVERSE_COMMAND);
            }
        } else if (c == MetroNavigator.REVERSE_COMMAND) {
            route = navigator.secondRoute;
            highlightIndex = -1;
            removeCommand(MetroNavigator.REVERSE_COMMAND);
            addCommand(MetroNavigator.TOGGLE_COMMAND);
        }
    }

    /**
     * Pulls the offset back so the view stays in the 800 by 500 world; e.g. offsetX 600 with width
     * 240 becomes 560. If the view is wider than the world, an offset below 0 goes to 0 and the
     * other test is skipped.
     */
    private void clampOffset() {
        if (offsetX < 0)
            offsetX = 0;
        else if (offsetX + viewWidth > WORLD_WIDTH)
            offsetX = WORLD_WIDTH - viewWidth;
        if (offsetY < 0)
            offsetY = 0;
        else if (offsetY + viewHeight > WORLD_HEIGHT)
            offsetY = WORLD_HEIGHT - viewHeight;
    }

    /**
     * Cancels any earlier repeat, then schedules handleKey after one second and every 100 ms after
     * that while the key is held.
     */
    public void keyPressed(int keyCode) {
        if (keyTask != null)
            keyTask.cancel();
        keyTask = new KeyRepeatTask(this, keyCode);
        keyTimer.schedule(keyTask, REPEAT_DELAY, REPEAT_DELAY / 10);
    }

    /**
     * A tap thus moves once, on release; a hold past one second moves repeatedly and then once
     * more here.
     */
    public void keyReleased(int keyCode) {
        handleKey(keyCode);
        if (keyTask != null) {
            keyTask.cancel();
            keyTask = null;
        }
    }

    /**
     * Number keys 1 to 9 other than 5 pan toward the matching compass direction, with diagonals
     * moving both axes; other keys go through game actions, and those with no arrow action return
     * with no change or repaint.
     */
    public synchronized void handleKey(int keyCode) {
        switch (keyCode) {
            case Canvas.KEY_NUM1:
                offsetX -= STEP;
                offsetY -= STEP;
                break;
            case Canvas.KEY_NUM2:
                offsetY -= STEP;
                break;
            case Canvas.KEY_NUM3:
                offsetX += STEP;
                offsetY -= STEP;
                break;
            case Canvas.KEY_NUM4:
                offsetX -= STEP;
                break;
            case Canvas.KEY_NUM6:
                offsetX += STEP;
                break;
            case Canvas.KEY_NUM7:
                offsetX -= STEP;
                offsetY += STEP;
                break;
            case Canvas.KEY_NUM8:
                offsetY += STEP;
                break;
            case Canvas.KEY_NUM9:
                offsetX += STEP;
                offsetY += STEP;
                break;
            default:
                switch (getGameAction(keyCode)) {
                    case UP:
                        offsetY -= STEP;
                        highlightIndex = -1;
                        clampOffset();
                        repaint();
                        break;
                    case DOWN:
                        offsetY += STEP;
                        highlightIndex = -1;
                        clampOffset();
                        repaint();
                        break;
                    case LEFT:
                        offsetX -= STEP;
                        highlightIndex = -1;
                        clampOffset();
                        repaint();
                        break;
                    case RIGHT:
                        offsetX += STEP;
                        highlightIndex = -1;
                        clampOffset();
                        repaint();
                        break;
                }
                return;
        }
        highlightIndex = -1;
        clampOffset();
        repaint();
    }

    /**
     * Runs on keyTimer's thread and replays the held key through handleKey.
     */
    static class KeyRepeatTask extends TimerTask {
        int key;
        final private MapCanvas canvas;

        KeyRepeatTask(MapCanvas canvas, int key) {
            this.canvas = canvas;
            this.key = key;
        }

        public void run() {
            canvas.handleKey(key);
        }
    }

    /**
     * Scheduled on routeTimer; each run requests one paint, and that paint is what advances
     * blinkTick.
     */
    static class RepaintTask extends TimerTask {
        final private MapCanvas canvas;

        RepaintTask(MapCanvas canvas) {
            this.canvas = canvas;
        }

        public void run() {
            canvas.repaint();
        }
    }
}
