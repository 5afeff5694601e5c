/*
 * When React Native gathers the app's packages, this one gives a single native module, a new
 * BackgroundTaskBridge bound to the passed context, and an empty view manager list.
 * PhoneRun.bridge finds the bridge this way, by name.
 */
package com.jalvario;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers BackgroundTaskBridge with React Native, so that JS can reach it. It has no view
 * managers.
 */
public class BackgroundTaskPackage implements ReactPackage {

	@Override
	public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
		return Collections.<NativeModule>singletonList(new BackgroundTaskBridge(reactContext));
	}

	@Override
	public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
		return Collections.emptyList();
	}
}
