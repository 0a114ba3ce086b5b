package com.weldevo.live;

public final class BuildConfig {
	public static final boolean DEBUG = false;	// DO NOT MODIFY!!!
}
