/*
 * Plays sound clips held as byte arrays filled in by load, one slot per clip, with sound ids
 * mapped to slots through soundSlot. play reuses or creates a realized Player for the slot and
 * stops the current slot first if it is a different one. If creation or start fails, the slot's
 * data is dropped so that play ignores the slot from then on. load must run first, because it
 * creates every array.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {

	private static final SoundPlayer instance = new SoundPlayer();
	private static final String[] mimeTypes = {
		"midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
	};

	public static int defaultVolume = 100;
	private static int[] soundSlot;
	private static int[] loopCounts;
	private static Object[] soundData;
	private static Player[] players;
	private static int[] volumes;
	public static int currentSound = -1;

	/**
	 * Ids mapped to an empty slot are ignored, and replaying the current slot does not stop it
	 * first.
	 */
	public static final void play(int sound) {
		int j = soundSlot[sound];
		if (soundData[j] == null) {
			return;
		}

		if (currentSound >= 0 && j != currentSound) {
			stopAll();
		}

		Player player;
		if ((player = createPlayer(j)) == null) {
			soundData[j] = null;
			return;
		}

		setVolume(j, defaultVolume);

		try {
			player.prefetch();
			player.start();
		} catch (Exception ex) {
			releasePlayer(j);
			soundData[j] = null;
			return;
		}

		currentSound = j;
	}

	/**
	 * Returns the cached player if one exists, otherwise builds, realizes and caches a new one
	 * with the slot's loop count. For example, a 101-byte array gives a 100-byte stream, and a
	 * last byte of 0 selects "audio/midi". On failure, any partly built player is closed and null
	 * is returned.
	 */
	private static Player createPlayer(int slot) {
		Player player;
		ByteArrayInputStream stream;

		if (players[slot] != null) {
			return players[slot];
		}

		player = null;
		byte[] data = (byte[]) soundData[slot];
		// the last byte selects the MIME type
		stream = new ByteArrayInputStream(data, 0, data.length - 1);


		try {
			player = Manager.createPlayer(stream, "audio/" + mimeTypes[data[data.length - 1]]);
			player.addPlayerListener(instance);
			player.realize();
			player.setLoopCount(loopCounts[slot]);
			players[slot] = player;
			setVolume(slot, defaultVolume);
		} catch (Exception ex) {
			if (player != null) {
				try {
					player.close();
				} catch (Exception ex2) {
				}
				player = null;
			}
		}
		return player;
	}

	public static final void stopAll() {
		if (currentSound >= 0) {
			releasePlayer(currentSound);
		}
		currentSound = -1;

	}

	private static void releasePlayer(int slot) {
		Player player;

		if ((player = players[slot]) == null) {
			return;
		}

		try {
			player.stop();
			player.deallocate();
			player.close();
		} catch (Exception ex) {
		}

		players[slot] = null;
		volumes[slot] = 100;
	}

	/**
	 * The VolumeControl is called only when the level differs from the recorded one, and
	 * players[slot] must exist in that case.
	 */
	public static final void setVolume(int slot, int volume) {
		VolumeControl ctrl;

		if (volumes[slot] != volume) {
			volumes[slot] = volume;
			if ((ctrl = (VolumeControl) players[slot].getControl("VolumeControl")) != null) {
				ctrl.setLevel(volume);
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
	}

	/**
	 * For each clip this reads a skipped byte, a short length, length+1 bytes of data, a short
	 * count of ids mapped to the clip, and a trailing skipped short. Slots start at 1, and
	 * unassigned ids map to slot 0, which has no data. Ids 0 and 1 loop endlessly (-1), and the
	 * last id read sets the clip's loop count.
	 */
	public static final void load(DataInputStream stream) throws IOException {
		soundSlot = new int[12];

		int count = stream.readShort();

		soundData = new Object[count + 1];
		loopCounts = new int[count + 1];
		volumes = new int[count + 1];
		players = new Player[count + 1];

		for (int i = 1; i <= count; i++) {
			stream.readByte();

			byte[] data = new byte[stream.readShort() + 1];
			stream.readFully(data);
			soundData[i] = data;

			loopCounts[i] = 1;
			volumes[i] = 100;

			int assignments = stream.readShort();
			while (assignments-- > 0) {
				byte id = stream.readByte();
				soundSlot[id] = i;

				int loops = (id == 1 || id == 0) ? -1 : 1;
				loopCounts[i] = loops;
			}

			stream.readShort();
		}
	}
}
