/*
 * Loads every sound clip from the resource "/s" into memory once, then plays one clip at a time as
 * a looping media Player built from those bytes. All state is static: the single active player,
 * its clip index, its volume control and the stored volume, so playClip, stopClip and setVolume
 * act on the same sound. The lone instance exists only to be registered as a player listener and
 * ignores every event.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
	/**
	 * Indexed by each clip's type byte to build an "audio/..." MIME type.
	 */
	private static String[] mimeSubtypes =
			{"midi", "x-wav", "mpeg", "amr", "x-tone-seq", "x-smaf", "x-mid"};
	private static VolumeControl volumeControl;
	private static byte[][] clips;
	private static byte[] clipTypes;
	private static Player player;
	private static int currentClip = -1;
	private static byte volume = 50;
	public static byte channel = 0;
	private static SoundPlayer instance = new SoundPlayer();

	public final void playerUpdate(Player source, String event, Object eventData) {
	}

	/**
	 * Resource layout: an unsigned byte count, then per clip a type byte, an unsigned short length
	 * and that many bytes; any exception ends loading silently.
	 */
	public static void loadClips() {
		DataInputStream stream;
		try {
			int clipCount;
			clips = new byte[clipCount = (stream = new DataInputStream(Main.instance
					.getClass().getResourceAsStream("/s")))
					.readUnsignedByte()][];
			clipTypes = new byte[clipCount];

			for (int i = 0; i < clipCount; ++i) {
				clipTypes[i] = stream.readByte();
				clips[i] = new byte[stream.readUnsignedShort()];
				stream.readFully(clips[i]);
			}

			stream.close();
			return;
		} catch (Exception ex) {
		}
	}

	public static void playClip(int clipId, int volumeLevel) {
		// A stop request while nothing is playing does nothing.
		if (clipId != -1 || currentClip != -1) {
			// Channel 0 plays only clips 0 and 1, channel 1 only clips 2 and up, and other
			// channels play all; -1 stops on every channel.
			if (clipId == -1 || !(channel == 0 && clipId >= 2) && (channel != 1 || clipId >= 2)) {
				// The old player is released first, so at most one player is held.
				stopClip();
				if (clipId < 0) {
					return;
				}
				byte[] data = clips[clipId];
				String mimeType = "audio/" + mimeSubtypes[clipTypes[clipId]];
				InputStream stream =
						new ByteArrayInputStream(data, 0, data.length);

				Player newPlayer = null;
				try {
					newPlayer = Manager.createPlayer(stream, mimeType);
					stream.close();
					newPlayer.realize();
					newPlayer.prefetch();
					newPlayer.addPlayerListener(instance);

					// wait until the player reaches the PREFETCHED state
					while (newPlayer.getState() != Player.PREFETCHED) {
					}

					// A loop count of -1 repeats the clip until it is stopped.
					newPlayer.setLoopCount(-1);
					(volumeControl = (VolumeControl) newPlayer
							.getControl("VolumeControl")).setLevel(volume);
					newPlayer.start();
					player = newPlayer;
					currentClip = clipId;
					return;
				} catch (Exception ex) {
					// On failure the half-built player is closed; player and currentClip stay
					// cleared by stopClip.
					if (newPlayer != null) {
						newPlayer.close();
					}
				}
			}
		}
	}

	public static void stopClip() {
		if (currentClip >= 0 && player != null) {
			try {
				// Errors from stop are ignored so deallocate and close still run.
				player.stop();
			} catch (Exception ex) {
			}

			player.deallocate();
			player.close();
			player = null;
		}

		currentClip = -1;
	}

	public static void setVolume(int volumeLevel) {
		// Stored for clips started later and applied at once to the playing clip.
		volume = (byte) volumeLevel;
		if (player != null && volumeControl != null) {
			volumeControl.setLevel(volumeLevel);
		}

	}

	public static byte getVolume() {
		return volume;
	}
}
