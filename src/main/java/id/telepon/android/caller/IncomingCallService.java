/*
 * Handles an incoming call passed in the start intent. It builds a caller record from the phone
 * number and location extras, raises a priority alert, and shows a visualizer picked from
 * preferences. It then looks the number up on a background thread and updates the view and speech
 * with the result. onCreate reads the speech switch and chooses the visualizer once per service
 * instance, so every later start command reuses that same visualizer. onDestroy undoes the work in
 * order: it removes the view, stops and shuts down speech, releases the ringtone player and
 * restores the ringer mode.
 */
package id.telepon.android.caller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;

import com.google.inject.Inject;

import id.telepon.android.CallerIDResult;
import id.telepon.android.TeleponApp;
import id.telepon.android.api.ApiManager;
import id.telepon.android.inject.CountryDetector;
import id.telepon.android.inject.TextToSpeechHelper;
import id.telepon.android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import roboguice.service.RoboService;

/**
 * Service that handles an incoming call for the caller id feature.
 * <p/>
 * This service intended to:
 * <p/>
 * - Process call events passed through the start intent.
 * If caller is recognized by Telepon server, it will speak out caller information.
 * If caller is not recognized, it will speak out a generic message.
 * <p/>
 * - All information retrieved for the caller will be displayed in view based on user
 * preference.
 * <p/>
 * - Important and urgent calls are signalled with a notification, vibration or ringtone.
 *
 * @see ICallerIdVisualizer
 */
public class IncomingCallService extends RoboService {
    private static final String TAG = IncomingCallService.class.getSimpleName();
    /**
     * Extra keys a sender must use in the start intent; onStartCommand reads the phone number and
     * location as strings and the priority as an int.
     */
    public static String EXTRA_PHONE_NO = "phone_no";
    public static String EXTRA_LOCATION = "location";
    public static String EXTRA_PRIORITY = "priority";
    public static String EXTRA_STATE = "state";
    public static String STATE_RINGING = "ringing";

    /**
     * Shared speech parameters, filled once when the class loads, that send text-to-speech output
     * to the ring audio stream rather than the default stream.
     */
    static final HashMap<String, String> ttsParametersMap = new HashMap<>();

