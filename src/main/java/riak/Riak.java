package riak;

import akka.dispatch.ExecutionContexts;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.typesafe.config.ConfigFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import scala.concurrent.ExecutionContext;

/**
 * Holds the Riak client, which talks HTTP to the URL of the setting "riak.url", and the
 * execution context that Riak calls run on.
 */
public class Riak {

    /**
     * Built on the first getClient call and shared by every caller after that.
     */
    private static IRiakClient client = null;

    private static ExecutionContext executionContext = null;

    public static synchronized IRiakClient getClient() throws RiakException {
        if (client == null) {
            // The setting is read on first use, so a missing "riak.url" throws here and not when
            // the class loads.
            client = RiakFactory.httpClient(ConfigFactory.load().getString("riak.url"));
        }
        return client;
    }

    /**
     * Riak calls block on the network, so they get threads of their own. The threads are daemons
     * and do not keep the JVM alive.
     */
    public static synchronized ExecutionContext getExecutionContext() {
        if (executionContext == null) {
            // A cached pool has no upper bound: it makes a new thread whenever none is idle and
            // reuses idle ones.
            executionContext = ExecutionContexts.fromExecutorService(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "riak");
                    thread.setDaemon(true);
                    return thread;
                }
            }));
        }
        return executionContext;
    }
}
