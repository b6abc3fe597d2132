/*
 * Caches three JSON array lists as text files in the app's text directory, each with a save method
 * that rewrites the file and a load method that parses it back into model objects. Loading returns
 * null when the file is missing or its text does not parse as a JSON array, and skips entries the
 * parser rejects. For the push-category and coterie files, a missing file also clears the
 * core-data timestamp in AppSettings.
 */
package com.torleto.client.config;

import com.alibaba.fastjson.JSONArray;
import com.torleto.client.config2.CoterieJsonParser;
import com.torleto.client.config2.FeedParser;
import com.torleto.client.model.classify.OrderInfo;
import com.torleto.client.model.item.entity.ItemEntry;
import com.torleto.client.model.item.entity.TopicInfo;
import com.torleto.platform.libs.Media.FileUtil;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.tools.MediaManager;

import java.util.ArrayList;

public class ListFileCache {
	public static ArrayList<OrderInfo> loadFinePushCategories() {
		JSONArray array = null;
		String name = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text)+"finePushCate.info";
		// A missing file clears the core-data time, so AppSettings.getCoreDataState reports state
		// 0 afterwards.
		if (MediaManager.fileExists(name, true)) {
			array = JsonUtils.parseJsonArray(FileUtil.readTextFile(name));
		} else { AppSettings.setCoreDataTime(false); return null; }
		if ( array == null ) { return null; }
		ArrayList<OrderInfo> list = new ArrayList<>();
		for(int index=0; index<array.size(); ++index) {
			OrderInfo item = new OrderInfo();
			// FeedParser fills the item in place; entries it reports as failed are dropped, so the
			// list can be shorter than the array.
			if (FeedParser.fillOrderInfo(JsonUtils.getJsonObjectAt(array, index), item)) {
				list.add(item);
			}
		}
		return list;
	}

	public static boolean saveFinePushCategories(String jsonText) {
		String dir = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text);
		String name = dir+"finePushCate.info";
		// An existing file is deleted before writing; when it is absent the directory is created
		// first so the write has a parent. Returns the write result.
		if (MediaManager.fileExists(name, true)) { MediaManager.deleteFile(name); } else { FileUtil.ensureDir(dir); }
		return FileUtil.writeText(name, jsonText);
	}

	public static ArrayList<ItemEntry> loadCoterieList() {
		JSONArray array = null;
		String name = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text)+"coterieList.info";
		if (MediaManager.fileExists(name, true)) {
			array = JsonUtils.parseJsonArray(FileUtil.readTextFile(name));
		} else { AppSettings.setCoreDataTime(false); return null; }
		if ( array == null ) { return null; }
		ArrayList<ItemEntry> list = new ArrayList<ItemEntry>();
		for(int index=0; index<array.size(); ++index) {
			ItemEntry item = new ItemEntry();
			if (CoterieJsonParser.parseSimpleItem(JsonUtils.getJsonObjectAt(array, index), item)) {
				list.add(item);
			}
		}
		return list;
	}

	public static boolean saveCoterieList(String jsonText) {
		String dir = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text);
		String name = dir+"coterieList.info";
		if (MediaManager.fileExists(name, true)) { MediaManager.deleteFile(name); } else { FileUtil.ensureDir(dir); }
		return FileUtil.writeText(name, jsonText);
	}

	/**
	 * Unlike the other two loads, a missing file here leaves the core-data time untouched.
	 */
	public static ArrayList<TopicInfo> loadCommTopicList() {
		JSONArray array = null;
		String name = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text)+"commTopicList.info";
		if (MediaManager.fileExists(name, true)) {
			array = JsonUtils.parseJsonArray(FileUtil.readTextFile(name));
		} else { return null; }
		if ( array == null ) { return null; }
		ArrayList<TopicInfo> list = new ArrayList<>();
		for(int index=0; index<array.size(); ++index) {
			// createCoterie builds the object itself, and a null result drops the entry.
			TopicInfo item = CoterieJsonParser.createCoterie(JsonUtils.getJsonObjectAt(array, index));
			if (item != null) { list.add(item); }
		}
		return list;
	}

	public static boolean saveCommTopicList(String jsonText) {
		String dir = MediaManager.getDir(MediaManager.MediaModel.AppPathFile, MediaManager.FileType.Text);
		String name = dir+"commTopicList.info";
		if (MediaManager.fileExists(name, true)) { MediaManager.deleteFile(name); } else { FileUtil.ensureDir(dir); }
		return FileUtil.writeText(name, jsonText);
	}
}
