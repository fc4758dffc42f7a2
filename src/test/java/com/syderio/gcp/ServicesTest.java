/*
 * Robolectric tests of the activity's services other than payments: Facebook login through
 * LoginManager, the offer wall through SSAFactory, the rating chooser, avatar saving, and
 * CrashHandler. Setup binds the billing service, builds the activity and logs out. Each test then
 * checks what the shadow activity started, the calls in Game.calls, or the files the app wrote.
 */
package com.syderio.gcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.login.LoginManager;
import com.supersonicads.sdk.SSAFactory;
import com.syderio.util.CrashHandler;
import com.syderio.util.U;

import game.Game;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	casinoV3 activity;

	@Before
	public void start() throws Exception {
		Host.present();
		activity = Robolectric.buildActivity(casinoV3.class).setup().get();
		// Logging out first keeps a token saved by an earlier test from letting loginFacebook skip
		// the login screen.
		activity.logoutFacebook();
	}

	/** The login screen the activity started for result, answered with token, or cancelled when null. */
	void answerLogin(String token) {
		// Takes the next activity started for result and answers it; the token extra is set even
		// when cancelling, when it is null.
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(login.intent, token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
				new Intent().putExtra(LoginManager.EXTRA_TOKEN, token));
	}

	@Test
	public void facebookLoginKeepsTheTokenUntilLogout() {
		activity.loginFacebook();
		answerLogin("token-1");
		activity.loginFacebook();
		// With a token already kept, the second login starts no login screen yet still reports
		// token-1 to the game.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		activity.logoutFacebook();
		activity.loginFacebook();
		answerLogin("token-2");
		assertEquals("[fbloginsuccess token-1, fbloginsuccess token-1, fbloginsuccess token-2]", Game.calls.toString());
	}

	@Test
	public void cancelledFacebookLoginFails() {
		activity.loginFacebook();
		answerLogin(null);
		assertEquals("[fbloginfailed]", Game.calls.toString());
	}

	@Test
	public void offerWallIsShownForThePlayer() {
		// Both instances come from static factory methods, so their recorded lists are cleared
		// before this test adds to them.
		SSAFactory.getAdvertiserInstance().appsStarted.clear();
		SSAFactory.getPublisherInstance(activity).wallsShown.clear();
		activity.initSSA();
		activity.showSSA();
		assertEquals("[com.fennonor.bigwinslots]", SSAFactory.getAdvertiserInstance().appsStarted.toString());
		assertEquals("[YOUR_SSA_APPLICATION_KEY " + Game.player + "]", SSAFactory.getPublisherInstance(activity).wallsShown.toString());
	}

	@Test
	public void rateOpensAChooserForTheStorePage() {
		activity.rate();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("market://details?id=com.fennonor.bigwinslots", view.getDataString());
	}

	@Test
	public void avatarIsSavedAsA200SquareJpegAndUploaded() throws Exception {
		// A 640 by 480 bitmap must come out 200 by 200, so the saved avatar is scaled and made
		// square, not just scaled.
		activity.saveBitmap(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
		String path = U.getAvatarPath() + "IMAGE_upload.jpg";
		BitmapFactory.Options options = new BitmapFactory.Options();
		assertEquals(200, BitmapFactory.decodeFile(path, options).getWidth());
		assertEquals(200, options.outHeight);
		byte[] jpeg = Files.readAllBytes(new File(path).toPath());
		// The first two bytes are compared with the JPEG start marker, so the content must be
		// JPEG, not only the file name.
		assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		assertEquals("[uploadAvatar 1 " + path + "]", Game.calls.toString());
	}

	@Test
	public void loggedAndUncaughtExceptionsLandInTheCrashLog() throws Exception {
		CrashHandler.getInstance().logException(new IllegalStateException("logged one"));
		// The thread throws without catching, so the exception goes to the default
		// uncaught-exception handler. join returns only after that handler has run on the dying
		// thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				throw new IllegalStateException("uncaught one");
			}
		});
		thread.start();
		thread.join();
		// The entries are there only if init gave CrashHandler a context, since logException
		// writes nothing to the file without one.
		String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), CrashHandler.LOG_FILE).toPath()));
		assertTrue(log.contains("logged one") && log.contains("uncaught one"));
	}
}
