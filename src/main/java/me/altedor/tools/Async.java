package me.altedor.tools;

/**
 * A task on its own thread: start() runs it once, cancel() interrupts it.
 */
public class Async {
    private final Thread thread;

    public Async(Runnable runnable) {
        thread = new Thread(runnable);
        thread.setDaemon(true);
    }

    public static void run(Runnable runnable) {
        new Async(runnable).start();
    }

    public void start() {
        thread.start();
    }

    public void cancel() {
        thread.interrupt();
    }
}
