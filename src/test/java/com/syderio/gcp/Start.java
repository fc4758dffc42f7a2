package com.syderio.gcp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: the host's part, then the game's activity created, started, resumed, run, paused, stopped, destroyed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		Host.present();
		ActivityController<casinoV3> activity = Robolectric.buildActivity(casinoV3.class).create().start().resume();
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		activity.pause().stop().destroy();
	}
}
