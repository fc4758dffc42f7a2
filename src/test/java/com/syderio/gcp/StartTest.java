/*
 * Checks that starting the game's activity under Robolectric, with the Play Store that
 * Host.present() returns, sets the app's keys, crash handler, device id, keep-screen-on flag and
 * engine view, and queries owned purchases.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import com.android.vending.billing.PlayStore;
import com.syderio.util.CrashHandler;
import com.syderio.util.OpenUDID_manager;
import com.syderio.util.U;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startSetsUpTheActivityAndQueriesOwnedPurchases() throws Exception {
		final PlayStore store = Host.present();
		casinoV3 activity = Robolectric.buildActivity(casinoV3.class).setup().get();
		// ownedQueries counts the store's getPurchases calls, so this waits for the app's first
		// query for owned purchases.
		Host.await(() -> store.ownedQueries == 1);
		assertEquals("YOUR_TJ_APPID", U.APPID);
		assertEquals("YOUR_TJ_SECRETKEY", U.SECRETKEY);
		assertEquals(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(OpenUDID_manager.isInitialized());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		View content = activity.findViewById(android.R.id.content);
		// android.R.id.content is the frame that setContentView fills, so its first child is the
		// activity's content view.
		assertTrue(((android.view.ViewGroup) content).getChildAt(0) instanceof Cocos2dxGLSurfaceView);
	}
}
