package org.calbenex.nowhere.tweet2gif;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * App-wide executors; one thread for database work keeps writes in order.
 */
public class AppExecutors {

    private final Executor diskIO = Executors.newSingleThreadExecutor();

    public Executor diskIO() {
        return diskIO;
    }
}
