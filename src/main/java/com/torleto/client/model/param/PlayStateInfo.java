package com.torleto.client.model.param;

public class PlayStateInfo
{
	public boolean enabled = true;
	private String state;
	private int mode, progress;
	private int count;
	private long startTime;

	/**
	 * Null until a mark method runs, so isStart and isError are false by default.
	 */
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

	/**
	 * count has no setter here and stays 0 unless assigned elsewhere.
	 */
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
	
	public boolean isStart() {
		return "start".equals(state);
	}
	
	public boolean isError()
	{
		return "error".equals(state);
	}
	
	/**
	 * Only mode 1 counts as single; mode starts at 0.
	 */
	public boolean isSingleMode() {
		return mode == 1;
	}
}
