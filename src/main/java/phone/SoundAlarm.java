/*
 * Plays an alarm as a selectable sound plus optional vibration, through one shared instance made
 * by getInstance. The sound list reserves three slots: index 0 means no audio, 1 and 2 are bundled
 * raw sounds played through a MediaPlayer, and 3 onward are device ringtones loaded once at
 * creation. playAlarm reads the chosen index and vibration flag from Options, and stopAlarms
 * undoes both. currentRingtoneIdx records what is playing so that stopRingtones knows which player
 * to stop.
 */
package phone;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import kz.brivalin.antispy.R;

public class SoundAlarm {

	// internal audio
	private final int NO_AUDIO_INDEX = 0;
	private final int INTERNAL_AUDIO_COUNT = 2;
	/**
	 * Slots 0 to 2 of ringtonesList hold null placeholders, so device ringtones start at index 3
	 * and list indices line up with option indices.
	 */
	private final int RESRV_RING_COUNT = 3;

	private static SoundAlarm mInstance;
	private boolean isAlarm = false;
	private Options options;
	private Context ctx = null;
	private Ringtone alarmRingtone = null;
	private Ringtone notifyRingtone = null;
	private Ringtone current = null;
	private Vibrator vibro = null;
	private MediaPlayer player;
	private List<Ringtone> ringtonesList = new ArrayList<Ringtone>();
	private int currentRingtoneIdx = 0;

	public SoundAlarm() {
	}

	/**
	 * Only the first call's Context is kept; later calls return the existing instance and ignore
	 * their argument.
	 */
	public static SoundAlarm getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new SoundAlarm();
			mInstance.ctx = ctx;
			Uri uri = RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_ALARM);
			mInstance.alarmRingtone = RingtoneManager.getRingtone(ctx, uri);

			uri = RingtoneManager.getDefaultUri(
					RingtoneManager.TYPE_NOTIFICATION);
			mInstance.notifyRingtone = RingtoneManager.getRingtone(ctx, uri);

			mInstance.options = Options.getInstance(mInstance.ctx);
			mInstance.vibro = (Vibrator) ctx.getSystemService(
					Context.VIBRATOR_SERVICE);

			mInstance.listRingtones();
		}
		return mInstance;
	}

	public CharSequence[] getRingtoneTitles() {
		ArrayList<CharSequence> titles = new ArrayList<CharSequence>();
		titles.add(ctx.getResources().getString(R.string.opt_sel_audio_none));
		titles.add("Alarm (internal)");
		titles.add("Beep (internal)");
		// Starting at 3 skips the placeholders, which the three fixed titles above already cover,
		// so each title's position matches its ringtone index while no loaded ringtone is null.
		for (int i = RESRV_RING_COUNT; i < ringtonesList.size(); i++) {
			if (ctx != null && ringtonesList.get(i) != null)
				titles.add(ringtonesList.get(i).getTitle(ctx));
		}
		return titles.toArray(new CharSequence[titles.size()]);
	}

	/**
	 * Stops the previous sound first; an index past the list end plays nothing and leaves
	 * currentRingtoneIdx at 0.
	 */
	public void playRingtone(int ringtoneIdx) {
		stopRingtones();
		if (ringtoneIdx >= ringtonesList.size())
			return;
		if (ringtoneIdx > NO_AUDIO_INDEX) {
			if (ringtoneIdx >= RESRV_RING_COUNT) {
				ringtonesList.get(ringtoneIdx).play();
			} else {
				int resourceId = getInternalRingResId(ringtoneIdx);
				if (resourceId != 0) {
					player = MediaPlayer.create(ctx, resourceId);
					player.start();
				}
			}
			// For example, index 1 stores 1, so a later stopRingtones takes the MediaPlayer branch
			// and releases it.
			currentRingtoneIdx = ringtoneIdx;
		}
	}

	public void stopRingtones() {
		if (currentRingtoneIdx >= ringtonesList.size())
			return;
		if (currentRingtoneIdx > NO_AUDIO_INDEX)
			if (currentRingtoneIdx >= RESRV_RING_COUNT) {
				if (ringtonesList.get(currentRingtoneIdx).isPlaying())
					ringtonesList.get(currentRingtoneIdx).stop();
			} else {
				if (player != null) {
					if (player.isPlaying())
						player.stop();
					// playRingtone creates a new MediaPlayer for each internal sound, so the old
					// one is released and cleared here.
					player.release();
				}
				player = null;
			}
		currentRingtoneIdx = NO_AUDIO_INDEX;
	}

	public void playAlarm(int callingResult) {
		// isAlarm becomes true only when sound or vibration actually starts, so with both disabled
		// a later call tries again.
		if (isAlarm)// play once
			return;
		stopAlarms();

		if (options.selectedRingtoneIndex > NO_AUDIO_INDEX) {
			playRingtone(options.selectedRingtoneIndex);
			isAlarm = true;
		}
		// vibro
		if (vibro != null)
			if (options.vibro_enable) {
				/* Start the vibration pattern, repeating until cancelled */
				long[] pattern = { 3000, 1000, 1000, 1000 };
				// Repeat index 0 loops the pattern: wait 3000 ms, vibrate 1000, pause 1000,
				// vibrate 1000, until stopAlarms cancels it.
				vibro.vibrate(pattern, 0);
				isAlarm = true;
			}
	}

	public void stopAlarms() {
		isAlarm = false;
		stopRingtones();
		if (vibro != null)
			vibro.cancel();
	}

	private Ringtone getRingtone(int callingResult) {
		if (callingResult == 3
				&& (options.alarm_strong || options.alarm_soft))
			return alarmRingtone;
		if ((callingResult == 1 || callingResult == 2)
				&& options.alarm_soft)
			return notifyRingtone;
		return null;
	}

	private void listRingtones() {
		ringtonesList.clear();
		for (int i = 0; i < RESRV_RING_COUNT; i++)
			ringtonesList.add(null);
		try {
			RingtoneManager manager = new RingtoneManager(ctx);
			manager.setType(RingtoneManager.TYPE_RINGTONE);
			Cursor cursor = manager.getCursor();
			// If the manager throws, the list keeps the placeholders and any ringtones added
			// before the failure.
			int ringCount = cursor.getCount();
			for (int i = 0; i < ringCount; i++) {
				Ringtone t = manager.getRingtone(i);
				ringtonesList.add(t);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps 1 and 2 to bundled sounds; other codes give 0, which playRingtone treats as nothing to
	 * play.
	 */
	private int getInternalRingResId(int code) {
		switch (code) {
		case 1:
			return R.raw.alarm;
		case 2:
			return R.raw.beep;
		}
		return 0;
	}

}
