/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it logs
 * the throwable, waits, and shuts the app down through the application object; if the crashing
 * flag is already set it ends the process at once instead. AppController registers it only while
 * no user is logged in.
 */
package com.torleto.client;

import android.content.Context;
import android.os.SystemClock;

import com.torleto.client.api.ErrorLog;
import com.torleto.client.constant.AppController;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录错误日志.
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Thread.UncaughtExceptionHandler mDefaultHandler;// 系统默认的UncaughtException处理类
	public static CrashHandler INSTANCE;
	private Context context;

	/**
	 * 获取CrashHandler实例 ,单例模式
	 * 
	 * @return
	 */
	public static CrashHandler getInstance() {
		// Created lazily on first request; later calls return the same instance.
		if (INSTANCE == null) {
            INSTANCE = new CrashHandler();
        }
		return INSTANCE;
	}

	public boolean crashing = false;

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		if (crashing) {
			// When crashing is true the VM is exited and the process is also killed by its own
			// pid, with no logging.
			System.exit(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			ErrorLog.logThrowable(0, ex);
			// Blocks the crashing thread for 3000 ms after logging and before exitApp(false) is
			// called.
			SystemClock.sleep(3000);
			AppController.application.exitApp(false);
		}
	}

	/**
	 * 初始化,注册Context对象, 获取系统默认的UncaughtException处理器, 设置该CrashHandler为程序的默认处理器
	 * 
	 * @param ctx
	 */
	public void register(Context ctx) {
		context = ctx;
		// The previous default handler is kept before this one replaces it, and crashing is reset
		// so the next crash takes the logging branch.
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
		crashing = false;
	}
}
