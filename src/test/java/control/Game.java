package control;

/**
 * Test harness: starts the MIDlet in MicroEmulator's headless host, in this JVM, once; then waits
 * for states and presses keys on the game's canvas.
 */
public final class Game {
    /**
     * The host runs once per JVM. A later call only waits for the canvas.
     */
    private static boolean started = false;

    public static synchronized void start() {
        if (!started) {
            started = true;
            Thread host = new Thread(new Runnable() {
                public void run() {
                    // The record store is in memory, so nothing saved outlives this JVM and the
                    // suite starts with no saved game.
                    org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "control.GameMIDlet"});
                }
            });
            // As a daemon, the host thread does not keep the JVM alive after the tests.
            host.setDaemon(true);
            host.start();
        }
        waitFor("the canvas", new Condition() {
            public boolean holds() {
                return canvas() != null;
            }
        });
    }

    public interface Condition {
        boolean holds();
    }

    public static void waitFor(String what, Condition c) {
        waitFor(what, c, 15000);
    }

    public static void waitFor(String what, Condition c, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms on this thread, reading game state without any locking.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The game's canvas, as its scenes hold it (asked of the host from this thread, the
     * emulator may answer with another MIDlet's display while it starts). */
    public static GameCanvasView canvas() {
        ui.Screen scene = GameCanvasView.currentScene;
        return scene == null ? null : (GameCanvasView) get(scene, "controller");
    }

    /** Presses and releases a key, a frame apart. */
    public static void press(int key) {
        hold(key);
        // The 100 ms wait lets the game see the key held for at least one frame.
        sleep(100);
        release(key);
        sleep(100);
    }

    public static void hold(int key) {
        canvas().keyPressed(key);
    }

    public static void release(int key) {
        // The canvas may be gone once the key has acted, for example after the MIDlet leaves.
        if (canvas() != null) {
            canvas().keyReleased(key);
        }
    }

    /** Reads a field of a scene, private ones too. */
    public static Object get(Object target, String name) {
        // getDeclaredField sees only a class's own fields, so the superclasses are searched too.
        // The first class that declares the name wins.
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // a field of a superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    public static int getInt(Object target, String name) {
        // Throws ClassCastException when the field does not hold an Integer.
        return ((Integer) get(target, name)).intValue();
    }

    /** The main menu, through the title the game itself goes to (scene 3). */
    public static ui.menu.MenuScreen toMenu() {
        start();
        if (!(GameCanvasView.currentScene instanceof ui.menu.MenuScreen)) {
            canvas().setScene(3);
        }
        return (ui.menu.MenuScreen) waitForScene(ui.menu.MenuScreen.class);
    }

    public static Object waitForScene(final Class scene) {
        waitFor(scene.getName(), new Condition() {
            public boolean holds() {
                return scene.isInstance(GameCanvasView.currentScene);
            }
        });
        return GameCanvasView.currentScene;
    }
}
