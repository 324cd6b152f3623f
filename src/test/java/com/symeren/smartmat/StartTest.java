/*
 * Checks activity startup. With storage mounted it builds the executor and all devices, and the
 * Unity view is attached and shown only after the main looper has run for 500 ms. With storage
 * unmounted it shows a toast and finishes without an executor.
 */
package com.symeren.smartmat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startsExecutorAndShowsUnityViewAfter500ms() {
		MainActivity activity = Host.start();

		assertTrue(activity.isResumed());
		Base_Dev[] devices = activity.mExecutor.All_Devs;
		for (Base_Dev device : devices) {
			assertNotNull(device);
		}
		// Index 8 holds IDD 256, the first of the EMG pair.
		assertEquals(256, devices[8].IDD);
		assertEquals(773, devices[27].IDD);
		// The Unity view does not exist until the delayed work has run.
		assertNull(activity.mUnityPlayer);
		assertEquals("1.0.0 (190316a-50cf)", activity.GetVersionName(""));

		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertSame(activity.mLayoutMain, activity.mUnityPlayer.getParent());
		assertEquals(View.VISIBLE, activity.mUnityPlayer.getVisibility());
		assertTrue(activity.mUnityPlayerVisible);
	}

	@Test
	public void finishesWhenExternalStorageIsNotReady() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// The storage state is set before the activity is built, so creation already sees it
		// unmounted.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("External storage is not ready.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(activity.mExecutor);
	}
}
