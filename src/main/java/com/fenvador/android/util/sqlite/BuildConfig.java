package com.fenvador.android.util.sqlite;

/** 常に自動で生成されるため、編集しないでください */
public final class BuildConfig {
	public final static boolean DEBUG = Boolean.parseBoolean("true");
}
