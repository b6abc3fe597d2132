/*
 * Runs one request through a chain of interceptors and then through a cache or network call, with
 * cancellation and a timeout. a() stamps the start time, posts j on anet.channel.h.a and returns a
 * d wrapping the task. The last link of the chain, class a, stores the possibly replaced request
 * and callback in the shared context h, picks the call and then schedules the timeout task k. b()
 * and k both compareAndSet the context's cancel flag, so only the first of them finishes the
 * request and notifies the listener.
 */
package anetwork.channel.f;

import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;

import anetwork.channel.aidl.DefaultFinishEvent;
import anetwork.channel.cache.Cache;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class i {
    protected h a_4;

    /**
     * Instantiates a new Unified request task.
     *
     * @param request  the request
     * @param callback the callback
     */
    public i(anetwork.channel.entity.h request, anetwork.channel.entity.d callback) {
        // The callback receives the request's trace id before the context is built around it.
        callback.a(request.e);
        this.a_4 = new h(request, callback);
    }

    /**
     * 执行Request任务
     */
    public Future a() {
        // The start time is set before the task is queued, so time spent waiting in the queue
        // counts in the statistic.
        a_4.a.b.start = System.currentTimeMillis();
        if (anet.channel.i.a.a(2)) {
            anet.channel.i.a.b("anet.UnifiedRequestTask", "request", a_4.c, "Url", a_4.a.g());
        }
        anet.channel.h.a.a(new j(this), anet.channel.h.a.a_2.a);
        return new d(this);
    }

    /**
     * 在固定时间后执行
     */
    private void c() {
        // The timeout fires a_4.a.b() milliseconds from now; the future is kept in the context so
        // cancelling can stop it through h.a().
        a_4.f = anet.channel.h.a.a(new k(this), a_4.a.b(), TimeUnit.MILLISECONDS);

    }

    /**
     * 取消请求
     */
    void b() {
        // Only the first caller to flip the cancel flag runs this block; a repeat cancel, or a
        // cancel after k has timed the request out, does nothing.
        if (a_4.d.compareAndSet(false, true)) {
            anet.channel.i.h req = a_4.a.f();
            anet.channel.i.a.d("anet.UnifiedRequestTask", "task cancelled", a_4.c, "URL", req.e());
            RequestStatistic stat = a_4.a.b;
            // isDone is a separate guard: if the request already finished, the statistic stays as
            // it was, but the call and timer are still stopped and the listener still gets a -204
            // finish event.
            if (stat.isDone.compareAndSet(false, true)) {
                stat.ret = 2;
                stat.statusCode = -204;
                stat.msg = anet.channel.i.e.a(-204);
                stat.rspEnd = System.currentTimeMillis();
                anet.channel.a.a.a().a(new ExceptionStatistic(-204, null, stat, null));

                // Only responses with more than 102400 bytes received are reported to the monitor,
                // with their send start, end time and size.
                if (stat.recDataSize > 102400L) {
                    anet.channel.monitor.c.a().a(stat.sendStart, stat.rspEnd, stat.recDataSize);
                }
            }
            // The running call and the timeout future are stopped before the listener gets the
            // -204 finish event.
            a_4.b();
            a_4.a();
            a_4.b.a(new DefaultFinishEvent(-204, null, stat));
        }
    }

    /**
     * 采用责任链的方式处理拦截器，主要需要保存当前处理拦截器的位置
     */
    class a implements anetwork.channel.d.b.a {
        /**
         * 当前处理位置
         */
        private int b = 0;

        private anet.channel.request.b c_3 = null;
        private anetwork.channel.d.a d = null;

        a(int index, anet.channel.request.b request, anetwork.channel.d.a callback) {
            this.b = index;
            this.c_3 = request;
            this.d = callback;
        }

        @Override
        public Future a(anet.channel.request.b request, anetwork.channel.d.a callback) {
            // Cancel and timeout both set this flag, so a chain still in progress stops here and
            // returns null.
            if (a_4.d.get()) { // 观察是否收到取消请求和是否超时
                anet.channel.i.a.b("anet.UnifiedRequestTask", "request canneled or timeout in processing interceptor", request.o());
                return null;
            }

            // 存在后续拦截器，优先执行当前下标的拦截器
            if (b < anetwork.channel.d.c.a()) {
                a chain = new a(b + 1, request, callback);
                return anetwork.channel.d.c.a(b).a(chain);
            }

            // 拦截器已经执行完成
            a_4.a.a(request); // 替换最新request
            a_4.b = callback; // 替换最新callback

            // 读取缓存
            Cache cache = null;
            // The cache is read only when anetwork.channel.a.a.f() is true and Cache-Control is
            // not exactly no-cache; any other value, or no header, still reads the cache.
            if (anetwork.channel.a.a.f() && !"no-cache".equals(request.h().get("Cache-Control"))) {
                cache = anetwork.channel.cache.a.a(a_4.a.g(), a_4.a.h());
            }

            // A cache hit gives a c call built from the cached entry; otherwise an e network call
            // is built from the context alone.
            if (cache != null) {
                a_4.e = new c(a_4, cache); // 缓存Call
            } else {
                a_4.e = new e(a_4, null, null); // 网络Call
            }
            a_4.e.run();

            // 根据请求超时时间开启定时任务时，取消请求
            c();
            return null;
        }
    }
}
