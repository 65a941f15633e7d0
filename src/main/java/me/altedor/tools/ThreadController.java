package me.altedor.tools;

/**
 * Runs the subclass's run() on its own thread; stop() interrupts it.
 */
public abstract class ThreadController {
    private Thread thread;

    protected abstract void run();

    public synchronized void start() {
        thread = new Thread(this::run);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) thread.interrupt();
    }
}
