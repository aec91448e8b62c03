/*
 * Launches the platform speech recognizer from an activity and reads back its result.
 * startDetection starts the recognizer for a result under request code 100. The activity must pass
 * its onActivityResult arguments to this class's onActivityResult, which logs the first recognized
 * phrase and reports whether the result belonged to this request.
 */
package com.evrenix.labs.scanplan.speech_detection;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class SpeechDetection
{
    private static final String TAG = SpeechDetection.class.getSimpleName();
    private final int REQ_CODE_SPEECH_INPUT = 100;

    public void startDetection(Activity activity)
    {
        promptSpeechInput(activity);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == REQ_CODE_SPEECH_INPUT)
        {
            if (resultCode == Activity.RESULT_OK && null != data)
            {

                ArrayList<String> result = data
                        .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                Log.d(TAG, "savePosition="+result.get(0));
            }
            // Returns true for any result with this request code, even a cancelled one, so the
            // caller treats it as handled.
            return true;
        }
        return false;
    }

    private void promptSpeechInput(Activity ctx)
    {
        Intent intent = new Intent( RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speech prompt");
        // These three silence and length extras are each 30000 ms, which is 30 seconds.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 30000);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 30000);

        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 30000);


        try
        {
            ctx.startActivityForResult(intent,REQ_CODE_SPEECH_INPUT);

        }
        catch (ActivityNotFoundException a)
        {
            // Thrown when no activity handles ACTION_RECOGNIZE_SPEECH; the user sees a short
            // toast, and no result will arrive.
            Toast.makeText(ctx,"Speech not supported",Toast.LENGTH_SHORT).show();
        }
    }
}
