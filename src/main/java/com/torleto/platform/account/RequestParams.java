/*
 * Collects request parameters by name in a TreeMap, so getParamList returns them sorted by name
 * and writeParams and signParams see the same order. Each name maps to a ParamList. addParam keeps
 * only the latest value for a name, while replaceParam appends, so one name can carry several
 * values. hasFiles and hasMediaFiles tell HttpConnector whether to send multipart and whether to
 * create an image compressor.
 */
package com.torleto.platform.account;

import com.torleto.platform.libs.HashUtils;
import com.torleto.platform.libs.Media.MediaLimits;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class RequestParams {
	private TreeMap<String, ParamList> paramMap = new TreeMap<String, ParamList>();
	private ArrayList<RequestParam> cachedList = null;
	public boolean hasFiles = false;
	public boolean hasMediaFiles = false;

	/**
	 * Counts distinct names, not values.
	 */
	public int size() {
		return (paramMap == null ? 0 : paramMap.size());
	}

	public void add(String name, Object value) {
		add(name, value, false);
	}

	public void add(String name, Object value, Boolean isFile) {
		add(name, value, isFile, null);
	}

    public void add(String name, Object value, MediaLimits media) {
		add(name, value, true, media);
	}

	public void add(String name, Object value, boolean isFile, MediaLimits media) {
		RequestParam param = new RequestParam();
		param.set(name, value, isFile, media);

		if (isFile) {
            hasFiles = true;
            if (media != null) {
                hasMediaFiles = true;
            }
        }

		addParam(param);
	}

	/**
	 * An existing name's list is cleared and refilled with this parameter, so adding a=1 and then
	 * a=2 leaves only a=2.
	 */
	public void addParam(RequestParam param) {
		if (param.isFile) {
            hasFiles = true;
            if (param.media != null) {
                hasMediaFiles = true;
            }
        }

		if (paramMap.containsKey(param.name)) {
            paramMap.get(param.name).replace(param);
        } else {
            paramMap.put(param.name, new ParamList(param));
        }
	}

	public void replace(String name, Object value, Boolean isFile) {
		replace(name, value, isFile, null);
	}

	public void replace(String name, Object value, boolean isFile, MediaLimits media) {
		RequestParam param = new RequestParam();
		param.set(name, value, isFile, media);

		if (isFile) {
            hasFiles = true;
            if (media != null) {
                hasMediaFiles = true;
            }
        }

		replaceParam(param);
	}

	/**
	 * Appends to an existing name's list, so replacing a=1 with a=2 sends both. It leaves hasFiles
	 * and hasMediaFiles as they are; replace sets them before calling it.
	 */
	public void replaceParam(RequestParam param) {
		if (paramMap.containsKey(param.name)) {
            paramMap.get(param.name).add(param);
        } else {
            paramMap.put(param.name, new ParamList(param));
        }
	}

	/**
	 * Builds the flat list on the first call and returns that same list afterwards, so parameters
	 * added after the first call do not appear in it.
	 */
	public ArrayList<RequestParam> getParamList() {
		if (cachedList == null) {
			ArrayList<RequestParam> requestList = new ArrayList<RequestParam>(paramMap.size() + 1);

			for (Map.Entry<String, ParamList> param : paramMap.entrySet()) {
                if (param.getValue().size() <= 0) {
                    continue;
                }

                try {
                    if (param.getValue().hasMultiple()) {
                        for (RequestParam rp : param.getValue().getAll()) {
                            requestList.add(rp);
                        }
                    } else {
                        requestList.add(param.getValue().get(0));
                    }
                } catch (Exception ignored) {
                }
            }

			cachedList = requestList;
		}

		return cachedList;
	}

	/**
	 * Computes a SHA-1 hex signature over the non-file parameters in name order, joined as
	 * name=value with no separators, so a=1 and b=2 give a=1b=2. If a sign parameter with a value
	 * exists, sign=value is appended to that input and the parameter's value is replaced by the
	 * hash. Otherwise a new sign parameter is added to the cached list only, not to the name map.
	 */
	public void signParams() {
		StringBuilder sb = new StringBuilder();
		RequestParam signParam = null;
		RequestParam thisSign = null;

		for (RequestParam param : getParamList()) {
            if (param.isFile) {
                continue;
            }

            if (param.name.equals("sign")) {
                thisSign = param;
            } else {
                sb.append(param.name);
                sb.append("=");
                Object value = param.value;
                if (value == null) {
                    value = "";
                }
                sb.append(value.toString());
            }
		}

		if (thisSign != null) {
            if (thisSign.value != null) {
                sb.append("sign=");
                sb.append(thisSign.value.toString());
                signParam = thisSign;
            }
		}

		if (signParam == null) {
            signParam = new RequestParam("sign", HashUtils.sha1Hex(sb.toString()));
            cachedList.add(signParam);
        } else {
            signParam.value = HashUtils.sha1Hex(sb.toString());
        }
	}
}
