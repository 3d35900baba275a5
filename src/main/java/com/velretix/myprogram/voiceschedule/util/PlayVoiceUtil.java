/*
 * Plays one audio file at a time through MediaPlayer on the music stream, after first requesting
 * audio focus. A static lock and a static reference to the instance that last started playing make
 * each new start stop whatever another instance is playing. Repeat mode loops the file and starts
 * a thread that raises the volume step by step from half of the maximum. One-shot mode sets the
 * stream to full volume. Natural completion or any focus change other than a gain calls the
 * caller's listener and then release, which stops the player and abandons focus.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PlayVoiceUtil implements MediaPlayer.OnCompletionListener {

  private static final String LOG_TAG     = "VoiceSchedule-PlayVoiceUtil";
  /**
   * Shared by every instance; getBeforePlayVoiceUtil and startPlaying both synchronize on this one
   * object.
   */
  private static Boolean      lock        = true;
  /**
   * The instance whose playback last started successfully; stopPlaying on that instance sets it
   * back to null.
   */
  private static PlayVoiceUtil beforePlayVoiceUtil;
  /**
   * Fetched once, from the context of the first instance constructed, and then used by every
   * instance and by the volume thread.
   */
  private static AudioManager am;
  private Context context;
  /**
   * Volatile because the AutoAdjustVolume thread polls it and exits once stopPlaying sets it to
   * null.
   */
  private volatile MediaPlayer mPlayer;

  public static PlayVoiceUtil getBeforePlayVoiceUtil() {
    synchronized (lock) {
      return beforePlayVoiceUtil;
    }
  }

  private MediaPlayer.OnCompletionListener listener;

  public PlayVoiceUtil(Context context,
                       MediaPlayer.OnCompletionListener listener) {
    this.context = context;
    this.listener = listener;
    if (am == null) {
      am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
  }

  /**
   * Focus is abandoned with the same listener object that startPlaying used to request it.
   */
  public void release() {
    stopPlaying();
    am.abandonAudioFocus(afChangeListener);
  }

  public void startPlaying(String fileName) {
    startPlaying(fileName, false);
  }

  /**
   * The previous instance is stopped before this one requests focus, so only one player sounds at
   * a time.
   */
  public void startPlaying(String fileName, boolean needRepeat) {
    synchronized (lock) {
      if (beforePlayVoiceUtil != null) {
        beforePlayVoiceUtil.stopPlaying();
      }

      // A player left by an earlier start of this instance, such as one denied focus, is released.
      stopPlaying();
      mPlayer = new MediaPlayer();
      try {
        int focusRequestResult =
            am.requestAudioFocus(afChangeListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        // If focus is refused, nothing is prepared or started, and this instance is not recorded
        // as the current player.
        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          if (needRepeat) {
            // The ramp thread starts before prepare and keeps adjusting volume for as long as
            // mPlayer is non-null.
            new AutoAdjustVolume().start();
          } else {
            am.setStreamVolume(AudioManager.STREAM_MUSIC,
                am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                AudioManager.FLAG_SHOW_UI);
          }
          try {
            mPlayer.setDataSource(fileName);
            mPlayer.prepare();
          } catch (Exception e) {// reset, then fall back to opening the file directly
            mPlayer.reset();
            // MediaPlayer lets the caller close the descriptor once setDataSource returns, so the
            // stream is closed before prepare.
            FileInputStream fip = new FileInputStream(new File(fileName));
            try {
              mPlayer.setDataSource(fip.getFD());
            } finally {
              fip.close();
            }
            mPlayer.prepare();
          }
          // While looping, MediaPlayer does not call onCompletion, so repeat playback ends only
          // through stopPlaying, release or a focus change.
          mPlayer.setLooping(needRepeat);
          mPlayer.start();
          mPlayer.setOnCompletionListener(PlayVoiceUtil.this);
          beforePlayVoiceUtil = this;
        }
      } catch (IOException e) {
        Log.e(LOG_TAG, "prepare() failed");
        // The failed player is released, which also ends the volume thread and gives up focus.
        release();
      }
    }
  }

  public void stopPlaying() {
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
    // The static reference is cleared only when it points to this instance.
    if (beforePlayVoiceUtil == this) {
      beforePlayVoiceUtil = null;
    }
  }

  /**
   * Every change except AUDIOFOCUS_GAIN goes to onCompletion, and that includes transient losses
   * and ducking.
   */
  AudioManager.OnAudioFocusChangeListener afChangeListener =
      new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
          switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
              break;
            default:
              onCompletion(mPlayer);
          }
        }
      };

  @Override
  public void onCompletion(MediaPlayer mp) {
    if (listener != null) {
      listener.onCompletion(mp);
    }
    release();
  }

  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

  /**
   * With a maximum of 15, the ramp starts at 15/2 = 7 and then adds 1 every 1.5 s. It reaches 15
   * after 8 steps (12 s) and after that only sleeps until playback stops.
   */
  private class AutoAdjustVolume extends Thread {
    private static final int VOLUME_STEP = 1;

    int                      maxVolume;
    int                      originalVolume;
    int                      initialVolume;

    AutoAdjustVolume() {
      this.maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      // Read before the first change so that the user's volume can be put back when playback ends.
      this.originalVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
      this.initialVolume = maxVolume / 2;
    }

    @Override
    public void run() {
      Log.d(LOG_TAG, "adjust volume to " + initialVolume);
      am.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume,
          AudioManager.FLAG_SHOW_UI);
      // Loops until stopPlaying clears this instance's mPlayer.
      while (mPlayer != null) {
        try {
          Thread.sleep(1500);
        } catch (InterruptedException e) {
          // An interrupt is only logged; the loop goes on checking mPlayer.
          e.printStackTrace();
        }
        // The counter keeps rising past maxVolume, but it is only applied while it is at or below
        // it.
        initialVolume += VOLUME_STEP;
        if (initialVolume <= maxVolume) {
          Log.d(LOG_TAG, "adjust volume to " + initialVolume);
          am.setStreamVolume(AudioManager.STREAM_MUSIC, initialVolume,
              AudioManager.FLAG_SHOW_UI);
        }
      }
      am.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume,
          AudioManager.FLAG_SHOW_UI);
    }
  }
}
