/*
 * Defines five log levels, each holding its LogLevelSetting, a weight, a hard entry cap, and its
 * own listener list, lock object and sink. Because each enum constant exists once per process,
 * these lists and sinks are shared by every caller of a level.
 */
package com.gallevo.sdk.utilities;

import android.content.Context;

import com.gallevo.sdk.cdetectorlib.SdkHelpers;
import com.gallevo.sdk.engine.LogLevelSetting;
import com.gallevo.sdk.engine.GallevoSharedPreferences;

import java.util.ArrayList;
import java.util.List;

public enum LogLevel2 {
	ERROR(LogLevelSetting.Error, 1, 1000),
	WARN(LogLevelSetting.Warn, 50, 1000),
	INFO(LogLevelSetting.Info, 50, 1000),
	DEBUG(LogLevelSetting.Debug, 50, 1000),
	VERBOSE(LogLevelSetting.Verbose, 75, 1000),;

	private final LogLevelSetting level;
	private final int weight;
	// upper bound on the number of entries for this level
	private final int limit;

	private final List<com.gallevo.sdk.data.SdkLogEntry> listeners;

	/**
	 * synchronization lock for the internals of this log level.
	 */
	private final Object lock;

	private LogLevel2(LogLevelSetting levelParam, int weightParam, int limitAnyways) {
		this.level = levelParam;
		this.weight = weightParam;
		this.limit = limitAnyways;
		this.listeners = new ArrayList<>();
		this.lock = new Object();
		this.sink = null;
	}

	/**
	 * Takes the smaller of the hard cap and the config's maxRetentionFiles, read from shared
	 * preferences on each call; cap 1000 and config 20 give 20.
	 */
	public int getMaxEntries(Context context) {
		int configLimit = SdkHelpers.getLogConfig(
			GallevoSharedPreferences.getInstance(context).getSdkConfig()).maxRetentionFiles.shortValue();
		return Math.min(limit, configLimit);
	}

	/**
	 * Example: 20 entries give 20 * 256000 / 50 = 102400 bytes, with the product computed in long.
	 */
	public long getRateLimitBytes(Context c) {
		// 256000 bytes for every 50 entries
		return getMaxEntries(c) * 256000L / 50L;
	}

	public List<com.gallevo.sdk.data.SdkLogEntry> getListeners() {
		return listeners;
	}

	public int getWeight() {
		return weight;
	}

	public int getLevelCode() {
		return level.value;
	}

	public Object getLock() {
		return lock;
	}

	private com.gallevo.sdk.data.LogHeader sink;

	public void setSink(com.gallevo.sdk.data.LogHeader sink) { this.sink = sink; }
	public com.gallevo.sdk.data.LogHeader getSink() { return sink; }
}
