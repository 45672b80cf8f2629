// Stand-in for the RenRen games platform SDK's MD5 helper.
package com.renren.gameskit.renren;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RenRenGamesKitMD5Util {

	// the file's MD5 as lowercase hex, null when it can't be read
	public static String getMD5Hash(String filePath) {
		try (InputStream in = new FileInputStream(filePath)) {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				md5.update(buffer, 0, length);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : md5.digest()) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			return null;
		}
	}
}
