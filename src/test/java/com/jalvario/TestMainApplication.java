/*
 * Robolectric uses this Test-prefixed class in place of MainApplication; it sets nativeLibraryDir
 * to the JVM temp directory before SoLoader.init reads it.
 */
package com.jalvario;

/**
 * The installer's part that Robolectric leaves out: on a phone nativeLibraryDir is set before the
 * app starts, and SoLoader.init in MainApplication.onCreate reads it.
 */
public class TestMainApplication extends MainApplication {
	@Override
	public void onCreate() {
		getApplicationInfo().nativeLibraryDir = System.getProperty("java.io.tmpdir");
		super.onCreate();
	}
}
