/*
 * Polls twice a second against the activity's countdown target. Each poll posts the remaining
 * whole seconds to the activity's countdown view on the UI thread, and at 30, 10 and 5 seconds it
 * speaks a warning if speech is ready and idle. Once the target has passed it hides the view and
 * ends, and an interrupt also ends it.
 */
package com.calvano.sattimer;

import android.speech.tts.TextToSpeech;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;

import java.util.Calendar;

class CountdownThread extends Thread {

    final MainActivity activity;

    CountdownThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        boolean targetPassed = false;
        try {
            while (!isInterrupted() && !targetPassed) {
                Thread.sleep(500);

                if (activity.countdownToTime.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                    activity.runOnUiThread(() -> activity.countdownTime.setVisibility(View.GONE));
                    targetPassed = true;
                } else {
                    // Integer division truncates, so 10,900 ms left gives 10. With 500 ms polling
                    // each whole-second value is usually seen twice, and the isSpeaking check
                    // below keeps the second poll from restarting a warning that is still playing.
                    final long remainingTime = (activity.countdownToTime.getTimeInMillis() - Calendar.getInstance().getTimeInMillis()) / 1000;
                    activity.runOnUiThread(() -> activity.countdownTime.setText(" Time Left " + DateUtils.formatElapsedTime(remainingTime)));

                    if (remainingTime == 10 || remainingTime == 5 || remainingTime == 30) {
                        if (activity.voiceAvailable && !activity.textToSpeech.isSpeaking()) {
                            int speechStatus = activity.textToSpeech.speak(remainingTime + " seconds remaining", TextToSpeech.QUEUE_FLUSH, null, null);

                            if (speechStatus == TextToSpeech.ERROR) {
                                Log.e("TTS", "Error in converting Text to Speech!");
                            }
                        }
                    }


                }
            }
        } catch (InterruptedException e) {
            // do nothing.
        }
    }

}
