/*
 * Records microphone audio into AAC files in the app's private recorded_audio directory, from a
 * started service that cannot be bound. Each start intent becomes a Message: its what is the
 * COMMAND extra and its data is the extras. The Message is queued to ServiceHandler on an
 * urgent-audio background thread, so recorder calls run one at a time in arrival order. The
 * handler keeps the shared State singleton in step, moving READY to RECORDING on start and back on
 * end. Ending joins the part files, broadcasts the result locally and stops the service.
 */
package com.pririmex.offlinesurveys.services.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pririmex.offlinesurveys.Models.QApplication;

import java.io.File;
import java.io.IOException;

public class AudioRecorderService extends Service {
  private final static String TAG = AudioRecorderService.class.getSimpleName();

  private Looper serviceLooper;
  private ServiceHandler serviceHandler;

  private void log(String s) {
    Log.d(TAG, "" + s);
  }

  public static final String COMMAND = "command";
  public static final String FILE_NAME = "fileName";

  public static final int START_RECORDING = 1;
  public static final int PAUSE_RECORDING = 2;
  public static final int RESUME_RECORDING = 3;
  public static final int END_RECORDING = 4;

  /**
   * Shared singleton; this outer class writes State's private fields directly because State is
   * nested in it, while other code can only read them through the getters.
   */
  private State state = State.instance;


  // Handler that receives messages from the thread
  private final class ServiceHandler extends Handler {

    private MediaRecorder audioRecorder = null;
    private Context context;
    private String fileName;

    public ServiceHandler(Looper looper, Context appContext) {
      super(looper);

      audioRecorder = new MediaRecorder();
      context = appContext;

    }

    /**
     * MediaRecorder needs this order: source, then output format, then encoder and output file,
     * then prepare before start; prepare throws IOException if the file cannot be opened.
     */
    private void configureAndStart(String fileName) throws IllegalStateException, IOException {

      audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
      audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

      File audioDir = context.getDir(AudioConstants.RECORDED_AUDIO_DIRECTORY, MODE_PRIVATE);
      File audioFile = new File(audioDir, fileName);

      audioRecorder.setOutputFile(audioFile.getAbsolutePath());

      // When the file reaches this size the recorder stops on its own and reports it through the
      // info listener below, which only logs.
      audioRecorder.setMaxFileSize(100000000); // limiting to 100mb

      audioRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
          log("onInfo: " + what + ", " + extra);
        }
      });

      audioRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mediaRecorder, int what, int extra) {
          log("onError: " + what + ", " + extra);
        }
      });

      audioRecorder.prepare();

      audioRecorder.start();

    }

    @Override
    public void handleMessage(Message msg) {

      try {

        switch (msg.what) {
          // A start that arrives while already RECORDING skips the block below and is ignored.
          case START_RECORDING: {
            log("try start");
            // will start, or start again

            if (state.currentState == State.READY) {

              fileName = msg.getData().getString(FILE_NAME);

              // A missing name leaves the state READY and stores the reason in errorMessage for
              // readers of State.
              if (fileName == null) {
                state.errorMessage = "fileName cannot be null when starting a recording.";
                log(state.errorMessage);
                return;
              }

              state.fileName = fileName;

              // If this throws, currentState stays READY, the recorder is reset for the next start
              // and the outer catch only logs.
              try {
                configureAndStart(state.fileName);
              } catch (IllegalStateException | IOException e) {
                audioRecorder.reset();
                throw e;
              }

              state.currentState = State.RECORDING;

            }

            break;
          }

          case END_RECORDING: {

            log("try stop");
            // If the recorder never started, stop throws IllegalStateException; the outer catch
            // logs it and this case ends before the state reset, the combining and the broadcast.
            audioRecorder.stop();
            audioRecorder.reset();
            audioRecorder.release();

            state.currentState = State.READY;

            // State is cleared before combining, but this handler's own fileName field still holds
            // the name used below.
            state.fileName = null;
            state.errorMessage = null;

            // start stitching timeee

            AudioRecordingName recordingName = new AudioRecordingName(fileName, context);

            // Stays null if combining throws, so receivers then get a null combinedFile extra.
            File finalFile = null;

            try {

              finalFile = AudioFileCombiner.combinedAudio(context, recordingName);

            } catch (IOException e) {
              Log.d("CombineAudio", "Unable to combine audio", e);
            }

            Intent intent = new Intent("endAudioRecording");
            // add data
            intent.putExtra("combinedFile", finalFile);
            // questionId is parsed out of the recorded file name; it is null when that name does
            // not match the part-file pattern.
            intent.putExtra("questionId", recordingName.questionId);
            LocalBroadcastManager.getInstance(QApplication.context).sendBroadcast(intent);

            stopSelf();

            break;
          }

        }


      } catch (IllegalStateException | IOException e) {
        // Only these checked failures are caught; they are logged and the command is dropped.
        log(e.getMessage());
      }

    }
  }

  @Override
  public void onCreate() {
    HandlerThread thread = new HandlerThread(TAG + "HandlerThread",
        Process.THREAD_PRIORITY_URGENT_AUDIO);

    thread.start();

    // getLooper waits until the thread has started its looper, so the handler is bound to a live
    // queue.
    serviceLooper = thread.getLooper();
    serviceHandler = new ServiceHandler(serviceLooper, getApplicationContext());

    log("onCreate");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A sticky service restarted after its process was killed gets no intent: nothing to do.
    if (intent == null) {
      return START_STICKY;
    }

    Message message = new Message();

    // An intent without COMMAND yields 0, which matches no case in the handler and so does
    // nothing.
    int command = intent.getIntExtra(COMMAND, 0);

    message.what = command;

    message.setData(intent.getExtras());

    serviceHandler.sendMessage(message);

    log("onStartCommand: " + intent + "\nextras: " + intent.getExtras());

    // If we get killed, after returning from here, restart

    // We want this service to continue running until it is explicitly
    // stopped, so return sticky.

    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    // Release is posted to the handler thread so it runs after messages already queued; quitSafely
    // still delivers those due messages, this runnable included, before the looper stops.
    serviceHandler.post(new Runnable() {
      @Override
      public void run() {
        serviceHandler.audioRecorder.release();
      }
    });
    serviceLooper.quitSafely();
    super.onDestroy();
    log("onDestroy");
  }

  public static class State {


    public final static int READY = 1;
    public final static int RECORDING = 2;
    public final static int PAUSED = 3;
    public final static int ERROR = 4;

    public static final State instance = new State();

    private String fileName;
    public String getFileName() {
      return fileName;
    }

    /**
     * Only READY and RECORDING are ever assigned.
     */
    private int currentState = State.READY;
    public int getCurrentState() {
      return currentState;
    }

    private String errorMessage;
    public String getErrorMessage() {
      return errorMessage;
    }

    private State() {

    }

  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service cannot be bound; it is driven only by start intents.
    return null;
  }
}
