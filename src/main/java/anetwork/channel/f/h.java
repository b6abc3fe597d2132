/*
 * Holds the shared state of one request: the request, its trace id, a cancel flag, the call now
 * running, the future of the scheduled task and the listener, which i and k read and clear.
 */
package anetwork.channel.f;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Request context.
 * 保存请求的数据
 */
class h{
    public final String c; // trace id used in logs
    public final anetwork.channel.entity.h a; // request
    public volatile AtomicBoolean d; // is canceled
    public volatile a e; // current call
    public volatile Future f; // task future
    public anetwork.channel.d.a b; // listener

    public h(anetwork.channel.entity.h request, anetwork.channel.d.a listener) {
        this.d = new AtomicBoolean();
        this.e = null;
        this.f = null;
        this.a = request;
        this.c = request.e;
        this.b = listener;
    }

    /**
     * Reads f into a local first, then cancels it with interruption and clears it, so a second
     * call finds null and does nothing.
     */
    public void a() {
        Future future = f;
        if (future != null) {
            future.cancel(true);
            f = null;
        }
    }

    /**
     * Stops the current call and drops it, so a later call here does nothing.
     */
    public void b() {
        if (e != null) {
            e.a();
            e = null;
        }
    }

}
