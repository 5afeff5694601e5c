package com.jalvario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.facebook.react.NativeModuleRegistryBuilder;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReactSideTest {

	/** The modules JS can reach, gathered from the host's packages as React Native gathers them. */
	static NativeModuleRegistry nativeModules() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		ReactNativeHost host = app.getReactNativeHost();
		Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
		getPackages.setAccessible(true);
		NativeModuleRegistryBuilder builder = new NativeModuleRegistryBuilder(
				new ReactApplicationContext(app), host.getReactInstanceManager());
		for (Object reactPackage : (List<?>) getPackages.invoke(host)) {
			builder.processPackage((ReactPackage) reactPackage);
		}
		return builder.build();
	}

	@Test
	public void appStartListsTheBridgeModule() throws Exception {
		assertTrue(nativeModules().getModule("BackgroundTaskBridge") instanceof BackgroundTaskBridge);
	}

	@Test
	public void mainScreenIsReactRootForJalvario() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		ReactRootView root = (ReactRootView) content.getChildAt(0);
		Method getJSModuleName = ReactRootView.class.getDeclaredMethod("getJSModuleName");
		getJSModuleName.setAccessible(true);
		assertEquals("jalvario", getJSModuleName.invoke(root));
	}
}
