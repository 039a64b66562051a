/*
 * Runs the application as a MIDlet that shows one of two canvases on the device display: a scene
 * canvas, opened on scene 0 at start, and a lucky coin canvas. Disposing a canvas is handed to a
 * new background thread, which reaches the volatile fields through the static accessors at the
 * end. Phone calls go through the platform's tel: request, and shutdown disconnects the socket
 * client before signalling that the MIDlet is destroyed.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    private Display display;
    // volatile: ScreenWaiter and CanvasWaiter spin on them until the canvas is hidden.
    private volatile SceneCanvas mainCanvas;
    private volatile LuckyCoinCanvas luckyCoinCanvas;

    public Main() {
    }

    public void startApp() {
        this.display = Display.getDisplay(this);
        this.displayMainCanvas(0);
    }

    public void pauseApp() {
    }

    public void call(final String number) {
        try {
            // Any failure, including a refused or unsupported request, is swallowed, so the caller
            // gets no sign that the call did not start.
            this.platformRequest("tel:" + number);
        } catch (final Exception e) {
        }
    }

    public void destroyApp(final boolean unconditional) {
        SocketClient.disconnect();
        this.notifyDestroyed();
    }

    /**
     * Each call builds a new canvas, choosing the scene before start and before it becomes
     * current.
     */
    public void displayMainCanvas(final int sceneId) {
        this.mainCanvas = new SceneCanvas(this);
        this.mainCanvas.switchScene(sceneId);
        this.mainCanvas.start();
        this.display.setCurrent(this.mainCanvas);
    }

    public void disposeMainCanvas() {
        if (this.mainCanvas != null) {
            new Thread(new ScreenWaiter(this)).start();
        }
    }

    public void disposeLuckyCoin() {
        if (this.luckyCoinCanvas != null) {
            new Thread(new CanvasWaiter(this)).start();
        }
    }

    public void displayLuckyCoin() {
        this.luckyCoinCanvas = new LuckyCoinCanvas(this);
        this.luckyCoinCanvas.start();
        this.display.setCurrent(this.luckyCoinCanvas);
    }

    static SceneCanvas getMainCanvas(final Main main) {
        return main.mainCanvas;
    }

    static SceneCanvas clearMainCanvas(final Main main, final SceneCanvas mainCanvas) {
        // The second argument is ignored; the field is always set to null and null is returned.
        return main.mainCanvas = null;
    }

    static LuckyCoinCanvas getLuckyCoinCanvas(final Main main) {
        return main.luckyCoinCanvas;
    }

    static LuckyCoinCanvas clearLuckyCoinCanvas(final Main main, final LuckyCoinCanvas luckyCoinCanvas) {
        return main.luckyCoinCanvas = null;
    }
}
