/*
 * Watches for content changes, reads the music stream volume, and sends it as a decimal string
 * through UnitySendMessage to the given object and method, but only when it differs from the last
 * volume seen. The baseline is read in the constructor, so a change that leaves the volume where
 * it was sends nothing.
 */
package tw.com.evleno.videoconverter;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

import com.unity3d.player.UnityPlayer;

public class SettingContentObserver extends ContentObserver {

    private final AudioManager audioManager;
    private final String gameObj;
    private final String method;
    private int previousVolume;

    public SettingContentObserver(Context context, Handler handler, String gameObj, String method) {
        super(handler);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.gameObj = gameObj;
        this.method = method;
        // Baseline for the first comparison: if it reads 7, a change that still reads 7 sends
        // nothing, while one that reads 8 sends "8" and makes 8 the new baseline.
        this.previousVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);

        // Settings.System changes for many reasons; Unity is told only when the volume moved.
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume != previousVolume) {
            // The stored value is updated before sending, so the same volume is never sent twice
            // in a row.
            previousVolume = currentVolume;
            UnityPlayer.UnitySendMessage(gameObj, method, String.valueOf(currentVolume));
        }
    }
}
