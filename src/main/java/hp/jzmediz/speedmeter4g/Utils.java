/*
 * Static helpers with no shared state. They load a bitmap asset as a Drawable from an optional
 * language-specific folder, hex-encode a message digest of a string, and turn null or empty
 * strings into "".
 */
package hp.jzmediz.speedmeter4g;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Utils {

	public static Drawable loadDrawable (Context ctx, String drawableName, boolean useLangPostfix) throws IOException {
		AssetManager assets = ctx.getResources().getAssets();

		Bitmap bitmap;
		InputStream stream;
		String assetPath = "";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		String langPostfix = "";
		// Only Polish and Spanish locales get a folder suffix; any other language, or
		// useLangPostfix false, reads from "drawable/".
		if (useLangPostfix && Locale.getDefault().getLanguage().equals("pl")) langPostfix = "-pl";
		if (useLangPostfix && Locale.getDefault().getLanguage().equals("es")) langPostfix = "-es";
		// Example: "logo.png" under a Polish locale gives "drawable-pl/logo.png". If that asset is
		// missing, assets.open throws IOException; there is no fallback to "drawable/".
		assetPath = "drawable"+langPostfix+"/" + drawableName;
		stream = new BufferedInputStream(assets.open(assetPath));
		bitmap = BitmapFactory.decodeStream(stream, null, options);
		stream.close();
		return new BitmapDrawable (ctx.getResources(), bitmap);
	}

	public static String md5(String s) {
		return hash(s, "MD5");
	}

	public static String hash(String s, String type) {
	    String hash = null;
	    try {
	        MessageDigest digest = MessageDigest.getInstance(type);
	        // getBytes() uses the platform default charset, so the bytes hashed for non-ASCII text
	        // depend on that setting.
	        byte[] digestData = digest.digest(s.getBytes());
	        StringBuffer sb = new StringBuffer();
	        for (int i = 0; i < digestData.length; i++) {
	            // Or-ing 0x100 forces a three-digit hex string so that substring(1, 3) keeps a
	            // leading zero: byte 0x0A gives "10a", then "0a". A 16-byte MD5 digest therefore
	            // yields 32 characters.
	            sb.append(Integer.toHexString((digestData[i] & 0xFF) | 0x100)
	                 .substring(1, 3));
	        }
	        hash = sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	    }
	    // Stays null when MessageDigest does not know the algorithm name.
	    return hash;
	}

	/** Convert null -> '' */
	public static String nullToEmpty(String s) {
		// TextUtils.isEmpty is true for both null and "", so either returns ""; any other string
		// comes back unchanged.
		if (TextUtils.isEmpty(s)) {
			return "";
		}
		return s;
	}
}
