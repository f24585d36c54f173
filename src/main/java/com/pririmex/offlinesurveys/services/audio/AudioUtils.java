package com.pririmex.offlinesurveys.services.audio;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public final class AudioUtils {

  /**
   * The files of one recorded answer (names starting with baseName + "_") in the recorded audio
   * directory, sorted by name, which puts the single-digit parts in part order.
   */
  public static File[] getSortedFilesWithBaseName(Context ctx, final String baseName) {
    File audioDir = ctx.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, Context.MODE_PRIVATE);
    File[] files = audioDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        return file.getName().startsWith(baseName + "_");
      }
    });
    if (files != null) {
      Arrays.sort(files);
    }
    return files;
  }
}
