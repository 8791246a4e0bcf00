/*
 * Test version of the Unity bridge activity that reads its channel file from assets a test
 * supplies and lets the test collect what the bridge sends to the game. useChannelFile must run
 * before the activity is built: it packs the given bytes into a temporary zip, installs an
 * AssetManager over it in a static field that getAssets returns to every later activity, and
 * clears the shared UnityPlayer.sentMessages list. next then polls that list, idling the main
 * looper between polls, and removes one matching message per call. ChannelFile writes the byte
 * layout the bridge parses.
 */
package com.garsazo.billing;

import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Unity bridge with the channel file a test gives it, read from its own assets. Tests drive it
 * as a game would and read what it sends to the game.
 */
public class HubActivity extends UnityBillingHUBActivity {

	/**
	 * Static, so it is shared by every instance and every test in the process; it stays null until
	 * the first useChannelFile, and until then getAssets falls back to the platform's assets.
	 */
	private static AssetManager assets;

	/**
	 * Serves the given bytes as assets/beeHub.bin to the activities started after this call; with
	 * null, assets without that file.
	 */
	public static void useChannelFile(byte[] file) throws IOException {
		File zip = File.createTempFile("beeHub", ".zip");
		zip.deleteOnExit();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// The archive always holds exactly one entry; with null its name differs from
			// beeHub.bin, so the asset path is still valid but a lookup of beeHub.bin finds
			// nothing.
			out.putNextEntry(new ZipEntry(file != null ? "assets/beeHub.bin" : "assets/other.bin"));
			out.write(file != null ? file : new byte[1]);
			out.closeEntry();
		}
		assets = new AssetManager();
		assets.addAssetPath(zip.getPath());
		// The message list is static, so messages left over from an earlier test would otherwise
		// be matched by next.
		UnityPlayer.sentMessages.clear();
	}

	@Override
	public AssetManager getAssets() {
		return assets != null ? assets : super.getAssets();
	}

	/**
	 * Runs the main looper until the game has been sent a message for the given callback, then
	 * takes it off the list and returns its JSON. Fails after five seconds.
	 */
	public static JSONObject next(String callback) throws JSONException, InterruptedException {
		// Each message is the game object name, a dot, the callback name, a space and then the
		// JSON, so for "onConsumedFinished" everything after "onConsumedFinished " is parsed.
		String prefix = AMABillingHUBGameObject + "." + callback + " ";
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			// Work the bridge posts to the main thread runs only when the looper is idled here;
			// the sleep below gives work on other threads time to post its result.
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (UnityPlayer.sentMessages) {
				for (String message : UnityPlayer.sentMessages) {
					if (message.startsWith(prefix)) {
						// The message is removed while the list is being iterated, but the method
						// returns at once, so iteration never resumes. Only the first match is
						// taken, so a later message for the same callback (SENT followed by
						// SUCCEEDED) is left for the next call.
						UnityPlayer.sentMessages.remove(message);
						return new JSONObject(message.substring(prefix.length()));
					}
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + callback + " in " + UnityPlayer.sentMessages);
	}

	/** A channel file in the vbh002 layout: the game skus, then one block per channel. */
	public static class ChannelFile {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);

		public ChannelFile(String... gameSkus) throws IOException {
			// writeBytes writes the low byte of each char, so the six ASCII characters become six
			// bytes ahead of the sku list.
			out.writeBytes("vbh002");
			strings(gameSkus);
		}

		/** Adds a channel block: its name, its config bytes and its sku for each game sku. */
		public ChannelFile channel(String name, byte[] config, String... channelSkus) throws IOException {
			// The six-byte markers frame the channel name and its config bytes; the sku list that
			// follows pairs with the game skus by position.
			out.writeBytes("bMbChN");
			string(name);
			out.write(config);
			out.writeBytes("bMbCiT");
			strings(channelSkus);
			return this;
		}

		public byte[] bytes() {
			return bytes.toByteArray();
		}

		private void string(String s) throws IOException {
			// The prefix counts bytes in the platform default charset, not chars, so a non-ASCII
			// sku takes a longer prefix than its length().
			out.writeInt(s.getBytes().length);
			out.write(s.getBytes());
		}

		private void strings(String[] values) throws IOException {
			out.writeInt(values.length);
			for (String value : values) {
				string(value);
			}
		}

		/**
		 * Config bytes in the attribute format the clients read: a length-prefixed head, then a
		 * count of length-prefixed attribute and value pairs.
		 */
		public static byte[] attributes(String head, String... attributesAndValues) throws IOException {
			ChannelFile file = new ChannelFile();
			// The constructor has already written the header and an empty sku count; reset
			// discards them so the result holds only the attribute bytes.
			file.bytes.reset();
			file.string(head);
			// The count is the number of pairs, so ("shop_url", u, "game_id", "42") writes 2 and
			// then four length-prefixed strings.
			file.out.writeInt(attributesAndValues.length / 2);
			for (String s : attributesAndValues) {
				file.string(s);
			}
			return file.bytes();
		}
	}
}
