/*
 * Stores and reads user profiles in table dtable1_3, one row per user keyed by column data1, which
 * holds the user id (profile.timestamp on the write path). saveProfile maps a UserDetail onto the
 * row's generic columns, inserting the row when it is absent and updating it otherwise. The load
 * methods query that same row and fill a UserDetail through shared readers, with readStats,
 * readRange, readTag and readRank building the nested objects. Every save method other than
 * saveProfile and saveRemark only updates, so it finds nothing to change until one of those two
 * has inserted the row. Several columns are written by more than one method under different field
 * names, so a column holds whatever its last writer put there.
 */
package com.torleto.client.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.torleto.client.constant.UserSession;
import com.torleto.client.model.cp.CpInfo;
import com.torleto.client.model.overt.UserPersonalityTagInfo;
import com.torleto.client.model.user.CallSettings;
import com.torleto.client.model.user.ChatPrice;
import com.torleto.client.model.user.PaymentInfo;
import com.torleto.client.model.user.UserDetail;
import com.torleto.client.model.user.VoiceMessage;
import com.torleto.client.vip.MessageDispatcher;
import com.torleto.platform.libs.JsonUtils;
import com.torleto.platform.libs.SessionCache;
import com.torleto.platform.libs.StringUtils;

/**
 * All members are static. Each query and write goes through getDefaultClient against dtable1_3,
 * and each cursor opened here is closed with closeQuietly once it has been read.
 */
public class UserProfileDao extends SessionCache {

