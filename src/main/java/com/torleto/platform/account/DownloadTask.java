/*
 * Downloads a URL to a file, either on a worker thread through start or synchronously through
 * download. Progress and outcome go to an optional Handler as Messages: 10001 carries a progress
 * percentage, 10002 carries the file path on success, and 10003 carries null on failure. The url,
 * and optionally the path, must be set before starting. fetchBitmap reads and decodes an image on
 * the calling thread without touching files. saveIcon renders the callback's bitmap onto a white
 * background and caches it as a temporary PNG.
 */
package com.torleto.platform.account;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;

import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载任务
 * 
 */
public class DownloadTask {

	private String url;
	private Handler handler;
	private String path = null;
	private boolean overwrite = false;

	public DownloadTask() {
	}

	public DownloadTask(String url, Handler handler) {
		this.url = url;
		this.handler = handler;
	}

	/**
	 * 设置文件存储的路径
	 * 
	 * @param path 文件的路径
	 */
	public void setPath(String path) {
		this.setPath(path, false);
	}

	/**
	 * 设置文件存储的路径
	 * 
	 * @param path 文件的路径
	 * @param overwrite 为true时，已存在且大小相同的文件不再重新下载
	 */
	public void setPath(String path, boolean overwrite) {
		this.path = path;
		this.overwrite = overwrite;
	}

	/**
	 * 获取文件存储的路径
	 * 
	 * @return 文件存储的路径
	 */
	public String getPath() {
		return path;
	}

	/**
	 * 设置要下载的资源地址
	 * 
	 * @param url 要下载的资源地址
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	Thread worker = null;

	/**
	 * 开始下载
	 */
	public void start() {
		// The boolean result of download is discarded here, so callers of start learn the outcome
		// only through the Handler messages.
		worker = new Thread() {
			@Override
			public void run() {
				download();
			}
		};
		worker.start();
	}

	/**
	 * 从资源地址读取图片
	 * 
	 * @return 图片，失败时为null
	 */
	public Bitmap fetchBitmap() {
		Bitmap bitmap = null;

		InputStream in = null;
		int response = -1;

		HttpURLConnection conn = null;
		try {
			URL url = new URL(this.url);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.connect();
			response = conn.getResponseCode();
			// Responses outside 2xx return null, and the finally block still closes the stream and
			// connection.
			if (response < 200 || response >= 300) {
				return null;
			}

			in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
			// A stream that does not decode yields null.
			if (bitmap == null || bitmap.isRecycled()) {
				return null;
			}
		} catch (Exception ex) {
			AppLogs.logException(ex);
			bitmap = null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception ex) {
			}
		}
		return bitmap;
	}

	/**
	 * 执行下载的逻辑
	 * 
	 * @return 是否下载成功
	 */
	public boolean download() {
		try {
			URL url = new URL(this.url);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The connection is opened before the path checks, so a reused existing file still
			// costs a request. Any connection failure falls through to the 10003 message.
			InputStream in = conn.getInputStream();

			// This is -1 when the server sends no length. In that case the size check below never
			// matches, and progress stays negative, so no 10001 messages are sent.
			int total = conn.getContentLength();
			if (StringUtils.isEmptySafe(path)) {
				// The temporary path is stored in the field, so getPath returns it after the
				// download.
				path = MediaManager.getTempFilePath();
			} else {
				File f = new File(path);
				if (f.exists()) {
					if (overwrite) {
						// A file is reused only when overwrite is set and its length equals the
						// reported length; in every other case it is deleted and downloaded again.
						if (f.length() == total) {
							// 文件已经存在
							this.notifyResult(10002, path);
							return true;
						}
						f.delete();
					} else {
						f.delete();
					}
				}
			}

			File file = new File(path);
			if (MediaManager.createFile(file, true)) {
				FileOutputStream fos = new FileOutputStream(path, true);
				int size = 0;
				int count = -1;
				int previous = 0;
				int progress = 0;
				byte[] buffer = new byte[1024];
				while ((count = in.read(buffer)) != -1) {
					fos.write(buffer, 0, count);
					size += count;
					// For example, with a total of 2048 bytes, after 1024 bytes 1024 / 2048 * 100
					// gives 50.
					progress = (int) (size / (float) total * 100.0);
					// A message is sent only when the whole percentage rises, which caps progress
					// messages at about 100.
					if (progress > previous) {
						// 写入进度
						this.notifyProgress(10001, progress);
						previous = progress;
					}
				}

				// 关闭读取流
				if (in != null) {
					in.close();
				}
				// 关闭输出流
				if (fos != null) {
					fos.close();
				}

				this.notifyResult(10002, path);
				return true;
			}
		} catch (Exception ex) {
			// 不做处理
		}

		// This is reached when createFile returns false or when any step above throws.
		this.notifyResult(10003, null);
		return false;
	}

	/**
	 * 通知下载进度
	 * 
	 * @param what 消息类型
	 * @param progress 下载进度百分比
	 */
	private void notifyProgress(int what, int progress) {
		if (handler != null) {
			// Each notification uses a fresh Message, delivered on the Handler's own thread.
			Message message = new Message();
			message.what = what;
			message.obj = new Integer(progress);
			handler.sendMessage(message);
		}
	}

	/**
	 * 通知下载结果
	 * 
	 * @param what 执行结果
	 * @param obj 下载结果
	 */
	private void notifyResult(int what, Object obj) {
		if (handler != null) {
			Message message = new Message();
			message.what = what;
			message.obj = obj;
			handler.sendMessage(message);

		}
	}

	/**
	 * 为分享文件生成ICON文件
	 * 
	 * @return 路径
	 */
	public static String saveIcon() {
		// 获取图片
		Bitmap bitmap = UiUtils.getBitmap(PlatformContext.getInstance().callback.getItemCount());

		// 1.生成一张白色的图片

		Bitmap nbitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		// The canvas is filled white before the original is drawn, so transparent pixels end up
		// white in the saved icon.
		Canvas canvas = new Canvas(nbitmap);

		int color = UiUtils.getColor(R.color.white);
		canvas.drawColor(color);

		// 2.绘制原图
		canvas.drawBitmap(bitmap, 0, 0, new Paint());

		// An existing icon file is returned as is, so once it is written, later calls never save a
		// newly drawn image.
		File file = new File(MediaManager.getTempPath("icon.png"));
		if (file.exists()) {
			return file.getAbsolutePath();
		}
		try {
			FileOutputStream stream = new FileOutputStream(file);
			// PNG is lossless, so Android ignores the quality value of 90.
			nbitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
			// 写入到本地
			stream.flush();
			stream.close();

			return file.getAbsolutePath();
		} catch (Exception ex) {
			AppLogs.logException(ex);
			// An empty string signals that writing failed.
			return "";
		}
	}

}
