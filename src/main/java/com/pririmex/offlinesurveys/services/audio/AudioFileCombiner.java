package com.pririmex.offlinesurveys.services.audio;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;

public class AudioFileCombiner {

  private final static String TAG = AudioFileCombiner.class.getSimpleName();

  /**
   * Concatenates every recorded part of one question, in the order getParts returns them, into a
   * new "_final" file in the same directory. ADTS AAC frames carry their own headers, so byte
   * concatenation yields a playable stream. Throws if any part cannot be opened.
   */
  public static File combinedAudio(Context context, AudioRecordingName recordingName) throws IOException {

    // create a path to save the file to disk
    final File audioDir = context.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, Context.MODE_PRIVATE);


    // get an array of files to combine
    File[] parts = recordingName.getParts(context);

    // create an arrayList to store the input streams
    ArrayList<FileInputStream> inputStreamArrayList = new ArrayList<>(parts.length);

    // All parts are opened up front; if one fails, streams already opened here are not closed.
    for (int i = 0; i < parts.length; i++) {
      inputStreamArrayList.add(new FileInputStream(parts[i]));
    }

    // keep track of how long it takes.
    long startTime = System.nanoTime();

    // stitch them all together
    SequenceInputStream inputStream = new SequenceInputStream(Collections.enumeration(inputStreamArrayList));

    // get a new file path to save the file to disk
    File file = new File(audioDir, recordingName.getFinalName());
    // Each call writes a new file because the final name embeds the current time in milliseconds.
    FileOutputStream outputStream = new FileOutputStream(file);

    int read = 0;
    byte[] bytes = new byte[4096];
    double total = 0;
    // file size in bytes is 10^8
    double fileSizeCeiling = 100000000;
    // Stops copying once roughly 10^8 bytes have been counted, matching the recorder's per-file
    // size limit.
    while ((read = inputStream.read(bytes)) != -1) {
      outputStream.write(bytes, 0, read);
      total += read;
      if (total >= fileSizeCeiling) {
        break;
      }
    }

    inputStream.close();

    outputStream.flush();
    // The input stream is closed twice; the second close only logs if it throws.
    close(outputStream, inputStream);

    // Elapsed nanoseconds divided by 10^6 gives milliseconds, e.g. 2,500,000 ns is 2 ms.
    long totalTime = (System.nanoTime() - startTime) / 1000000;
    Log.d("combinedAudio", "combining files took " + totalTime + "ms");

    return file;
  }


  /**
   * This closes a closeable object \o/
   * It takes in an arbitrary number of Closeable's to close
   *
   * @param c A Closeable
   */
  private static void close(Closeable... c) {
    // Every argument gets a close attempt; a failure is logged and does not stop the rest.
    for (int i = 0; i < c.length; i++) {
      try {
        c[i].close();
      } catch (IOException e) {
        Log.d(TAG, "close: " + e.getMessage(), e);
      }
    }
  }


}