    static {
        ttsParametersMap.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
                String.valueOf(AudioManager.STREAM_RING));
    }


    /**
     * Filled by RoboGuice injection, which happens inside super.onCreate, so these fields are
     * usable only after that call.
     */
    @Inject
    CountryDetector countryDetector;
    @Inject
    SharedPreferences sharedPreferences;
    @Inject
    TextToSpeechHelper textToSpeechHelper;
    /**
     * Chosen once in onCreate and reused for every start command until the service is destroyed.
     */
    ICallerIdVisualizer visualizer;
    /**
     * Starts as a record holding only number and location; the background lookup replaces it when
     * the server finds the caller.
     */
    CallerIDResult callerIdInfo;
    /**
     * Read from the tts_enabled preference in onCreate, defaulting to true; gates both speaking
     * and stopping.
     */
    boolean ttsEnabled = false;
    /**
     * Created lazily by getMediaPlayer and kept for the service's lifetime, so later urgent calls
     * reuse one player.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * Holds the last value getMediaPlayer read from the play_urgent_ringtone preference.
     */
    boolean playRingtone = false;
    /**
     * -1 is a sentinel meaning the original ringer mode has not been captured yet; only the first
     * disableSilentMode call stores it.
     */
    int previousRingerMode = -1;

    /**
     * Process speech from provided text.
     *
     * @param speech String contains data need to be spoken.
     */
    private void startSpeech(String speech) {

        if (ttsEnabled) {
            Log.d(TAG, "Start speech: " + speech);
            // QUEUE_FLUSH drops any utterance still queued, so a newer announcement replaces an
            // older one instead of waiting behind it.
            textToSpeechHelper.speak(speech, TextToSpeech.QUEUE_FLUSH, ttsParametersMap);
        }
    }

    /**
     * Errors from stopping are logged rather than thrown, so onDestroy still reaches the remaining
     * cleanup steps.
     */
    private void stopSpeech() {
        if (ttsEnabled) {
            try {
                textToSpeechHelper.stop();
            } catch (Exception ex) {
                Log.e(TAG, "Stopping TTS error " + ex.getMessage());
            }
        }
    }

    /**
     * Destroy text to speech engine.
     */
    private void shutdownTextToSpeech() {
        // Runs whether or not speech was enabled, because the helper was injected either way;
        // failures are only logged.
        try {
            textToSpeechHelper.shutdown();
        } catch (Exception ex) {
            Log.e(TAG, "Shutdown TTS error " + ex.getMessage());
        }
    }


    /**
     * Return caller visualizer based on user screen type preference
     *
     * @return the visualizer for the selected screen type
     */
    public static ICallerIdVisualizer getVisualizer(SharedPreferences sharedPreferences) {
        // The preference is stored as a string; a missing value means mode 0. For example "2"
        // gives the bubble, while "1" or any other number falls to full screen. A non-numeric
        // value makes parseInt throw.
        int visualizerMode = 0;
        String screenType = sharedPreferences.getString("callerid_screen_type", null);
        Log.d(TAG, "CallerID Screen Type " + screenType);
        if (screenType != null) {
            visualizerMode = Integer.parseInt(screenType);
        }

        ICallerIdVisualizer visualizer;
        switch (visualizerMode) {
            case 0:
                visualizer = new PopupVisualizer();
                break;
            case 2:
                visualizer = new BubbleVisualizer();
                break;
            default:
                visualizer = new FullScreenVisualizer();
                break;
        }
        return visualizer;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Read once per service instance, so changing the preference affects only the next service
        // start.
        ttsEnabled = sharedPreferences.getBoolean("tts_enabled", true);
        visualizer = getVisualizer(sharedPreferences);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }


    /**
     * Disable silent mode if it set.
     */
    private void disableSilentMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Capturing only while still -1 keeps the mode from before the first urgent call, even if
        // several urgent calls arrive before the service ends.
        if (previousRingerMode == -1) {
            previousRingerMode = audioManager.getRingerMode();
        }
        Log.d(TAG, "Current ringer mode: " + previousRingerMode);
        // The ringer mode is changed only when it is not already normal; vibrate and silent modes
        // are both switched.
        if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            Log.d(TAG, "Switching on volume");
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }
    }

    /**
     * Restore from silent mode
     */
    private void restoreSilentMode() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // If disableSilentMode never ran, the ringer mode was never touched and nothing is
        // restored.
        if (previousRingerMode != -1) {
            // On Lollipop and later, a saved silent mode is restored through
            // CallerIdHelper.silencePhone instead of setRingerMode; every other saved mode is set
            // back directly.
            if (previousRingerMode == AudioManager.RINGER_MODE_SILENT &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "Use Android L silencer");
                CallerIdHelper.silencePhone(getBaseContext());
            } else {
                audioManager.setRingerMode(previousRingerMode);
            }
        }
    }

    /**
     * Cleanup media player
     */
    private void cleanupMediaPlayer() {
        // The player is released whether or not the option is still on.
        if (mMediaPlayer != null) {
            // Stop, reset, release runs in that order; after release the player can no longer be
            // used.
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
        }
    }


    /**
     * Return media player if Urgent ringtone is enabled, null otherwise
     *
     * @return the shared media player, or null
     */
    private MediaPlayer getMediaPlayer() {
        // The preference is re-read on every urgent call, so toggling it takes effect on the next
        // call without restarting the service.
        playRingtone = sharedPreferences.getBoolean("play_urgent_ringtone", false);
        Log.d(TAG, "Play ringtone: " + playRingtone);
        MediaPlayer mp;
        if (playRingtone) {
            if (mMediaPlayer == null) {
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            }
            mp = mMediaPlayer;
        } else {
            mp = null;
        }
        return mp;
    }

    /**
     * Priority 1 is important and priority 2 is urgent; 0, the default, and any other value raise
     * no alert.
     */
    private void alertImportantCall(int priority, String phoneNo) {
        switch (priority) {
            case 1:
                Log.d(TAG, "IMPORTANT call from " + phoneNo);
                CallerIdHelper.showPriorityCallNotification(getApplicationContext(), this, phoneNo , "Important call", phoneNo, 1 );
                Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // Timings are in milliseconds, alternating off and on: no delay, then five 300 ms
                // buzzes each followed by a 500 ms pause, 4000 ms in total.
                long[] pattern = {0, 300, 500, 300, 500, 300, 500, 300, 500, 300, 500};
                // -1 : play the pattern only once
                v.vibrate(pattern, -1);
                break;
            case 2:
                Log.d(TAG, "URGENT call from " + phoneNo);
                CallerIdHelper.showPriorityCallNotification(getApplicationContext(), this, phoneNo , "Urgent call", phoneNo, 2 );
                // The ringer is switched to normal before playing, since the player uses the ring
                // stream, which a silent ringer mode would leave inaudible.
                disableSilentMode();
                Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                try {
                    MediaPlayer mp = getMediaPlayer();
                    if (mp != null) {
                        // A player left from an earlier urgent call goes back to idle first.
                        mp.reset();
                        mp.setDataSource(this, soundUri);
                        // prepare runs synchronously on the calling thread. An IOException only
                        // skips the ringtone; the ringer mode stays changed until onDestroy.
                        mp.prepare();
                        mp.start();
                    }
                } catch (IOException ex) {
                    Log.e(TAG, "Ringtone error " + ex.getMessage());
                }
                break;
            default:
                break;
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A restart of the service can deliver a null intent; in that case no alert, view or
        // lookup happens.
        if (intent != null) {
            final String phoneNo = intent.getStringExtra(EXTRA_PHONE_NO);
            String location = intent.getStringExtra(EXTRA_LOCATION);
            // A missing priority reads as 0, which raises no alert.
            final int priority = intent.getIntExtra(EXTRA_PRIORITY, 0);
            Log.d(TAG, "Caller : " + phoneNo);
            Log.d(TAG, "Location : " + location);
            Log.d(TAG, "Priority : " + priority);

            // A fresh record is built for each start, so the view can show the raw number and
            // location before the lookup finishes.
            callerIdInfo = new CallerIDResult();
            callerIdInfo.setLocation(location);
            callerIdInfo.setPhoneNumber(phoneNo);
            alertImportantCall(priority, phoneNo);

            // init must run before the lookup task starts, because updateInfo writes into views
            // that init creates.
            visualizer.init(this, getApplicationContext(), callerIdInfo);
            // The network lookup runs on the AsyncTask background thread; the visualizer's
            // updateInfo posts its own view changes to the main thread.
            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... objects) {
                    ApiManager apiManager = new ApiManager(TeleponApp.getContext());
                    try {
                        CallerIDResult res = apiManager.lookupNumber(phoneNo, countryDetector.getCountry());

                        // When the caller is found, the server record replaces the local one and
                        // the name is spoken. Otherwise the initial record is shown again and a
                        // generic line is spoken.
                        if (res.isFound()) {
                            callerIdInfo = res;
                            Log.d(TAG, callerIdInfo.toString());
                            startSpeech("You're receiving call from " + callerIdInfo.getName());

                            visualizer.updateInfo(callerIdInfo);
                        } else {
                            visualizer.updateInfo(callerIdInfo);
                            startSpeech("You're receiving call");
                        }

                    } catch (Exception ex) {
                        // Any lookup failure is logged only; the view keeps the number and
                        // location, and nothing is spoken.
                        ex.printStackTrace();
                        Log.e(TAG, "Lookup number failed: " + ex.getMessage());
                    }
                    return true;
                }
            }.execute(null, null, null);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        // The view is removed first. The player is released before the ringer mode is restored, so
        // a still-playing ringtone does not sound after the mode changes back.
        visualizer.deinit();
        stopSpeech();
        shutdownTextToSpeech();
        cleanupMediaPlayer();
        restoreSilentMode();
        super.onDestroy();
    }


}
