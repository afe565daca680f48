/*
 * Times a call by wall clock: the start is taken when the factory builds the monitor, and stop()
 * logs the elapsed milliseconds at debug level.
 */
package jmonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Times one call, from {@link JMonitorFactory#start(String)} to {@link #stop()}.
 */
public class JMonitor {

    private static final Logger logger = LoggerFactory.getLogger(JMonitor.class);

    private final String name;

    private final long startNanos = System.nanoTime();

    JMonitor(String name) {
        this.name = name;
    }

    public void stop() {
        // Integer division truncates, so 1,999,999 ns logs as 1 ms.
        logger.debug("{} took {} ms", name, (System.nanoTime() - startNanos) / 1000000);
    }
}
