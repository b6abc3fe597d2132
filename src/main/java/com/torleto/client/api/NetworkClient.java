/*
 * Turns HTTP connections into ApiResponse objects. request passes what it gets, a connection or a
 * String, to requestAndParse. That method fills the reply: timeout holds the HTTP status (500 for
 * local failures), enabled is the success flag, jsonText holds the body or a user-facing message,
 * and prefix holds a detail text. send and sendWithRetry then give the reply to handleResultCode,
 * which may log in again and ask for exactly one repeat of the call. prepareConnection adds the
 * User-Agent, UID and TOKEN headers, plus an Authorization header when authToken is set.
 */
package com.torleto.client.api;

import android.content.Context;

import com.torleto.client.DeviceInfo;
import com.torleto.client.hosts.HostManager;
import com.torleto.client.service.UserApi;
import com.torleto.client.constant.ChannelVersionGate;
import com.torleto.client.constant.UserSession;
import com.torleto.client.tools.TextTagContext.DeepLinkRouter;
import com.torleto.client.tools.TextTagContext.ServerTag;
import com.torleto.jtycore.R;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.account.HttpConnector;
import com.torleto.platform.account.NetworkState;
import com.torleto.platform.account.RemoteResource;
import com.torleto.platform.account.RequestParams;
import com.torleto.platform.events.EventMessage;
import com.torleto.platform.libs.CodecUtils;
import com.torleto.platform.libs.StringUtils;
import com.torleto.platform.tools.AppLogs;
import com.torleto.platform.tools.MediaManager;
import com.torleto.platform.tools.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class NetworkClient extends HttpConnector {

	/**
	 * When non-empty, prepareConnection encodes it and sends it as the Authorization header.
	 */
	public String authToken = null;

    @Override
    public RemoteResource request(String url, Object req) {
        return requestAndParse(url, req);
    }

    @Override
    public RemoteResource onError(Exception e) {
        return buildErrorResult(e);
    }

    @Override
	public void setTimeouts(boolean isPost) {
		int connectTimeOut;
		int readTimeOut;
		if (isPost) { //post
			// Connect and read limits both come from the same DeviceInfo.getTimeout value for the
			// request kind.
			connectTimeOut = DeviceInfo.getTimeout(true);
			readTimeOut = DeviceInfo.getTimeout(true);
		} else { //get
			connectTimeOut = DeviceInfo.getTimeout(false);
			readTimeOut = DeviceInfo.getTimeout(false);
		}
		setTimeouts(connectTimeOut, readTimeOut);
	}

	/**
	 * Repeats the POST at most once, and only when handleResultCode returns 1 after a successful
	 * re-login. The second reply is returned whatever the second check yields.
	 */
	public ApiResponse sendWithRetry(final String api, final String url, final RequestParams params) {
		ApiResponse response = (ApiResponse)post(api, url, params);
		int retry = handleResultCode(response, false);
		if(retry == 1) {
			response = (ApiResponse)post(api, url, params);
			int retryReLogin = handleResultCode(response, true);
			if(retryReLogin != 0) {
				return response;
			}
		}
		return response;
	}

	/**
	 * The same single-retry flow as sendWithRetry, for GET.
	 */
	public ApiResponse send(final String api, final String url) {
		ApiResponse response = (ApiResponse)get(api, url);
		int retry = handleResultCode(response, false);
		if(retry == 1) {
			response = (ApiResponse)get(api, url);
			int retryReLogin = handleResultCode(response, true);
			if(retryReLogin != 0) {
				return response;
			}
		}
        return response;
	}

	public ApiResponse handleError(Exception e) {
		return buildErrorResult(e);
	}

	/**
	 * Builds a failed reply with status 500. Only an exception whose class is exactly
	 * SocketTimeoutException gets the timeout message; subclasses and all other exceptions get the
	 * generic one. prefix keeps the exception message, or a fixed text when that message is null.
	 */
	public ApiResponse buildErrorResult(Exception e) {
		ApiResponse result = new ApiResponse();
		result.timeout = 500;
		result.enabled = false;
		result.prefix = e.getMessage();
		if (e.getClass().equals(SocketTimeoutException.class)) {
			result.jsonText = UiUtils.getString(R.string.http_network_timerout);
			if (null == result.prefix) {
				result.prefix = "timer out";
			}
		} else {
			result.jsonText = UiUtils.getString(R.string.http_network_response);
			if (null == result.prefix) {
				result.prefix = "unknow error";
			}
		}
		AppLogs.logException(e);

		return result;
	}

	/**
	 * Acts on the status stored in timeout. It returns 0 when there is nothing to do, 1 to repeat
	 * the call, and 2 or 3 when a re-login is refused or fails. 887 clears the session and opens
	 * the login screen. 888 on the first pass resets UserSession and logs in again with the stored
	 * nickname and avatar. On the repeat pass, 888 stops there and sets a user message.
	 */
	public int handleResultCode(RemoteResource response, boolean isAgain) {
		int code = response.timeout;
		switch(code) {
			case 887:
				//跳转到登陆页面,跳转到账户Action
				ClientSession.clearSession();
				DeepLinkRouter.navigate((Context) PlatformContext.getInstance().tag, ServerTag.open_login, null);
				return 0;
			case 888:
				if(isAgain) {
					response.timeout = 888;
					response.jsonText = UiUtils.getString(R.string.http_network_userlogin);
					return 2;
				} else {
					UserSession.setSession(0L, "", "");
					EventMessage rc = UserApi.loginByPassword(UserSession.nickname, UserSession.avatarUrl);
					if((Boolean) rc.getFirst()) {
						return 1;
					} else if(rc.getThird() != null && rc.getThird().equals(888)) {
						return 2;
					} else {
						return 3;
					}
				}
		}

		return 0;
	}

	/**
	 * 功能描述：请求访问
	 * 参数描述：(1)请求地址 request(2)客户端实体、或者服务器返回的HTTP实体或者一个错误提示
	 */
	public ApiResponse requestAndParse(String api, Object req) {
		ApiResponse result = new ApiResponse();
		// For null input or no network, the reply carries only the start-failure message.
		if (null == req || !NetworkState.isNetworkReady()) {
			result.jsonText = UiUtils.getString(R.string.http_network_start_response);
			return result;
		}

		// A String passed in place of a connection is treated as error text and kept in prefix.
		if (req.getClass() == String.class) {
			result.enabled = false;
			result.jsonText = UiUtils.getString(R.string.http_network_start_response);
			result.prefix = req.toString();
			return result;
		}

		HttpURLConnection connection = null;
		try {
			// Any other type fails this cast, and the general catch turns that into a 500 reply.
			connection = (HttpURLConnection) req;
			int code = connection.getResponseCode();
			// A 503 or 504 drops the host for this api from HostManager; the status is still
			// recorded below.
			if(code == 504 || code == 503) {
				//service unavailable!
				HostManager.removeHost(api);
			}
			result.timeout = code;
			if(cacheMode != 0) { //cached!
				result.url = connection.getURL();
			}

			// 888 returns before any body is read, so handleResultCode can start the re-login.
			if(result.timeout == 888) {
				return result;
			}

			result.timeout = code;
			// Without sendDefaultHeaders, only the status decides the outcome and the body is
			// never read.
			if (!sendDefaultHeaders) {
				if (code == HttpURLConnection.HTTP_OK) {
					result.timeout = HttpURLConnection.HTTP_OK;
					result.enabled = true;
				} else {
					result.enabled = false;
					result.jsonText = UiUtils.getString(R.string.http_network_response);
				}
				return result;
			}
			result.enabled = false;

			// 得到输入流
			InputStream inputStream = connection.getErrorStream();
			// A present error stream or any status other than 200 counts as a failure. For
			// example, a 404 with no error stream gives prefix "Http Error Code is :404".
			if (null != inputStream || code != HttpURLConnection.HTTP_OK) {
				if (inputStream != null) {
					result.jsonText = UiUtils.getString(R.string.http_network_response);
					result.prefix = MediaManager.readStream(inputStream);
					try {
						inputStream.close();
					} catch (IOException e) {
						AppLogs.logWithTag("http", "IOException");
					}
				} else {
					result.jsonText = UiUtils.getString(R.string.http_network_response);
					result.prefix = "Http Error Code is :" + result.timeout;
				}

			} else {
				inputStream = openDecodedStream(connection);
				if (null == inputStream) {
					result.enabled = false;
					result.jsonText = UiUtils.getString(R.string.http_network_response);
					result.prefix = "Request Entity is empty!";
					return result;
				}

				// else 获取成功得到实体
				result.timeout = HttpURLConnection.HTTP_OK;
				// With useProxy, the body is appended to a temp file; its path goes to source and
				// the Content-Type to remark. If the file cannot be created or the write throws,
				// the status becomes 500 with the download message.
				if (useProxy) { // 保存在本地文件
					result.remark = connection.getHeaderField("Content-Type");
					try {
						String localPath = MediaManager.getTempFilePath();
						File outputFile = new File(localPath);
						if (MediaManager.createFile(outputFile, true)) {
							FileOutputStream fos = new FileOutputStream(localPath, true);
							int ch = 0;
							byte[] b = new byte[1024];
							while ((ch = inputStream.read(b)) != -1) {
								fos.write(b, 0, ch);
							}
							fos.close();

							result.source = localPath;
						} else {
							result.timeout = 500;
							result.jsonText = UiUtils.getString(R.string.http_network_downfile);
							result.prefix = "Http Error Code is :" + result.timeout;
							AppLogs.logWithTag("http", "save file IOException");
						}
					} catch (Exception e) {
						result.timeout = 500;
						result.jsonText = UiUtils.getString(R.string.http_network_downfile);
						result.prefix = "Http Error Code is :" + result.timeout;
						AppLogs.logWithTag("http", "IOException");
					}
				} else {
					result.jsonText = MediaManager.readStream(inputStream);
					// Line breaks are stripped only when retryOnFailure is set.
					if (null != result.jsonText && retryOnFailure) {
						result.jsonText = stripLineBreaks(result.jsonText);
					}
				}

				result.localPath = getLastModified(connection);

				// The cache is refreshed only when cacheMode is non-zero, after the body and
				// last-modified value have been stored.
				if (cacheMode != 0) { // cached!
					result.updateCache(false);
				}

				try {
					inputStream.close();
				} catch (IOException e) {
				}

				result.enabled = true;
			}
		} catch (UnknownHostException e) {
			result = handleError(e);
		} catch (Exception e) {
			result = buildErrorResult(e);
		} finally {
			// The connection is disconnected on every path, including the early returns above.
			if(null != connection) {
				try {
					connection.disconnect();
				} catch (Exception ex) {
					AppLogs.logException(ex);
				}
			}
		}

		return result;
	}

	@Override
	public void prepareConnection(HttpURLConnection connection) {
		// A failure while building the User-Agent is ignored so the UID and TOKEN headers are
		// still added.
		try {
			String userAgentValue = configureKeepAlive();
			connection.setRequestProperty("User-Agent", userAgentValue);
		} catch (Exception ignored) {
		}

		addDefaultHeaders(connection);

		if (!StringUtils.isEmptySafe(authToken)) {
			String basic = CodecUtils.encode(authToken, 0);
			connection.setRequestProperty("Authorization", basic);
		}
	}

	/**
	 * Builds the User-Agent header value.
	 */
	public static String configureKeepAlive() {
		String userAgent;

		String osRelease = String.valueOf(android.os.Build.VERSION.SDK_INT);
		// The Brand label carries the channel id from ChannelVersionGate, and the Channel label
		// carries UserSession's version name.
		userAgent = "Mozilla/5.0 (Android; OS/" + osRelease
				+ "; Version/" + PlatformContext.getVersionName()
				+ "; Brand/" + ChannelVersionGate.getChannelId()
				+ "; Channel/" + UserSession.getVersionName()
				+ "; " + DeviceInfo.getLocale()
				+ "; Branchs " + android.os.Build.MODEL + ")";

		return userAgent;
	}

    public static HttpURLConnection addDefaultHeaders(HttpURLConnection connection) {
        return addHeaders(connection, UserSession.userId, UserSession.sessionKey);
    }

    /**
     * UID/userId
     * TOKEN/sessionKey
     */
    public static HttpURLConnection addHeaders(HttpURLConnection connection, Long userId, String sessionKey) {
        // String.valueOf sends a null userId as the text "null", while a null sessionKey is sent
        // as an empty TOKEN.
        connection.setRequestProperty("UID", String.valueOf(userId));
        connection.setRequestProperty("TOKEN", (null == sessionKey ? "" : sessionKey));
        return connection;
    }
}
