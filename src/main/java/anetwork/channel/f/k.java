/*
 * Timeout task scheduled by i: if it sets the shared cancel flag first, it marks the statistic
 * with -202, reports the exception, stops the running call and sends the listener a -202 finish
 * event.
 */
package anetwork.channel.f;

import anet.channel.statist.ExceptionStatistic;
import anet.channel.statist.RequestStatistic;

import anetwork.channel.aidl.DefaultFinishEvent;

/**
 * 超时处理任务
 */
class k implements Runnable {
    final i a_4;

    k(i task) {
        this.a_4 = task;
    }

    @Override
    public void run() {
        if (a_4.a_4.d.compareAndSet(false, true)) {
            RequestStatistic stat = a_4.a_4.a.b;
            if (stat.isDone.compareAndSet(false, true)) {
                stat.statusCode = -202;
                stat.msg = anet.channel.i.e.a(-202);
                stat.rspEnd = System.currentTimeMillis();
                anet.channel.i.a.d("anet.UnifiedRequestTask", "task time out", a_4.a_4.c, "rs", stat);
                anet.channel.a.a.a().a(new ExceptionStatistic(-202, null, stat, null));
            }

            // The timer future is not cancelled here, since this task is that future.
            a_4.a_4.b();
            a_4.a_4.b.a(new DefaultFinishEvent(-202, null, stat));
        }
    }
}