	/**
	 * Writes every set field of the profile, updating the existing row or inserting a new one.
	 */
	public static boolean saveProfile(UserDetail profile) {
		boolean updated = false;
		ContentValues contentValues = new ContentValues();

		// Each numeric field is written only when it is above -1, so any negative value leaves the
		// stored column untouched while 0 is written. For example, coins 0 writes int2=0, and
		// coins -1 skips int2.
		if(profile.bonus > -1) contentValues.put("int17", profile.bonus);
		if(profile.gender > -1) contentValues.put("int18", profile.gender);
		if(profile.memberType > -1) contentValues.put("int19", profile.memberType);
		if(profile.score > -1) contentValues.put("int1", profile.score);
		if(profile.coins > -1) contentValues.put("int2", profile.coins);
		if(profile.fans > -1) contentValues.put("int3", profile.fans);
		if(profile.follows > -1) contentValues.put("int4", profile.follows);
		if(profile.posts > -1) contentValues.put("int5", profile.posts);
		if(profile.distance > -1) contentValues.put("int6", profile.distance);
		if(profile.latitude > -1) contentValues.put("int7", profile.latitude);
		if(profile.longitude > -1) contentValues.put("int8", profile.longitude);
		if(profile.likeCount > -1) contentValues.put("int9", profile.likeCount);
		if(profile.level > -1) contentValues.put("int10", profile.level);
		if(profile.sortOrder > -1) contentValues.put("int11", profile.sortOrder);
		if(profile.expireAt > -1) contentValues.put("int12", profile.expireAt);
		if(profile.flags > -1) contentValues.put("int13", profile.flags);
		// String fields follow the same pattern with null as the skip marker: null leaves the
		// column alone, while an empty string is written and replaces the old text.
		if(profile.tagDesc != null) contentValues.put("data2", profile.tagDesc);
		if(profile.tagJson != null) contentValues.put("data3", profile.tagJson);
		if(profile.userTagsJson != null) contentValues.put("text1", profile.userTagsJson);
		if(profile.tagCount > -1) contentValues.put("int14", profile.tagCount);
		if(profile.groupId > -1) contentValues.put("int15", profile.groupId);
		if(profile.blockState > -1) contentValues.put("data22", profile.blockState);
		if(profile.inviteCode > -1) contentValues.put("data24", profile.inviteCode);
		if(profile.joinState > -1) contentValues.put("data25", profile.joinState);
		if(profile.rateLevel > -1) contentValues.put("data26", profile.rateLevel);
		if(profile.followState > -1) contentValues.put("text6", profile.followState);
		if(String.valueOf(profile.genderCode) != null) contentValues.put("data27",
				String.valueOf(profile.genderCode));
		if(profile.extraInfo != null) contentValues.put("data23", profile.extraInfo);
		if(profile.verifyStatus > -1) contentValues.put("data28", profile.verifyStatus);
		if(profile.rank > -1) contentValues.put("text11", profile.rank);
		if(profile.signature != null) contentValues.put("text2", profile.signature);
		if(profile.birthday != null) contentValues.put("data4", profile.birthday);
		if(profile.backgroundUrl != null) contentValues.put("data5", profile.backgroundUrl);
		if(profile.location != null) contentValues.put("data6", profile.location);
		if(profile.hometown != null) contentValues.put("data7", profile.hometown);
		if(profile.name != null) contentValues.put("data8", profile.name);
		if(profile.nickname != null) contentValues.put("data10", profile.nickname);
		if(profile.remark != null) contentValues.put("data21", profile.remark);
		// personalityTags is written whenever the list is non-null, even when it is empty.
		// hobbyTags below needs at least one element, so an empty hobby list never clears the
		// stored text10.
		if(profile.personalityTags != null) contentValues.put("data29",
				JsonUtils.toJsonString(profile.personalityTags));
		if(profile.hobbyTags != null && profile.hobbyTags.size() > 0) contentValues.put("text10",
				JsonUtils.toJsonString(profile.hobbyTags));
		if(profile.unreadCount >= 0) contentValues.put("text12", profile.unreadCount);
		// loadRank reads the signed-in user's row, so it is consulted only when profile.timestamp
		// is the signed-in user. When that row holds a rank record, the stored record is kept and
		// only status is taken from the incoming profile. Otherwise the incoming record is written
		// whole.
		if(profile.privilege != null) {
			// readRank returns a new CpInfo for any row it reads, so loadRank yields a record
			// whenever the signed-in user's row exists. The incoming record is therefore written
			// whole mainly when that row is missing or when the profile belongs to another user.
			CpInfo privilege = profile.timestamp == UserSession.userId.longValue() ? loadRank() : null;
			if(privilege != null) {
				privilege.status = profile.privilege.status;
			} else {
				privilege = profile.privilege;
			}
			contentValues.put("text7", privilege.toJson());
		}

		if(profile.visitCount > -1) contentValues.put("text8", profile.visitCount);
		if(profile.membershipDays > -1) contentValues.put("text9", profile.membershipDays);

		if(profile.privacy != null) {
			// All four privacy columns are written together. visible is stored in its
			// String.valueOf form, which readStats turns back into a boolean with parseBoolean.
			contentValues.put("data11", profile.privacy.flag);
			contentValues.put("data12", profile.privacy.level);
			contentValues.put("data13", profile.privacy.mode);
			contentValues.put("data14", String.valueOf(profile.privacy.visible));
			// For the signed-in user the in-memory session settings are replaced too, so
			// UserSession matches what was just stored.
			if(profile.timestamp == UserSession.userId.longValue()) {
				UserSession.setUserSettings(profile.privacy);
			}
		}

		// === Call settings ===
		if(profile.chatPrice != null) {
			// All five chat price columns are written as they are, negatives included. saveRange,
			// by contrast, skips negative values and an empty talkName.
			contentValues.put("data15", profile.chatPrice.voiceStatus);
			contentValues.put("data16", profile.chatPrice.videoStatus);
			contentValues.put("data17", profile.chatPrice.talkName);
			contentValues.put("data18", profile.chatPrice.voiceMoney);
			contentValues.put("data19", profile.chatPrice.videoMoney);
		}

		// === Voice ===
		if(profile.voice != null) {
			// data20 is written whenever a voice is present. text3 is written only when the voice
			// has a non-empty url, so a voice without one keeps the previously stored text3.
			// toJson(false) pairs with the fromJson(..., false) call in readTag.
			contentValues.put("data20", profile.voice.body);

			if(!StringUtils.isEmptySafe(profile.voice.url)) {
				String val = profile.voice.toJson(false);
				contentValues.put("text3", val);
			}
		}

		// Stored as JSON so that loadExtraInfo can parse it back into a PaymentInfo.
		if(profile.paymentInfo != null) {
			contentValues.put("text13", JsonUtils.toJsonString(profile.paymentInfo));
		}

		if(profile.weekRank >= 0) contentValues.put("text14", profile.weekRank);
		if(profile.onlineFlag >= 0) contentValues.put("text15", profile.onlineFlag);
		if(profile.lastSeenDay >= 0) contentValues.put("text16", profile.lastSeenDay);

		// Always write scalar columns (overwrite previous)
		contentValues.put("text5", profile.lastScore);
		contentValues.put("int20", profile.viewCount);
		contentValues.put("data9", profile.lastActiveAt);
		// text4 receives the save time in milliseconds, and loadProfileOptional returns it as
		// lastOnlineAt.
		contentValues.put("text4", System.currentTimeMillis());

		if(contentValues.size() > 0) {
			SqliteManager client = getDefaultClient();
			// Combined query: check existence AND get old remark in one cursor
			Cursor cursor = client.query("dtable1_3", new String[]{"data1", "data21"},
					"data1=?", new String[]{String.valueOf(profile.timestamp)});
			// A missing cursor is handled like an empty result, so the code tries to insert
			// instead of failing.
			if(cursor == null || cursor.getCount() <= 0) {
				closeQuietly(cursor);
				// Insert new
				contentValues.put("data1", profile.timestamp);
				// insertRow's result counts as success only when it is above 0.
				updated = client.insertRow("dtable1_3", contentValues) > 0;
			} else {
				// Existing record - check remark change
				if(cursor.getCount() > 0 && cursor.moveToFirst()) {
					// This is the remark from before the save. It is compared with the incoming
					// one, and the dispatcher call runs only when both are non-empty and they
					// differ.
					String oldRemark = cursor.getString(cursor.getColumnIndex("data21"));
					if(!StringUtils.isEmptySafe(oldRemark) && !StringUtils.isEmptySafe(profile.remark)
							&& !oldRemark.equals(profile.remark)) {
						MessageDispatcher.isValid(oldRemark);
					}
				}
				closeQuietly(cursor);
				// Update existing
				updated = client.updateRows("dtable1_3", contentValues, "data1=?",
						new String[]{String.valueOf(profile.timestamp)}) > 0;
			}
		}

		// Returns false when neither the insert nor the update reported a changed row.
		return updated;
	}

