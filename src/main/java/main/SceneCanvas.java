package main;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that owns the active scene, runs its update loop on its own thread and passes
 * key, pointer and server input to whichever scene is current.
 */
public final class SceneCanvas extends Canvas implements Runnable, ArgsReceiver {
    private Main mainApp;
    private boolean running;
    private SocialScreen currentScene;
    private boolean connected;
    private SocialScreen previousScene;
    private SocialScreen nextScene;

    public SceneCanvas(Main mainApp) {
        this.mainApp = mainApp;
        this.setFullScreenMode(true);
    }

    /**
     * Zero builds scene 0, and any other value builds scene 1. The new scene replaces the current
     * one at once, without the nextScene handoff in run, and the old scene is not released here.
     */
    protected final void switchScene(int sceneId) {
        if (sceneId == 0) {
            this.currentScene = this.createScene(0);
        } else {
            this.currentScene = this.createScene(1);
        }
        ProtocolSender.setListener(this);
    }

    /**
     * Returns false when the protocol layer reports no connection after the first packet. The same
     * result stays in connected.
     */
    public final boolean initialize() {
        ProtocolSender.init();
        ProtocolSender.setListener(this);
        this.connected = ProtocolSender.isConnected();
        return this.connected;
    }

    public final void start() {
        // Set before the thread starts so the loop's first check does not exit at once.
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Paints only while the scene's drawing flag is set. Any exception, including one from a null
     * current scene, is swallowed so it never reaches the platform's paint call.
     */
    protected final void paint(Graphics graphics) {
        try {
            if (this.currentScene.drawing) {
                this.currentScene.paint(graphics);
            }
        } catch (Exception exception) {}
    }

    /**
     * Any exception ends this loop for good. Nothing restarts it.
     */
    public final void run() {
        try {
            while (this.running) {
                // The outgoing scene is released only once its drawing flag has dropped, so it is
                // released exactly once and never while it still paints.
                if (this.previousScene != null && !this.previousScene.drawing) {
                    this.previousScene.release();
                    this.previousScene = null;
                }
                if (this.currentScene.drawing) {
                    this.currentScene.update();
                } else {
                    // Handoff: the current scene becomes previous and the pending scene becomes
                    // current. Release waits for a later tick. It holds the same lock as
                    // changeScene, so a scene requested meanwhile is not lost.
                    synchronized (this) {
                        this.previousScene = this.currentScene;
                        this.currentScene = this.nextScene;
                        this.nextScene = null;
                    }
                    this.repaint();
                }
                try {
                    // Roughly 28 ticks per second.
                    Thread.sleep(35L);
                }
                catch (InterruptedException interruptedException) {}
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    protected final void switchToLuckyCoin() {
        // The loop sees this flag only at its next check, so one more tick may run after this call.
        this.running = false;
        this.mainApp.displayLuckyCoin();
        this.mainApp.disposeMainCanvas();
    }

    /**
     * Negative codes are handset key codes. Backspace and newline double as the right soft key and
     * fire for keyboards that send them.
     */
    protected final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -7:
            case '\b': {
                this.currentScene.softKeyRight();
                return;
            }
            case -6: {
                this.currentScene.softKeyLeft();
                return;
            }
            case -5:
            case '\n': {
                this.currentScene.softKeyCenter();
                return;
            }
            case -4: {
                this.currentScene.onRightKey();
                return;
            }
            case -3: {
                this.currentScene.onLeftKey();
                return;
            }
            case -2: {
                this.currentScene.scrollDown();
                return;
            }
            case -1: {
                this.currentScene.scrollUp();
                return;
            }
            case '#': {
                this.currentScene.onPoundKey();
                return;
            }
        }
        // Every unmatched code, digits and '*' included, goes to the scene as a text key.
        this.currentScene.onTextKey(keyCode);
    }

    protected final void pointerDragged(int x, int y) {
        this.currentScene.onPointerDragged(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        this.currentScene.onPointerReleased(x, y);
    }

    protected final void pointerPressed(int x, int y) {
        this.currentScene.pointerPressed(x, y);
    }

    /**
     * Index 11 and anything outside 0 to 12 return null.
     */
    private SocialScreen createScene(int index) {
        switch (index) {
            case 0: {
                return new LoginScreen(this);
            }
            case 1: {
                return new ChooseGameScreen(this);
            }
            case 2: {
                return new RoomSelectScreen(this);
            }
            case 3: {
                return new TableListScreen(this);
            }
            case 4: {
                return new TableScreen(this);
            }
            case 5: {
                return new CardGameScreen(this);
            }
            case 6: {
                return new GameScreen(this);
            }
            case 7: {
                return new PhomGameScreen(this);
            }
            case 8: {
                return new ChessScreen(this);
            }
            case 9: {
                return new TopScoreScreen(this);
            }
            case 10: {
                return new FriendListScreen(this);
            }
            case 12: {
                return new AvatarShopScreen(this);
            }
        }
        return null;
    }

    public final void quit() {
        this.mainApp.destroyApp(true);
    }

    public final void onServerMessage(String[] argv) {
        // Server arguments always go to the scene that is current at the moment of the call.
        this.currentScene.onServerMessage(argv);
    }

    public final synchronized void changeScene(int index) {
        // The scene is built now but becomes current only in run, after the current scene's
        // drawing flag is false. A second call before that replaces the pending scene without
        // releasing it.
        // Only a table or game screen built next registers for the table's updates again.
        TableState.getInstance().clearListener();
        this.nextScene = this.createScene(index);
        this.currentScene.skipDraw = true;
        this.repaint();
    }

    final void callSupport() {
        this.mainApp.call("0000000000");
    }

    final void openWebPage(String string) {
        try {
            // If the platform cannot handle the request, the failure is ignored silently.
            this.mainApp.platformRequest(string);
        } catch (ConnectionNotFoundException exception) {
        }
    }

    protected final void sizeChanged(int w, int h) {
        this.currentScene.onResize(w, h);
    }

    /**
     * After this call currentScene is null, so paint, keys and server messages must not arrive
     * until a new scene is set.
     */
    final void releaseScenes() {
        if (this.currentScene != null) {
            this.currentScene.release();
            this.currentScene = null;
        }
        if (this.previousScene != null) {
            this.previousScene.release();
            this.previousScene = null;
        }
        if (this.nextScene != null) {
            this.nextScene.release();
            this.nextScene = null;
        }
    }
}
