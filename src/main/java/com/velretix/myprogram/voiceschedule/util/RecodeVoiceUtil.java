/*
 * Records microphone audio to a file with MediaRecorder, using one instance shared by all callers.
 * getInstance rebinds the activity that receives the failure message, and startRecording always
 * tears down any earlier recorder before building a new one. Teardown runs stop, reset and
 * release, each one guarded on its own.
 */
package com.velretix.myprogram.voiceschedule.util;

import android.media.MediaRecorder;
import android.util.Log;

import com.velretix.myprogram.voiceschedule.BaseActivity;

import java.io.IOException;

public class RecodeVoiceUtil {

  private static final String LOG_TAG = "VoiceSchedule-RecodeVoiceUtil";
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static RecodeVoiceUtil recodeVoiceUtil;
  private BaseActivity baseActivity;
  private MediaRecorder mediaRecorder;

  private RecodeVoiceUtil(BaseActivity baseActivity) {
    this.baseActivity = baseActivity;
  }

  /**
   * 參數可為null,表示清除之前設的 Activity
   */
  public static RecodeVoiceUtil getInstance(BaseActivity baseActivity) {
    if (recodeVoiceUtil == null) {
      recodeVoiceUtil = new RecodeVoiceUtil(baseActivity);
    }
    // Overwritten on every call, so failure messages go to the most recent caller's handler.
    recodeVoiceUtil.baseActivity = baseActivity;
    return recodeVoiceUtil;
  }

  public void startRecording(String fileName) {
    // Stopping first closes out any recording still in progress before its recorder is replaced.
    stopRecording();
    mediaRecorder = new MediaRecorder();
    // MediaRecorder requires this order: source, then format, then output file and encoder, and
    // only then prepare.
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    mediaRecorder.setOutputFile(fileName);
    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    try {
      mediaRecorder.prepare();
      mediaRecorder.start();
      Log.d(LOG_TAG, "start recode");
    } catch (IOException | IllegalStateException e) {
      Log.e(LOG_TAG, "prepare() or start() failed");
      // The half-set-up recorder is released, and message 107 tells the activity that recording
      // failed.
      stopRecording();
      baseActivity.myHandler
          .sendEmptyMessage(107);
    }
  }

  public void release() {
    stopRecording();
  }

  /**
   * Each call has its own try, so an exception from stop (which MediaRecorder throws when no audio
   * was captured, for example) still lets reset and release run.
   */
  public void stopRecording() {
    if (mediaRecorder != null) {
      try {
        mediaRecorder.stop();
      } catch (Exception e) {
      }
      try {
        mediaRecorder.reset();
      } catch (Exception e) {
      }
      try {
        mediaRecorder.release();
      } catch (Exception e) {
      }
      mediaRecorder = null;
    }
  }

  @Override
  protected void finalize() throws Throwable {
    release();
    super.finalize();
  }

}
