/*
 * Tracks one matching or play session. The mark methods move a state string, isSingleMode and
 * isTryMode test integer codes for mode and auto-match, and the remaining fields hold match
 * settings such as chat type, sex and key.
 */
package com.torleto.client.model.param;

public class PlayStateInfo
{
	public boolean enabled = true;
	//用户已确认过这次匹配
	public boolean confirmed = false;
	private String state;
	private int mode, progress;
	private int count;
	private long startTime;

	public String getState() {
		return state;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getCount() {
		return count;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long time) {
		startTime = time;
	}
	
	public void markStart() {
		state = "start";
	}
	
	public void markStop()
	{
		state = "stop";
	}

	public void markError() {
		state = "error";
	}
	
	/**
	 * state is null until a mark method runs; isStart and isError compare from the literal, so
	 * they return false in that case.
	 */
	public boolean isStart() {
		return "start".equals(state);
	}
	
	public boolean isError()
	{
		return "error".equals(state);
	}
	
	/**
	 * Only mode 1 counts as single; the default 0 and any other value do not.
	 */
	public boolean isSingleMode() {
		return mode == 1;
	}

	//匹配的通话类型
	private int chatType;
	private int sex;
	//允许被自动连线
	private int autoMatch;
	private long matchKey;

	public int getChatType() {
		return chatType;
	}

	public void setChatType(int chatType) {
		this.chatType = chatType;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * Only autoMatch 1 counts; any other value, including the default 0, gives false.
	 */
	public boolean isTryMode() {
		return autoMatch == 1;
	}

	public void setAutoMatch(int autoMatch) {
		this.autoMatch = autoMatch;
	}

	public long getMatchKey() {
		return matchKey;
	}

	public void setMatchKey(long matchKey) {
		this.matchKey = matchKey;
	}
}
