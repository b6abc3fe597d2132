/*
 * Turns an exception into a text report of its key, message and stack trace and hands it to
 * ApiRequests.debugBack. The send runs either on a newly started thread or on the caller's thread.
 * Any exception from the send is swallowed, so logging never throws back into the caller.
 */
package com.torleto.client.api;

import android.util.Log;

public class ErrorLog {

	public static void logException(final int key, Exception e) {
		// The two-argument form always takes the background-thread path.
		logException(key, e, true);
	}

	/**
	 * 异常日志，支持同步与异步
	 */
	public static void logException(final int key, final Exception e, boolean isAsync) {
		if(isAsync) {
			new Thread() {
				public void run() {
					writeLog(formatException(key, e));
				}
			}.start();
		} else { //同步
			writeLog(formatException(key, e));
		}
	}

	/**
	 * 异常日志，采用新线程进行后台记录
	 */
	public static void logThrowable(final int key, final Throwable t) {
		// Each call starts its own thread, and nothing limits how many run at once.
		new Thread() {
			public void run() {
				writeLog(formatThrowable(key, t));
			}
		}.start();
	}

	/**
	 * 构造异常信息或日志记录文本
	 */
	private static StringBuilder buildHeader(int key, String msg, String strThrowable) {
		// Both callers here pass null for strThrowable, so the marker line is never written. The
		// text ends on the stack label so the trace can be appended straight after it.
		StringBuilder sb = new StringBuilder();
		sb.append("索引:");
		sb.append(key);
		sb.append("\n");

		if(strThrowable != null) {
			sb.append("\n标记:");
			sb.append(strThrowable);
			sb.append("\n");
		}
		sb.append("信息:").append(null != msg ? msg : "");
		sb.append("\n");
		sb.append("椎栈:");

		return sb;
	}

	private static String formatThrowable(int key, Throwable e) {
		StringBuilder sb = buildHeader(key, e.getMessage(), null);
		sb.append(Log.getStackTraceString(e));

		return sb.toString();
	}

	private static String formatException(int key, Exception e) {
		StringBuilder sb = buildHeader(key, e.getMessage(), null);
		sb.append(Log.getStackTraceString(e));

		return sb.toString();
	}

	public static void writeLog(String info) {
		try {
			ApiRequests.debugBack(info);
		} catch (Exception ignored) {}
	}

}
