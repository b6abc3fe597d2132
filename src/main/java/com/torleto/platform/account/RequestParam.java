/*
 * Describes one request parameter: a name and value, whether the value is a file path, and
 * optional media limits for compression. tailBytes, when positive, makes writeParams send only
 * that many bytes from the end of the file.
 */
package com.torleto.platform.account;

import com.torleto.platform.libs.Media.MediaLimits;

public class RequestParam {
	public String name;
	public Object value;
	public boolean isFile = false;
	public MediaLimits media = null;
	/**
	 * Set by writeParams once the file part has been sent.
	 */
	public boolean processed = false;
    public long tailBytes = 0;

	public RequestParam() {
		super();
	}

	public RequestParam(String name, Object value) {
		super();
		set(name, value);
	}

	public RequestParam(String name, Object value, boolean isFile) {
		super();
		set(name, value, isFile);
	}

	public RequestParam(String name, Object value, boolean isFile, long tailBytes) {
		super();
		set(name, value, isFile);
		this.tailBytes = tailBytes;
	}

	public void set(String name, Object value) {
		set(name, value, false);
	}

	public void set(String name, Object value, boolean isFile) {
		set(name, value, isFile, null);
	}

	public void set(String name, Object value, boolean isFile, MediaLimits media) {
		this.name = name;
		this.value = value;
		this.isFile = isFile;
		this.media = media;
	}
}
