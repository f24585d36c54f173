/*
 * Shared AAC file extension and private directory name for recorded audio.
 */
package com.pririmex.offlinesurveys.services.audio;

public final class AudioConstants {

  // audio file constants
  public final static String AUDIO_FORMAT_AAC = ".aac";
  public final static String RECORDED_AUDIO_DIRECTORY = "recorded_audio";

}
