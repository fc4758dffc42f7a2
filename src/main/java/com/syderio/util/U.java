package com.syderio.util;

import com.syderio.gcp.casinoV3;

import java.io.File;

public class U {
	public static String APPID;
	public static String SECRETKEY;

	/** The folder the player's avatar is saved in, created if missing; the path ends in a separator. */
	public static String getAvatarPath() {
		File dir = new File(casinoV3.getContext().getFilesDir(), "avatar");
		dir.mkdirs();
		return dir.getPath() + File.separator;
	}
}
