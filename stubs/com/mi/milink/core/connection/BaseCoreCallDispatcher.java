/* Stand-in for the core library's call dispatcher: one cached thread pool for connects and calls. */
package com.mi.milink.core.connection;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseCoreCallDispatcher {
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public ExecutorService getInternalExecutorService() {
        return executor;
    }
}
