/*
 * Provides the React Native host for the app. Developer support is off, the JavaScript entry is
 * the index module, and native modules come from the listed packages, BackgroundTaskPackage among
 * them.
 */
package com.jalvario;

import android.app.Application;

import com.apsl.versionnumber.RNVersionNumberPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.reactnativecommunity.asyncstorage.AsyncStoragePackage;
import com.swmansion.gesturehandler.react.RNGestureHandlerPackage;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application implements ReactApplication {

	private final ReactNativeHost reactNativeHost =
			new ReactNativeHost(this) {
				@Override
				public boolean getUseDeveloperSupport() {
					return false;
				}

				@Override
				protected List<ReactPackage> getPackages() {
					return Arrays.asList(
							new MainReactPackage(),
							new RNVersionNumberPackage(),
							new RNGestureHandlerPackage(),
							new AsyncStoragePackage(),
							new BackgroundTaskPackage()
					);
				}

				@Override
				protected String getJSMainModuleName() {
					return "index";
				}
			};

	@Override
	public ReactNativeHost getReactNativeHost() {
		return reactNativeHost;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// SoLoader must be set up here, before React Native loads its native libraries. false
		// turns off native exopackage loading.
		SoLoader.init(this, /* native exopackage */ false);
	}
}
