// Stand-in for the Facebook SDK: hands the login screen's result, given to the activity's onActivityResult, to the
// login callback. A token in it signs the user in; none is a cancelled login.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public FacebookCallback<LoginResult> loginCallback;

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || loginCallback == null)
			return false;
		String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_TOKEN);
		if (resultCode != Activity.RESULT_OK || token == null) {
			loginCallback.onCancel();
		} else {
			AccessToken.setCurrentAccessToken(new AccessToken(token));
			loginCallback.onSuccess(new LoginResult(AccessToken.getCurrentAccessToken()));
		}
		return true;
	}
}
