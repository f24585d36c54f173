package com.pririmex.offlinesurveys.services.audio;

import android.content.Context;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Comparator;

public final class AudioUtils {

  /**
   * The files of one recorded answer (names starting with baseName + "_") in the recorded audio
   * directory, sorted by name length, then name, which puts the parts in part order.
   */
  public static File[] getSortedFilesWithBaseName(Context ctx, final String baseName) {
    File audioDir = ctx.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, Context.MODE_PRIVATE);
    File[] files = audioDir.listFiles(new FileFilter() {
      @Override
      public boolean accept(File file) {
        // The underscore keeps baseName "a" from matching "ab_1".
        return file.getName().startsWith(baseName + "_");
      }
    });
    if (files != null) {
      Arrays.sort(files, new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
          // Length first, so "x_10" sorts after "x_9", though plain string order puts it before.
          int byLength = a.getName().length() - b.getName().length();
          return byLength != 0 ? byLength : a.getName().compareTo(b.getName());
        }
      });
    }
    // Null when the directory cannot be listed.
    return files;
  }
}
