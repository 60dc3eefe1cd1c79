package com.dordetra.KanaCard;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;

/**
 * This class plays a sound file
 *
 */

class SoundPlayer {

    // ---------- member variables ----------

    private static MediaPlayer mp = null;

    // ---------- constructors ----------

    protected SoundPlayer(Activity activity, int rawId) {
        // Playing starts as a side effect of construction; the instance holds no state.
        SoundPlayer.play(activity, rawId);
    }



    private static void play(Activity activity, int rawId) {
        if (!isMuted(activity)) {

            // If there is a sound already playing, stop it
            if ( mp != null ) {
                if ( mp.isPlaying() ) {
                    // Reset stops playback at once, so a new sound never overlaps the old one.
                    mp.reset();
                }
                mp.release();
            }   // ignoring if there hasn't a player created

            // The old player was released above, so this replaces the only live instance.
            // Audio attributes need API 21 and take effect only when set before prepare(), so they
            // go to create(); older devices fall back to the stream type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                SoundPlayer.mp = MediaPlayer.create(activity, rawId,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                        am.generateAudioSessionId()
                );
            } else {
                SoundPlayer.mp = MediaPlayer.create(activity, rawId);  // create() calls prepare()
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            mp.start();
        }
    }


    private static boolean isMuted(Activity activity){
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        // Both silent and vibrate count as muted, so nothing plays and the current player is left
        // as it is.
        return (AudioManager.RINGER_MODE_SILENT == ringerMode || AudioManager.RINGER_MODE_VIBRATE == ringerMode);
    }



}
