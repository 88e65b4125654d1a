package kd.epm.epbs.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The suite's shared thread pool for work that runs beside a request.
 */
public class EpbsThreadPools {
    private static final ExecutorService COMMON = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "epbs-common");
        t.setDaemon(true);
        return t;
    });

    public static void commonExecute(Runnable task) {
        COMMON.execute(task);
    }
}
