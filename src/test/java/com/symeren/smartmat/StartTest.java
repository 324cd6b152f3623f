package com.symeren.smartmat;

import static org.junit.Assert.assertEquals;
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
		assertEquals(28, activity.mExecutor.All_Devs.length);
		for (Base_Dev dev : activity.mExecutor.All_Devs) {
			assertTrue(dev != null);
		}
		assertNull(activity.mUnityPlayer);

		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
		assertSame(activity.mLayoutMain, activity.mUnityPlayer.getParent());
		assertEquals(View.VISIBLE, activity.mUnityPlayer.getVisibility());
		assertTrue(activity.mUnityPlayerVisible);
	}

	@Test
	public void finishesWhenExternalStorageIsNotReady() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("External storage is not ready.", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertNull(activity.mExecutor);
	}
}
