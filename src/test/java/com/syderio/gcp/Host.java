package com.syderio.gcp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.PlayStore;

import game.Game;
import game.GameServer;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The host's part, shared by the tests and the start: the Play Store stand-in present and bound, the game server up. */
class Host {
	static PlayStore present() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PlayStore store = new PlayStore(app);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = "com.android.vending";
		info.serviceInfo.name = "InAppBillingService";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), info);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
		GameServer.start();
		Game.calls.clear();
		return store;
	}

	/** Runs the main looper until done holds, for at most five seconds, and once more. */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		ShadowLooper.idleMainLooper();
		assertTrue(done.getAsBoolean());
	}

	/** How many calls into the game start with call. */
	static long called(String call) {
		synchronized (Game.calls) {
			return Game.calls.stream().filter(c -> c.startsWith(call)).count();
		}
	}

	/** How many lines of the app's log hold text. */
	static long logged(String text) {
		return ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
	}
}