	/**
	 * Loads only the core fields of a user's profile.
	 */
	public static UserDetail loadProfile(long user) {
		UserDetail userInfo = null;
		// A non-positive id returns null without any query, the same result as a missing row.
		if(user <= 0) return null;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", null, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				userInfo = new UserDetail();
				// Only the core columns are copied. Every other field keeps the value a new
				// UserDetail starts with.
				readCoreFields(cursor, userInfo);
			}
			closeQuietly(cursor);
		}
		return userInfo;
	}

	/**
	 * Load only privacy settings for a user.
	 */
	public static CallSettings loadStats(long userId) {
		CallSettings settings = null;
		if(userId <= 0) return null;
		SqliteManager client = getDefaultClient();
		// The four selected columns are exactly the ones readStats reads. A column added to
		// readStats must be added here as well, or getColumnIndex will not find it in this cursor.
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"data11", "data13",
				"data12", "data14"}, "data1=?", new String[]{String.valueOf(userId)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				settings = readStats(cursor);
			}
			closeQuietly(cursor);
		}
		return settings;
	}

	/**
	 * Load only int19 (member type).
	 */
	public static int loadLevel(long userId) {
		// Returns 0 for a non-positive id, a missing row or a missing cursor, so callers cannot
		// tell these cases apart from a stored 0.
		int level = 0;
		if(userId <= 0) return level;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"int19"},
				"data1=?", new String[]{String.valueOf(userId)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				// Index 0 works here because int19 is the only selected column.
				level = cursor.getInt(0);
			}
			closeQuietly(cursor);
		}
		return level;
	}

	/**
	 * Fills flat fields through readAllFields only. chatPrice, voice, privilege and relation keep
	 * their UserDetail defaults, unlike the richer load methods below.
	 */
	public static UserDetail loadProfileRaw(long user) {
		UserDetail userInfo = null;
		if(user <= 0) return null;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", null, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				userInfo = new UserDetail();
				readAllFields(cursor, userInfo);
			}
			closeQuietly(cursor);
		}
		return userInfo;
	}

	/**
	 * Uses readProfileFields, so counters that only readAllFields reads (score, coins, fans,
	 * follows, likeCount and others) are left at their defaults. The nested objects are still
	 * filled.
	 */
	public static UserDetail loadFullProfile(long user) {
		UserDetail userInfo = null;
		if(user <= 0) return null;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", null, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				userInfo = new UserDetail();
				readProfileFields(cursor, userInfo);
				userInfo.chatPrice = readRange(cursor);
				userInfo.voice = readTag(cursor);
				userInfo.privilege = readRank(cursor);
				// The relation comes from a separate lookup in RecordDao, made while this cursor
				// is still open.
				userInfo.relation = RecordDao.load(user);
			}
			closeQuietly(cursor);
		}
		return userInfo;
	}

	/**
	 * Same as loadProfileWithMe without readExtraFields. In addition it returns the last save time
	 * from text4, and it loads the medal only when bLoadPlayer is true.
	 */
	public static UserDetail loadProfileOptional(long user, boolean bLoadPlayer) {
		UserDetail userInfo = null;
		if(user <= 0) return null;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", null, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				userInfo = new UserDetail();
				readAllFields(cursor, userInfo);
				userInfo.chatPrice = readRange(cursor);
				userInfo.voice = readTag(cursor);
				userInfo.privilege = readRank(cursor);
				userInfo.relation = RecordDao.load(user);
				userInfo.lastOnlineAt = cursor.getLong(cursor.getColumnIndex("text4"));
				if(bLoadPlayer) {
					// The signed-in user gets the full player info and any other user gets the
					// basic form.
					if(user == UserSession.userId) {
						userInfo.medal = UserInfoDao.loadPlayerInfoFull(user);
					} else {
						userInfo.medal = UserInfoDao.loadPlayerInfo(user);
					}
				}
			}
			closeQuietly(cursor);
		}
		return userInfo;
	}

	/**
	 * readExtraFields runs after readAllFields, so name and backgroundUrl are read again, and
	 * birthday is set whatever sortOrder holds. The sortOrder check inside readAllFields therefore
	 * has no effect on this path.
	 */
	public static UserDetail loadProfileWithMe(long user) {
		UserDetail info = null;
		if(user <= 0) return null;
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", null, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				info = new UserDetail();
				readAllFields(cursor, info);
				info.chatPrice = readRange(cursor);
				info.voice = readTag(cursor);
				info.privilege = readRank(cursor);
				readExtraFields(cursor, info);
				info.relation = RecordDao.load(user);

				if(user == UserSession.userId) {
					info.medal = UserInfoDao.loadPlayerInfoFull(user);
				} else {
					info.medal = UserInfoDao.loadPlayerInfo(user);
				}
			}
			closeQuietly(cursor);
		}
		return info;
	}

	// ========== Field Readers (avoid code duplication) ==========

	static void readProfileFields(Cursor cursor, UserDetail profile) {
		// enabled is reset to false on every read and is never taken from a column.
		profile.enabled = false;
		// Core fields are read first so that timestamp and userId are already set when the rest is
		// filled.
		readCoreFields(cursor, profile);
		profile.sortOrder = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int11")), 0);

		// Birthday is read only when sortOrder is below 1. A stored int11 of "2" leaves birthday
		// unread, while "0" or a missing value gives 0 and the birthday is read.
		if(profile.sortOrder < 1) {
			profile.birthday = cursor.getString(cursor.getColumnIndex("data4"));
		}
		profile.distance = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int6")), 0.0);
		profile.latitude = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int7")), 0.0);
		profile.longitude = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int8")), 0.0);
		profile.location = cursor.getString(cursor.getColumnIndex("data6"));
		profile.posts = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int5")), 0);
		profile.backgroundUrl = cursor.getString(cursor.getColumnIndex("data5"));
		profile.verifyStatus = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data28")), 0);
		profile.rank = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text11")), 0);
		profile.membershipDays = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text9")), 0);
		// Falls back to -10 instead of 0, which matches readAllFields. saveScore's -2 guard does
		// not block this value, so -10 can be written back.
		profile.lastScore = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text5")), -10);
		profile.personalityTags = JsonUtils.parseList(cursor.getString(cursor.getColumnIndex("data29")),
				UserPersonalityTagInfo.class);
		profile.onlineFlag = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text15")), 0);
		// lastSeenDay falls back to -1, the same default readAllFields uses. loadStatus falls back
		// to 0 for the same column.
		profile.lastSeenDay = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text16")), -1);
		profile.weekRank = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text14")), 0);
	}

	static void readCoreFields(Cursor cursor, UserDetail profile) {
		// A timestamp the caller already set to a positive value is kept. Only a non-positive one
		// is taken from the row's data1.
		if(profile.timestamp <= 0) {
			profile.timestamp = cursor.getLong(cursor.getColumnIndex("data1"));
		}
		// the row's user is its userId too, as UserDetailParser.fillUserProfile sets it
		profile.userId = profile.timestamp;
		profile.nickname = cursor.getString(cursor.getColumnIndex("data10"));
		profile.name = cursor.getString(cursor.getColumnIndex("data8"));
		profile.remark = cursor.getString(cursor.getColumnIndex("data21"));
		// memberType is read with getInt directly, while the other numeric fields here are parsed
		// from strings.
		profile.memberType = cursor.getInt(cursor.getColumnIndex("int19"));
		profile.level = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int10")), 0);
		profile.gender = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int18")), 0);
		// Each core read also builds a fresh CallSettings from the four privacy columns.
		profile.privacy = readStats(cursor);
	}

	static void readAllFields(Cursor cursor, UserDetail profile) {
		profile.enabled = false;
		profile.location = cursor.getString(cursor.getColumnIndex("data6"));
		profile.bonus = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int17")), 0);
		profile.sortOrder = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int11")), 0);
		profile.backgroundUrl = cursor.getString(cursor.getColumnIndex("data5"));
		profile.score = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int1")), 0);
		profile.coins = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int2")), 0);
		profile.fans = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int3")), 0);
		profile.follows = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int4")), 0);
		profile.posts = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int5")), 0);
		profile.distance = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int6")), 0.0);
		profile.latitude = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int7")), 0.0);
		profile.longitude = StringUtils.parseDoubleOr(cursor.getString(cursor
				.getColumnIndex("int8")), 0.0);
		profile.likeCount = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int9")), 0);
		profile.inviteCode = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data24")), 0);
		profile.joinState = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data25")), 0);
		profile.rateLevel = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data26")), 0);
		profile.followState = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text6")), -1);
		// A row saveRemark made holds no data27: genderCode then keeps its default.
		String genderCode = cursor.getString(cursor.getColumnIndex("data27"));
		// Only the first character of data27 is kept. When data27 is empty or null, genderCode
		// keeps whatever value the object already had.
		if(!StringUtils.isEmptySafe(genderCode)) profile.genderCode = genderCode.charAt(0);
		profile.verifyStatus = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data28")), 0);
		profile.rank = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text11")), 0);
		profile.personalityTags = JsonUtils.parseList(cursor.getString(cursor.getColumnIndex("data29")),
				UserPersonalityTagInfo.class);
		profile.hobbyTags = JsonUtils.parseList(cursor.getString(cursor.getColumnIndex("text10")),
				UserPersonalityTagInfo.class);
		profile.visitCount = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text8")), 0);
		profile.membershipDays = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text9")), 0);
		profile.lastScore = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text5")), -10);
		profile.unreadCount = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text12")), 0);
		profile.weekRank = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text14")), 0);
		profile.onlineFlag = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text15")), 0);
		profile.lastSeenDay = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text16")), -1);
		if(profile.sortOrder < 1) {
			profile.birthday = cursor.getString(cursor.getColumnIndex("data4"));
		}

		// Core fields are read last. None of them overlap the columns read above, so the order
		// only matters for timestamp and userId being set at the end.
		readCoreFields(cursor, profile);
	}

	static void readExtraFields(Cursor cursor, UserDetail info) {
		// Does nothing when given a null cursor or target, so it is safe to call after a lookup
		// that found no row.
		if(cursor == null || info == null) return;
		info.signature = cursor.getString(cursor.getColumnIndex("text2"));
		info.name = cursor.getString(cursor.getColumnIndex("data8"));
		info.backgroundUrl = cursor.getString(cursor.getColumnIndex("data5"));
		info.hometown = cursor.getString(cursor.getColumnIndex("data7"));
		// Birthday is read unconditionally here, unlike the sortOrder-gated reads in
		// readProfileFields and readAllFields.
		info.birthday = cursor.getString(cursor.getColumnIndex("data4"));
		info.tagJson = cursor.getString(cursor.getColumnIndex("data3"));
		info.userTagsJson = cursor.getString(cursor.getColumnIndex("text1"));
		info.tagDesc = cursor.getString(cursor.getColumnIndex("data2"));
		info.sortOrder = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int11")), 0);
		info.expireAt = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int12")), 0).intValue();
		info.flags = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int13")), 0);
		info.tagCount = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int14")), 0);
		info.groupId = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int15")), 0);
		info.blockState = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data22")), 0);
		info.extraInfo = cursor.getString(cursor.getColumnIndex("data23"));
		info.rateLevel = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data26")), 0);
		info.followState = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("text6")), -1);
		String genderCode = cursor.getString(cursor.getColumnIndex("data27"));
		if(!StringUtils.isEmptySafe(genderCode)) info.genderCode = genderCode.charAt(0);
	}

	static CallSettings readStats(Cursor cursor) {
		if(cursor == null) return null;
		// Missing columns give 0 for the three numbers. visible is parsed from the boolean text
		// that saveProfile stores.
		CallSettings info = new CallSettings();
		info.flag = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data11")), 0);
		info.mode = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data13")), 0);
		info.level = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data12")), 0);
		info.visible = StringUtils.parseBoolean(cursor.getString(cursor.getColumnIndex("data14")));
		return info;
	}

	static ChatPrice readRange(Cursor cursor) {
		if(cursor == null) return null;
		ChatPrice range = new ChatPrice();
		range.voiceStatus = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data15")), 0);
		range.videoStatus = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data16")), 0);
		// When the columns give no number, the prices fall back to 5 for voice and 10 for video.
		// loadRangeOrDefault uses the same values when it creates a default.
		range.voiceMoney = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data18")), 5);
		range.videoMoney = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data19")), 10);
		range.talkName = cursor.getString(cursor.getColumnIndex("data17"));
		return range;
	}

	static VoiceMessage readTag(Cursor cursor) {
		if(cursor == null) return null;
		VoiceMessage voice = new VoiceMessage();
		voice.body = cursor.getString(cursor.getColumnIndex("data20"));
		// The body comes from its own column, and the rest of the message is parsed from the JSON
		// in text3 written by saveProfile or saveTag.
		voice.fromJson(cursor.getString(cursor.getColumnIndex("text3")), false);
		return voice;
	}

	static CpInfo readRank(Cursor cursor) {
		if(cursor == null) return null;
		CpInfo privilege = new CpInfo();
		// text7 holds the JSON that CpInfo.toJson produced in saveProfile or one of the rank save
		// methods.
		privilege.parseJson(cursor.getString(cursor.getColumnIndex("text7")));
		return privilege;
	}

	/**
	 * Reads exactly the eight columns that loadGift selects. A column added here must also be
	 * added to loadGift's projection.
	 */
	static UserDetail readGift(Cursor cursor) {
		if(cursor == null) return null;
		UserDetail gift = new UserDetail();
		gift.flags = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int13")), 0);
		gift.tagJson = cursor.getString(cursor.getColumnIndex("data3"));
		gift.tagCount = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int14")), 0);
		gift.groupId = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("int15")), 0);
		gift.blockState = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data22")), 0);
		gift.extraInfo = cursor.getString(cursor.getColumnIndex("data23"));
		gift.rateLevel = StringUtils.parseIntegerOr(cursor.getString(cursor
				.getColumnIndex("data26")), 0);
		String genderCode = cursor.getString(cursor.getColumnIndex("data27"));
		if(!StringUtils.isEmptySafe(genderCode)) gift.genderCode = genderCode.charAt(0);
		return gift;
	}

	/**
	 * There are three outcomes. With no row the result is null. When the query yields no cursor,
	 * an empty UserDetail comes back. Otherwise the stored values are returned.
	 */
	public static UserDetail loadGift() {
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"int13", "data3",
				"int14", "int15", "data22", "data23", "data26", "data27"}, "data1=?",
				new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		UserDetail giftInfo;
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				giftInfo = null;
			} else {
				giftInfo = readGift(cursor);
			}
			closeQuietly(cursor);
		} else {
			giftInfo = new UserDetail();
		}
		return giftInfo;
	}

	// ========== Remark ==========

	public static boolean saveRemark(Long user, String name) {
		boolean updated = false;
		// loadRemark returns null only when there is no row and "" for a row whose data21 is null.
		// That distinction decides between insert and update below.
		String remark = loadRemark(user);
		// An unchanged remark returns true without any write.
		if(remark != null && name.equals(remark)) {
			return true;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("data21", name);
		if(remark == null) {
			// With no row, a minimal row holding only the key and the remark is inserted. The
			// other columns stay empty until saveProfile fills them.
			contentValues.put("data1", user);
			if(getDefaultClient().insertRow("dtable1_3", contentValues) > 0) {
				updated = true;
			}
		} else if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0) {
			updated = true;
		}

		// The previous remark is passed on whenever it was non-empty, whether or not the write
		// succeeded.
		if(!StringUtils.isEmptySafe(remark)) {
			MessageDispatcher.isValid(remark);
		}
		return updated;
	}

	public static String loadRemark(Long user) {
		String remark = null;
		Cursor cursor = getDefaultClient().query("dtable1_3", new String[]{"data21"},
				"data1=?", new String[]{String.valueOf(user)});
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				remark = cursor.getString(0);
				// A row with a null remark is reported as "" so callers can tell "row exists"
				// apart from "no row" (null).
				if(remark == null) {
					remark = "";
				}
			}
			closeQuietly(cursor);
		}
		return remark;
	}

	public static UserDetail loadOrCreateProfile(long userId) {
		UserDetail profile = loadProfile(userId);
		if(profile == null) {
			// The fallback object carries only the id and is not stored. It is written only if the
			// caller passes it to saveProfile.
			profile = new UserDetail();
			profile.timestamp = userId;
		}
		return profile;
	}

	// ========== Call Settings ==========

	public static boolean saveRange(long user, ChatPrice range) {
		boolean updated = false;
		// Only updates the row, so it returns false for a null range and also when the user has no
		// row yet.
		if(range != null) {
			ContentValues contentValues = new ContentValues();

			if(range.voiceStatus >= 0) contentValues.put("data15", range.voiceStatus);
			if(range.videoStatus >= 0) contentValues.put("data16", range.videoStatus);
			// A null talkName is treated as empty, and an empty name leaves data17 unchanged.
			String name = range.talkName == null ? "" : range.talkName;
			if(!StringUtils.isEmptySafe(name)) contentValues.put("data17", name);
			if(range.voiceMoney >= 0) contentValues.put("data18", range.voiceMoney);
			if(range.videoMoney >= 0) contentValues.put("data19", range.videoMoney);
			// chatCharge goes to text12, the same column saveProfile fills from unreadCount and
			// saveLevelText from level.
			if(range.chatCharge >= 0) contentValues.put("text12", range.chatCharge);

			if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
					new String[]{String.valueOf(user)}) > 0) {
				updated = true;
			}
		}
		return updated;
	}

	public static ChatPrice loadRangeOrDefault(long user, boolean bCreate) {
		ChatPrice range = null;
		if(user <= 0) return null;

		SqliteManager client = getDefaultClient();
		// The five selected columns are exactly those readRange reads. Adding one to readRange
		// requires adding it here.
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"data17", "data15",
						"data18", "data16", "data19"},
				"data1=?", new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				range = readRange(cursor);
			}
			closeQuietly(cursor);
		}

		// With no row and bCreate false the result is null. With bCreate true the caller gets
		// prices of 5 and 10 and both statuses at 0, and nothing is stored.
		if(range == null && bCreate) {
			range = new ChatPrice();
			range.videoMoney = 10;
			range.voiceMoney = 5;
			range.videoStatus = 0;
			range.voiceStatus = 0;
		}
		return range;
	}

	// ========== Simple column updates (parameterized) ==========

	public static boolean updateInt4(long user, int value) {
		// int4, int2 and int3 are the columns saveProfile fills from follows, coins and fans. Each
		// helper updates just that one column for the given user.
		return updateIntColumn(user, "int4", value);
	}

	public static boolean updateInt2(long user, int value) {
		return updateIntColumn(user, "int2", value);
	}

	public static boolean updateInt3(long user, int value) {
		return updateIntColumn(user, "int3", value);
	}

	/**
	 * Reads the fans column (int3) of the signed-in user and returns 0 when there is no row or no
	 * cursor.
	 */
	public static int loadInt3() {
		SqliteManager client = getDefaultClient();
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"int3"},
				"data1=?", new String[]{UserSession.getUserIdText()}, null);
		int count = 0;
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				count = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("int3")), 0);
			}
			closeQuietly(cursor);
		}
		return count;
	}

	/**
	 * Builds a single-column update and passes it to updateValues, which returns true only when a
	 * row matched the user id.
	 */
	private static boolean updateIntColumn(long user, String column, int value) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(column, value);
		return updateValues(user, contentValues);
	}

	protected static boolean updateValues(long user, ContentValues values) {
		return getDefaultClient().updateRows("dtable1_3", values, "data1=? ",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static boolean saveNote(String note) {
		// An empty or null note returns false without touching the database.
		if(!StringUtils.isEmptySafe(note)) {
			ContentValues contentValues = new ContentValues();
			// data10 is the column saveProfile fills from nickname and readCoreFields reads back
			// into nickname.
			contentValues.put("data10", note);
			return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
					new String[]{UserSession.getUserIdText()}) > 0;
		}
		return false;
	}

	public static String loadNote() {
		String note = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"data10"},
				"data1=?", new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			// Returns null when the user has no row and "" when the query gives no cursor.
			// loadTextByType, loadGroup and loadSignatureText follow the same split.
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				note = null;
			} else {
				note = cursor.getString(cursor.getColumnIndex("data10"));
			}
			closeQuietly(cursor);
		} else {
			note = "";
		}
		return note;
	}

	/** Generic save by type: 1=data20, 2=text1 (as a one-element JSON array), 3=text2 */
	public static boolean saveTextByType(String text, int type) {
		ContentValues contentValues = new ContentValues();
		switch(type) {
			case 1:
				// data20 is the voice body column, text1 is the column readExtraFields reads as
				// userTagsJson, and text2 is read as signature.
				contentValues.put("data20", text);
				break;
			case 2:
				// For example, text abc is stored as ["abc"].
				contentValues.put("text1", "[\"" + text + "\"]");
				break;
			case 3:
				contentValues.put("text2", text);
				break;
		}
		// A type outside 1 to 3 puts no column into the update.
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	/** Generic load by type: 1=data20, 2=text1, 3=text2 */
	public static String loadTextByType(int type) {
		String column = "";
		switch(type) {
			case 1:
				column = "data20";
				break;
			case 2:
				column = "text1";
				break;
			case 3:
				column = "text2";
				break;
		}
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{column},
				"data1=?", new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		String text = null;
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				text = null;
			} else {
				text = cursor.getString(cursor.getColumnIndex(column));
			}
			closeQuietly(cursor);
		} else {
			text = "";
		}
		return text;
	}

	public static boolean saveAlias(String alias, long zone) {
		boolean updated = false;
		if(!StringUtils.isEmptySafe(alias)) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("data8", alias);
			// int17 is the same column that saveProfile writes from bonus and readAllFields reads
			// into bonus.
			contentValues.put("int17", zone);
			if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
					new String[]{UserSession.getUserIdText()}) > 0) {
				updated = true;
			}
		}
		return updated;
	}

	public static String loadAlias() {
		String alias = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"data8",
						"int17"}, "data1=?",
				new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				alias = null;
			} else {
				alias = cursor.getString(cursor.getColumnIndex("data8"));
				long val = cursor.getLong(cursor.getColumnIndex("int17"));
				if(alias == null) alias = "";
				else if(val != 0) {
					String area = CityStore.getParentCityName(val);
					alias = area + " " + alias;
				}
			}
			closeQuietly(cursor);
		} else {
			alias = "";
		}
		return alias;
	}

	public static int loadInt17() {
		// Returns -1 when there is no row, no cursor, or the read throws. The stored long is cast
		// to int, which keeps only its low 32 bits.
		int zone = -1;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"data8",
						"int17"}, "data1=?",
				new String[]{UserSession.getUserIdText()}, null);
		if(cursor != null) {
			try {
				if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
					zone = -1;
				} else {
					zone = (int) cursor.getLong(cursor.getColumnIndex("int17"));
				}
			} catch(Exception e) {
			}
			closeQuietly(cursor);
		}
		return zone;
	}

	public static boolean saveGroup(String group) {
		if(!StringUtils.isEmptySafe(group)) {
			ContentValues contentValues = new ContentValues();
			// int11 is the column the readers parse as sortOrder and use to decide whether to read
			// birthday, so the group text changes that check.
			contentValues.put("int11", group);
			if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
					new String[]{UserSession.getUserIdText()}) > 0) {
				return true;
			}
		}
		return false;
	}

	public static String loadGroup() {
		String group = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"int11"},
				"data1=?", new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				group = null;
			} else {
				group = cursor.getString(cursor.getColumnIndex("int11"));
			}
			closeQuietly(cursor);
		} else {
			// Returns "0" when the query gives no cursor and null when the user has no row.
			group = "0";
		}
		return group;
	}

	public static boolean saveMood(long version, String json) {
		ContentValues cv = new ContentValues();
		// int13 and data3 are the columns saveProfile fills from flags and tagJson, and readGift
		// reads both of them.
		cv.put("int13", version);
		cv.put("data3", json);
		return getDefaultClient().updateRows("dtable1_3", cv, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	/** Generic integer column update by type: 1=int14, 2=int15, 3=data22, 5=data24, 6=data25, 7=data26, 9=text6 */
	public static boolean updateMetric(int type, int val) {
		ContentValues cv = new ContentValues();
		// Types 4 and 8 are missing here because saveColumnText handles them. Any other type puts
		// no column into the update.
		switch(type) {
			case 1:
				cv.put("int14", val);
				break;
			case 2:
				cv.put("int15", val);
				break;
			case 3:
				cv.put("data22", val);
				break;
			case 5:
				cv.put("data24", val);
				break;
			case 6:
				cv.put("data25", val);
				break;
			case 7:
				cv.put("data26", val);
				break;
			case 9:
				cv.put("text6", val);
				break;
		}
		return getDefaultClient().updateRows("dtable1_3", cv, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	/** Generic text column update by type: 4=data23, 8=data27 */
	public static boolean saveColumnText(int type, String val) {
		ContentValues cv = new ContentValues();
		// data23 is the column loadSignatureText returns and readers take as extraInfo. For
		// data27, readers keep only the first character.
		if(type == 4) cv.put("data23", val);
		if(type == 8) cv.put("data27", val);
		return getDefaultClient().updateRows("dtable1_3", cv, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static VoiceMessage loadTag() {
		VoiceMessage tag = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"data20",
				"text3"}, "data1=?", new String[]{String.valueOf(UserSession.getUserIdText())},
				null);
		if(cursor != null) {
			// Returns null when there is no row and an empty VoiceMessage when there is no cursor,
			// unlike loadRank, which gives null in both cases.
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				tag = null;
			} else {
				tag = readTag(cursor);
			}
			closeQuietly(cursor);
		} else {
			tag = new VoiceMessage();
		}
		return tag;
	}

	public static CpInfo loadRank() {
		CpInfo privilege = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"text7"},
				"data1=?", new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			// Null means no row or no cursor. For an existing row readRank always returns a
			// record, even when text7 is empty.
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				privilege = null;
			} else {
				privilege = readRank(cursor);
			}
			closeQuietly(cursor);
		} else {
			privilege = null;
		}
		return privilege;
	}

	public static boolean saveTag(String json) {
		String str = json;
		ContentValues contentValues = new ContentValues();
		// Only the JSON part of the voice message changes; data20 keeps its stored body.
		contentValues.put("text3", str);

		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static boolean saveRank(CpInfo privilege) {
		CpInfo rightInfo = loadRank();
		// A stored status above 0 overrides the incoming one, and the caller's object is changed
		// too. For example, stored 2 with incoming 0 writes 2, while stored 0 keeps the incoming
		// status.
		if(rightInfo != null && rightInfo.status > 0) {
			privilege.status = rightInfo.status;
		}
		ContentValues contentValues = new ContentValues();
		contentValues.put("text7", privilege.toJson());
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static boolean saveRankLevel(int level) {
		CpInfo rightInfo = loadRank();
		// Only status changes. The other fields of the stored record are kept, and a new record is
		// built when there is no row.
		if(rightInfo != null) {
			rightInfo.status = level;
		} else {
			rightInfo = new CpInfo();
			rightInfo.status = level;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("text7", rightInfo.toJson());
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static boolean toggleRank() {
		CpInfo rightInfo = loadRank();
		if(rightInfo != null) {
			// examineStatus alternates between 2 and 3: a stored 2 becomes 3, and any other value,
			// or no record, becomes 2. status is set to 2 every time.
			if(rightInfo.examineStatus == 2) {
				rightInfo.examineStatus = 3;
			} else {
				rightInfo.examineStatus = 2;
			}
		} else {
			rightInfo = new CpInfo();
			rightInfo.examineStatus = 2;
		}
		rightInfo.status = 2;

		ContentValues contentValues = new ContentValues();
		contentValues.put("text7", rightInfo.toJson());
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static boolean saveRankType(int type) {
		// Negative types are rejected. Type 0 sets examineStatus and keeps the stored status,
		// while any positive type also forces status to 2.
		if(type < 0) return false;
		CpInfo rightInfo = loadRank();
		if(rightInfo != null) {
			rightInfo.examineStatus = type;
		} else {
			rightInfo = new CpInfo();
			rightInfo.examineStatus = type;
		}

		if(type > 0) {
			rightInfo.status = 2;
		}

		ContentValues contentValues = new ContentValues();
		contentValues.put("text7", rightInfo.toJson());
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static boolean saveInt5(int int5, long user) {
		ContentValues contentValues = new ContentValues();
		// int5 is the column saveProfile fills from posts.
		contentValues.put("int5", int5);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static String loadSignatureText() {
		String text = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"data23"},
				"data1=?", new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				text = null;
			} else {
				text = cursor.getString(cursor.getColumnIndex("data23"));
			}
			closeQuietly(cursor);
		} else {
			text = "";
		}
		return text;
	}

	public static boolean savePersonalityTags(String json, long user) {
		ContentValues contentValues = new ContentValues();
		// json should be a list of UserPersonalityTagInfo, because every reader parses data29 with
		// JsonUtils.parseList into that type.
		contentValues.put("data29", json);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static boolean saveVisitCount(int size, long user) {
		ContentValues contentValues = new ContentValues();
		// text8 is the column readers take as visitCount.
		contentValues.put("text8", size);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static boolean incrementCounter(long user) {
		int count = 0;
		SqliteManager client = getDefaultClient();
		// The count is read from the signed-in user's row and the result is written to the row of
		// user. When these are the same row, a stored 4 becomes 5, and a missing row or cursor
		// leads to writing 1.
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"text9"}, "data1=?",
				new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				count = 0;
			} else {
				count = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("text9")), 0);
			}
			closeQuietly(cursor);
		} else {
			count = 0;

		}
		count++;
		ContentValues contentValues = new ContentValues();
		contentValues.put("text9", count);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0 ? true : false;

	}

	public static int loadCounter() {
		int days = 0;
		SqliteManager client = getDefaultClient();
		// Reads text9, the column readers take as membershipDays, and returns 0 for a missing row,
		// a missing cursor or an empty value.
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"text9"}, "data1=?",
				new String[]{String.valueOf(UserSession.getUserIdText())}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				days = 0;
			} else {
				days = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("text9")), 0);
			}
			closeQuietly(cursor);
		} else {
			days = 0;

		}
		return days;

	}

	public static boolean saveBadges(String badges, long user) {
		ContentValues contentValues = new ContentValues();
		// text10 is the column readAllFields parses as the hobbyTags list.
		contentValues.put("text10", badges);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static boolean saveLevelText(int level, long user) {
		ContentValues contentValues = new ContentValues();
		// text12 is shared with unreadCount in saveProfile and chatCharge in saveRange, so the
		// last writer determines what loadLevelText returns.
		contentValues.put("text12", level);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(user)}) > 0;
	}

	public static int loadLevelText(long user) {
		SqliteManager client = getDefaultClient();
		int level = 0;
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"text12"}, "data1=?",
				new String[]{String.valueOf(user)}, null);
		if(cursor != null) {
			if(cursor.getCount() <= 0 || !cursor.moveToFirst()) {
				level = 0;
			} else {
				level = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("text12")), 0);
			}
			closeQuietly(cursor);
		} else {
			level = 0;
		}
		return level;
	}

	public static boolean saveScore(int score) {
		// Only -2 is rejected. Other negatives, such as the readers' -10 default, are written as
		// they are.
		if(score == -2) return false;
		ContentValues contentValues = new ContentValues();
		contentValues.put("text5", score);
		if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(UserSession.userId)}) > 0) {
			return true;
		}
		return false;
	}

	public static boolean saveData28(int data) {
		// data28 is the column readers take as verifyStatus, and negative values are rejected.
		if(data < 0) return false;
		ContentValues contentValues = new ContentValues();
		contentValues.put("data28", data);
		if(getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{String.valueOf(UserSession.userId)}) > 0) {
			return true;
		}
		return false;
	}

	public static PaymentInfo loadExtraInfo() {
		PaymentInfo paymentInfo = null;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{
						"text13"}, "data1=?",
				new String[]{String.valueOf(UserSession.userId)}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				String json = cursor.getString(cursor.getColumnIndex("text13"));
				// text13 holds the PaymentInfo JSON written by saveProfile. The result is null
				// when there is no row or no cursor.
				paymentInfo = JsonUtils.parseObject(json, PaymentInfo.class);
			}
			closeQuietly(cursor);
		}
		return paymentInfo;
	}

	public static boolean saveLocation(String json) {
		ContentValues contentValues = new ContentValues();
		// text15 is the column readers parse as the integer onlineFlag.
		contentValues.put("text15", json);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	public static int loadStatus() {
		int status = 0;
		SqliteManager client = getDefaultClient();
		// Reads text16, which readers take as lastSeenDay with a default of -1. Here a missing row
		// or value gives 0 instead.
		Cursor cursor = client.queryOrdered("dtable1_3", new String[]{"text16"}, "data1=?",
				new String[]{UserSession.getUserIdText()}, null);
		if(cursor != null) {
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				status = StringUtils.parseIntegerOr(cursor.getString(cursor.getColumnIndex("text16")), 0);
			}
			closeQuietly(cursor);
		}
		return status;
	}

	public static boolean saveCoins(int coins) {
		if(coins < 0) return false;
		ContentValues contentValues = new ContentValues();
		// text11 is the column saveProfile fills from rank and readers read into rank. Negative
		// values are rejected.
		contentValues.put("text11", coins);
		return getDefaultClient().updateRows("dtable1_3", contentValues, "data1=?",
				new String[]{UserSession.getUserIdText()}) > 0;
	}

	/** The signed-in user's chat cards, in int16 of the user's row; 0 when none are stored. */
	public static int getChatCardCount() {
		int count = 0;
		Cursor cursor = getDefaultClient().queryOrdered("dtable1_3", new String[]{"int16"}, "data1=?",
				new String[]{UserSession.getUserIdText()}, null);
		if(cursor != null) {
			// moveToFirst alone decides whether a row exists, and index 0 is valid because int16
			// is the only selected column.
			if(cursor.moveToFirst()) {
				count = StringUtils.parseIntegerOr(cursor.getString(0), 0);
			}
			closeQuietly(cursor);
		}
		return count;
	}

}
