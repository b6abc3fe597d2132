/*
 * Sends GET and form POST requests over HttpURLConnection, while subclasses supply headers,
 * response handling and error mapping. get and post first apply default timeouts if none were set.
 * They then build a configured connection through openConnection2 and createConnection, write the
 * POST body with writeParams, and pass the connection to the subclass's request. An exception
 * drops the host through HostManager.removeHost and goes to onError. On a 2G network the request
 * goes through a proxy with the real host in X-Online-Host, and it is reissued once if the
 * response is a WAP page.
 */
package com.torleto.platform.account;

import android.os.Build;

import com.torleto.client.hosts.HostManager;
import com.torleto.platform.PlatformContext;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.libs.Media.ImageCompressor;
import com.torleto.platform.libs.ZipUtils;
import com.torleto.platform.tools.AppLogs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Base for the request classes. Subclasses set headers, run the request and turn failures into an
 * RemoteResource. params and boundary are instance fields that post overwrites, so one instance should
 * carry one request at a time.
 */
public abstract class HttpConnector {
	/**
	 * Hands every check to the platform's default HttpsURLConnection verifier; createConnection
	 * installs it on each HTTPS connection.
	 */
	static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	};

	/**
	 * Stays false until a setTimeouts overload runs, so get and post apply their defaults only
	 * when the caller has not already set timeouts.
	 */
	boolean timeoutsSet = false;
	int connectTimeout = 15000;
	int readTimeout = 15000;
	public boolean useProxy = false;
	
	public boolean sendDefaultHeaders = true;
	public boolean retryOnFailure = true;
	public boolean acceptGzip = true;
	/**
	 * When true, openConnection2 doubles the connect timeout and multiplies the read timeout by
	 * eight, and writeParams streams files through a cache copy.
	 */
	public boolean longTimeouts = false;
	/**
	 * Only the value 1 is checked: openConnection2 then loads the stored Last-Modified value for
	 * the URL from NetCache into lastModified.
	 */
	public int cacheMode = 0;
	/**
	 * Sent as If-Modified-Since when non-empty; it keeps its value between requests unless
	 * cacheMode 1 reloads it.
	 */
	public String lastModified = null;

	/**
	 * Sets equal connect and read timeouts: true gives 20000 ms each and false gives 25000 ms
	 * each. get passes true and post passes false when nothing was set, and openConnection2 scales
	 * these base values further when longTimeouts is on.
	 */
	public void setTimeouts(boolean longTimeouts) {
		setTimeouts(longTimeouts ? 20000 : 25000, longTimeouts ? 20000 : 25000);
	}

	public void setTimeouts(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		timeoutsSet = true;
	}

	/**
	 * Runs a GET of domain + module and returns what request builds from the connection.
	 */
	protected RemoteResource get(String domain, String module) {
		HttpURLConnection connection = null;
		try {
			if (!timeoutsSet) {
				setTimeouts(true);
            }

			connection = openConnection2(domain + module, false, false);
			if (connection != null) {
				// Reading Content-Type forces the request to be sent; on 2G a WAP content type
				// means the expected response did not arrive, so the connection is opened once
				// more.
				if (NetworkState.is2G()) {
					String contentType = connection.getHeaderField("Content-Type");
					if (contentType != null) {
						if ((contentType.indexOf("text/vnd.wap.wml") != -1) || (contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
							// 运营商插入的代理页面
							connection = openConnection2(domain + module, false, false);
						}
					}
				}
			}
			// A null connection from openConnection2 is still passed on, and request decides how
			// to handle it.
			return request(domain, connection);
		} catch (Exception e) {
			// Only when a connection was opened is the host removed from HostManager and the
			// connection dropped; the exception then goes to onError in every case.
			if (connection != null) {
				try {
                    HostManager.removeHost(domain);
                    connection.disconnect();
				} catch (Exception e1) {
					AppLogs.logException(e1);
				}
			}
			return onError(e);
		}
	}

	/**
	 * Per-request state read by writeParams and openConnection2; post overwrites it at the start
	 * of every call.
	 */
	RequestParams params = null;
	String boundary = "";
	String lineEnd = "\r\n";

	public RemoteResource post(String domain, String module, RequestParams params) {
		this.params = params;
		// The multipart boundary is six dashes followed by the current epoch milliseconds.
		this.boundary = "------" + new Date().getTime();

		if (!timeoutsSet) {
			setTimeouts(false);
        }

		// A multipart content type is chosen when any parameter is a file; null params give the
		// form-urlencoded type.
		HttpURLConnection connection = openConnection2(domain + module, params == null ? false : params.hasFiles, true);

		try {
			// A body is written only for non-null params with at least one name; otherwise the
			// POST goes out with an empty body.
			if ((connection != null) && (params != null)) {
				if (params.size() > 0) {
					if (params != null) {
                        // writeParams closes the output stream when it finishes, so the body is
                        // complete before any response header is read.
                        writeParams(connection.getOutputStream());
                    }

                    // Same WAP check as in get, made after the body has been sent.
                    if (NetworkState.is2G()) {
                        String contentType = connection.getHeaderField("Content-Type");
                        if (contentType != null) {
                            if ((contentType.indexOf("text/vnd.wap.wml") != -1) || (contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
                                // The new connection starts with no body, so the parameters are
                                // written again.
                                connection = openConnection2(domain + module, params != null ? params.hasFiles : false, true);
                                if ((connection != null) && (params != null)) {
                                    writeParams(connection.getOutputStream());
                                }
                            }
                        }
                    }
				}
			}

			return request(domain, connection);
		} catch (Exception e) {
			if (connection != null) {
				try {
                    HostManager.removeHost(domain);
                    connection.disconnect();
				} catch (Exception e1) {
					AppLogs.logException(e1);
				}
			}
			return onError(e);
		}
	}

	/**
	 * Writes the request body and returns the number of bytes written. Without files, each
	 * parameter becomes name=URL-encoded value followed by &, so a=1 and b=x y give a=1&b=x+y&.
	 * With files, each file part is streamed when it is reached, while text parts collect in
	 * builder and are written after all files, followed by the closing boundary. Errors are
	 * logged, not thrown, the stream is closed in every case, and the count so far is returned.
	 */
	private int writeParams(OutputStream outputStream) {
		int size = 0;

		try {
			if (params == null)
				return 0;

			boolean hasFiles = (params == null ? false : params.hasFiles);
			StringBuilder builder = new StringBuilder();
			ImageCompressor ic = null;
			// The compressor exists only when some parameter was added with media limits.
			if (params.hasMediaFiles)
				ic = new ImageCompressor();

			for (RequestParam param : params.getParamList()) {
				if (param == null) {
                    continue;
                }

                if (!hasFiles) {
                    builder.append(param.name).append("=");
                    if (param.value == null) {
                        builder.append("");
                    } else {
                        builder.append(URLEncoder.encode(param.value.toString(), "UTF-8"));
                    }
                    builder.append("&");
                } else {
                    File paramFile = null;
                    StringBuilder paramBuilder = new StringBuilder();

                    if (param.isFile) {
                        // A parameter whose path does not resolve to an existing file is left out
                        // of the body.
                        paramFile = FileUtil.getExistingFile(param.value.toString());
                        if (paramFile == null) {
                            continue; // 文件不存在
                        }

                        // The name is taken before compression, so the part keeps the original
                        // file name even when a compressed copy is sent.
                        String paramValue = paramFile.getName();
                        if (param.media != null) {
                            ic.reset();
                            ic.setLimits(param.media);
                            if (ic.setSource(paramFile.getAbsolutePath())) {
                                // Only a compress result of 1 swaps in the compressor's output
                                // file; any other result sends the original.
                                if (ic.compress() == 1) {
                                    paramFile = ic.getOutputFile();
                                    param.processed = true;
                                }
                            }
                        }

                        paramBuilder.append("; filename=\"").append(paramValue).append("\"").append(lineEnd);
                        paramBuilder.append("Content-Type: application/octet-stream").append(lineEnd + lineEnd);
                    } else {
                        paramBuilder.append(lineEnd + lineEnd);
                        paramBuilder.append(param.value.toString() + lineEnd);
                    }

                    // The part header is prepended here so both branches share it: --boundary,
                    // CRLF, then Content-Disposition: form-data; name="photo", with the file name
                    // or blank line following.
                    paramBuilder.insert(0, "--" + boundary + lineEnd + "Content-Disposition: form-data; name=\"" + param.name + "\"");

                    if (param.isFile) {
                        byte[] content = paramBuilder.toString().getBytes("UTF-8");
                        size += content.length;
                        outputStream.write(content);

                        content = new byte[2048];
                        int len = 0;

                        if (longTimeouts) {
                            // With long timeouts the file is copied to a cache file, passing
                            // tailBytes, and the copy is sent and then deleted; if no copy is
                            // made, the part has its header and trailing CRLF but no content.
                            String tempFile = ZipUtils.copyMediaToCache(paramFile.getAbsolutePath(), param.tailBytes);
                            if (tempFile != null) {
                                RandomAccessFile raf = new RandomAccessFile(tempFile, "r");
                                for (len = raf.read(content, 0, content.length); len > 0; len = raf.read(content, 0, content.length)) {
                                    size += len;
                                    outputStream.write(content, 0, len);
                                }
                                raf.close();
                                FileUtil.deleteFile(tempFile);
                            }
                        } else {
                            RandomAccessFile raf = new RandomAccessFile(paramFile, "r");
                            // When tailBytes is positive and smaller than the file, only the end
                            // of the file is sent: a 10000-byte file with tailBytes 4096 is read
                            // from offset 5904, which gives 4096 bytes.
                            if ((param.tailBytes > 0) && (raf.length() > param.tailBytes)) {
                                raf.seek(raf.length() - param.tailBytes);
                            }

                            for (len = raf.read(content, 0, content.length); len > 0; len = raf.read(content, 0, content.length)) {
                                size += len;
                                outputStream.write(content, 0, len);
                            }
                            raf.close();
                        }

                        content = lineEnd.getBytes();
                        size += content.length;
                        outputStream.write(content);
                        // processed becomes true for every file part whenever a compressor exists,
                        // and the compressor's output file is then deleted.
                        param.processed = ic == null ? false : true;
                        if (param.processed) {
                            ic.deleteOutputFile();
                        }
                    } else {
                        builder.append(paramBuilder.toString());
                    }

                    paramBuilder.setLength(0);
                }
			}

			// A closing boundary line is written after all parts.
			if (hasFiles) {
				builder.append("--").append(boundary).append("--").append(lineEnd);
			}

			// Text parts and the closing boundary, or the whole urlencoded string, go out in one
			// UTF-8 write.
			if (builder.length() > 0) {
				byte[] data = builder.toString().getBytes("UTF-8");
				size += data.length;
				outputStream.write(data);
				builder.setLength(0);
			}

		} catch (Exception e) {
			AppLogs.logException(e);
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}

		return size;
	}

	/**
	 * Called last in openConnection2, after timeouts, compression and conditional headers, so a
	 * subclass can add or override request properties.
	 */
	public abstract void prepareConnection(HttpURLConnection conn);

	/**
	 * Receives the connection, which is null when opening failed, and builds the result.
	 */
	public abstract RemoteResource request(String domain, Object conn);

	/**
	 * Turns any exception raised in get or post into the result returned to the caller.
	 */
	public abstract RemoteResource onError(Exception e);

	/**
	 * Creates the connection through createConnection, then applies timeouts, Accept-Encoding,
	 * If-Modified-Since and the subclass's prepareConnection, and returns null if any step throws.
	 * With longTimeouts on and 25000 ms base values, the connect timeout becomes 50000 ms and the
	 * read timeout 200000 ms.
	 */
	HttpURLConnection openConnection2(String url, Boolean hasFiles, boolean post) {
        try {
            if (PlatformContext.isLoggedIn()) {
				AppLogs.logDefault("jty321321调用接口：" + url);
			}
        } catch (Exception e) { }

		HttpURLConnection connection = null;

		try {
			// The boundary is passed only for POST, matching the one post stored in this instance.
			connection = createConnection(url, hasFiles, post, (post ? boundary : null));
			if (connection != null) {
				connection.setConnectTimeout(longTimeouts ? connectTimeout * 2 : connectTimeout);
				connection.setReadTimeout(longTimeouts ? readTimeout * 8 : readTimeout);
				
				if (acceptGzip) {
					setAcceptEncoding(connection, true);
                }

				if (cacheMode == 1) {
					lastModified = NetCache.getCachedUrl(connection.getURL());
                }

				setIfModifiedSince(connection, lastModified);

				prepareConnection(connection);
			}

			return connection;
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e1) {
					AppLogs.logException(e1);
				}
			}
		}

		return null;
	}

	// Disable connection pooling on old platform versions
	private static void configureKeepAlive() {
		try {
			// Build.VERSION.SDK is the API level as a string, and a parse failure is ignored; the
			// property is process-wide, so it affects every later connection.
			if (Integer.parseInt(Build.VERSION.SDK) <= 8) {
				System.setProperty("http.keepAlive", "false");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Installs a new default TLS socket factory with the platform's default key and trust
	 * managers. createConnection calls it before every HTTPS connection, so the default is
	 * replaced each time; a failure is logged and the previous default stays.
	 */
	private static void initSslContext() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
			AppLogs.logException(e);
		}
	}

	/**
	 * Adds If-Modified-Since only for a non-null, non-empty value and returns the same connection
	 * for chaining.
	 */
	public static HttpURLConnection setIfModifiedSince(HttpURLConnection conn, String lastModified) {
		if ((lastModified != null) && !"".equals(lastModified)) {
			conn.setRequestProperty("If-Modified-Since", lastModified);
        }
		return conn;
	}

	/**
	 * Returns the response's Last-Modified header, or null when it is missing or the read throws.
	 */
	public static String getLastModified(HttpURLConnection connection) {
		try {
			return connection.getHeaderField("Last-Modified");
		} catch (Exception e) {
			AppLogs.logException(e);
		}

		return null;
	}

	/**
	 * Expects a non-null string; removes <br/> and <br /> tags, then CRLF pairs, then remaining LF
	 * characters, so a lone CR is kept.
	 */
	public String stripLineBreaks(String data) {
		if (data.indexOf("<br/>") >= 0) {
			data = data.replaceAll("<br/>", "");
        }

        if (data.indexOf("<br />") >= 0) {
            data = data.replaceAll("<br />", "");
        }

		data = data.replace("\r\n", "");
		data = data.replace("\n", "");

		return data;
	}

	/**
	 * true asks for gzip or deflate; false sends the header with an empty value.
	 */
	public static HttpURLConnection setAcceptEncoding(HttpURLConnection conn, boolean reset) {
		if (reset) {
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        } else {
            conn.setRequestProperty("Accept-Encoding", "");
        }
		return conn;
	}

	/**
	 * Wraps the body stream by Content-Encoding, matched exactly and case-sensitively: gzip gets a
	 * GZIPInputStream, deflate an InflaterInputStream, and anything else the raw stream. Any
	 * exception, including one from creating the stream, yields null.
	 */
	public static InputStream openDecodedStream(HttpURLConnection connection) {
		String contentEncoding;

		try {
			contentEncoding = connection.getContentEncoding();

			if ((contentEncoding != null) && "gzip".equals(contentEncoding)) {
				return new GZIPInputStream(connection.getInputStream());
			} else if ((contentEncoding != null) && "deflate".equals(contentEncoding)) {
				return new InflaterInputStream(connection.getInputStream());
			} else {
				return connection.getInputStream();
			}
        } catch (Exception e) { }

		return null;
	}

	/**
	 * Opens and configures a connection without sending it. For POST, content picks multipart with
	 * the given boundary or form-urlencoded; a null content then throws on unboxing, and like any
	 * other failure this disconnects and returns null.
	 */
	static HttpURLConnection createConnection(String url, Boolean content, boolean post, String boundary) {
		HttpURLConnection connection = null;

		try {
			configureKeepAlive();

			URL myurl = new URL(url);

			// On 2G the request goes to the proxy URL with the original path and query appended,
			// and the real host travels in X-Online-Host.
			if (NetworkState.is2G()) {
				connection = (HttpURLConnection) new URL(NetworkState.getProxyUrl() + myurl.getFile()).openConnection();
				connection.setRequestProperty("X-Online-Host", myurl.getHost());
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestProperty("Cache-Control", "no-cache");
            } else {
                if ("https".equals(myurl.getProtocol())) {
                    // https的请求
                    initSslContext();
                    connection = (HttpsURLConnection) myurl.openConnection();
                    ((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
                } else {
                    connection = (HttpURLConnection) myurl.openConnection();
                }
            }

			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(true);
			// Asks the server to close the socket after the response instead of keeping it for
			// reuse.
			connection.setRequestProperty("Connection", "Close");
			connection.setRequestProperty("Charset", "UTF-8");

			if (post) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");

				// POST responses are never cached, while GET allows the platform cache.
				connection.setUseCaches(false);
				connection.setRequestProperty("Content-Type", content == true ? "multipart/form-data;boundary=" + boundary : "application/x-www-form-urlencoded");
			} else {
                connection.setRequestMethod("GET");
                connection.setUseCaches(true);
            }

			return connection;
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e1) {
					AppLogs.logException(e1);
				}
			}

			return null;
		}
	}
}
