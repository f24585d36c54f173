/*
 * Builds and parses recording file names of the form surveyId_sessionId_questionId, optionally
 * with a numeric part, ending in .aac, and finds the matching part files on disk. The constructors
 * that take a Context set partNumber to one more than the parts already found. getParts and
 * getFinalName are what the combiner uses.
 */
package com.pririmex.offlinesurveys.services.audio;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioRecordingName {

  public String sessionId;
  public String surveyId;
  public String questionId;
  public int partNumber = NO_PART_NUMBER;

  /**
   * The survey id must start with SV_ and the session id may contain hyphens; no group allows
   * underscores, so the underscores split the three fields.
   */
  private static final String REGEX_FILE_BASE = "(SV_[a-zA-Z0-9]+)_([a-zA-Z0-9-]+)_([a-zA-Z0-9]+)";
  /**
   * A part number of one or more digits.
   */
  private static final String REGEX_FILE_PART =  REGEX_FILE_BASE + "_\\d+\\.aac";

  private static final String NAME_FORMAT_NO_PART = "%s_%s_%s" + AudioConstants.AUDIO_FORMAT_AAC;
  private static final String NAME_FORMAT_WITH_PART = "%s_%s_%s_%d" + AudioConstants.AUDIO_FORMAT_AAC;
  /**
   * Uses the current time in milliseconds as its number, so each getFinalName call gives a new
   * name; the _final suffix keeps it from matching the part pattern.
   */
  private static final String NAME_FORMAT_FINAL = "%s_%s_%s_%d_final" + AudioConstants.AUDIO_FORMAT_AAC;
  private static final String NAME_FORMAT_BASE = "%s_%s_%s";

  public static final int NO_PART_NUMBER = -1;

  public AudioRecordingName(String surveyId, String sessionId, String questionId, int partNumber) {
    this.surveyId = surveyId;
    this.sessionId = sessionId;
    this.questionId = questionId;
    this.partNumber = partNumber;
  }

  public AudioRecordingName(String surveyId, String sessionId, String questionId, Context ctx) {
    this.surveyId = surveyId;
    this.sessionId = sessionId;
    this.questionId = questionId;

    findMyPartNumber(ctx);
  }

  public AudioRecordingName(String fileName, Context ctx) {

    Pattern pattern = Pattern.compile(REGEX_FILE_PART);
    Matcher matcher = pattern.matcher(fileName);

    // find searches anywhere in the name: SV_a1_9-9_Q2_3.aac gives survey SV_a1, session 9-9 and
    // question Q2; with no match the three ids stay null.
    if (matcher.find()) {
      surveyId = matcher.group(1);
      sessionId = matcher.group(2);
      questionId = matcher.group(3);
    }

    findMyPartNumber(ctx);

  }

  public String getName() {
    if (partNumber == NO_PART_NUMBER) {
      return String.format(Locale.getDefault(), NAME_FORMAT_NO_PART, surveyId, sessionId, questionId);
    }
    else {
      return String.format(Locale.getDefault(), NAME_FORMAT_WITH_PART, surveyId, sessionId, questionId, partNumber);
    }
  }

  public String getFinalName() {
      return String.format(Locale.getDefault(), NAME_FORMAT_FINAL, surveyId, sessionId, questionId, System.currentTimeMillis());
  }

  public String getBaseName() {
    return String.format(Locale.getDefault(), NAME_FORMAT_BASE, surveyId, sessionId, questionId);
  }

  public boolean hasMultiParts() {
    return partNumber != NO_PART_NUMBER;
  }

  public void findMyPartNumber(Context ctx) {
    File[] files = getParts(ctx);

    // With two part files on disk this gives 3, the next free part number.
    partNumber = files.length + 1;
  }

  public File[] getParts(Context ctx) {

    File[] filesInDir = AudioUtils.getSortedFilesWithBaseName(ctx, getBaseName());

    if (filesInDir == null || filesInDir.length == 0) {
      return new File[0];
    }

    ArrayList<File> fileArrayList = new ArrayList<>();

    for (int i = 0; i < filesInDir.length; i++) {
      // matches needs the whole name to fit, so the unnumbered base.aac file and the _final file
      // are left out.
      if (filesInDir[i].getName().matches(REGEX_FILE_PART)) {
        fileArrayList.add(filesInDir[i]);
      }
    }


    return fileArrayList.toArray(new File[0]);

  }

}
