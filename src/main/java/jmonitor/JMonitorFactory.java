package jmonitor;

/**
 * Starts monitors that time and log a call.
 */
public class JMonitorFactory {

    /**
     * Each call makes a new, independent monitor.
     */
    public static JMonitor start(String name) {
        return new JMonitor(name);
    }
}
