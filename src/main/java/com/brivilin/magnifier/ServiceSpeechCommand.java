/*
 * Runs speech recognition in a bound service and turns recognized phrases into command strings for
 * a single client. A client binds and gets a Messenger whose MessageHandler takes 501 to register
 * its replyTo, 508 to load the phrase table and 506 to start (101) or stop (102) listening.
 * startListening mutes music, lazily creates a SpeechRecognizer and starts it. SpeechListener arms
 * a 5-second timer when ready and cancels it when speech begins, and the session restarts on
 * timeout or on the no-match, speech-timeout and busy errors. Results pass through findCommand and
 * go back as message 503, with status sent as 505 and timer progress as 507.
 */
package com.brivilin.magnifier;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ServiceSpeechCommand extends Service {
    /**
     * Read and written from recognizer callbacks, the timer and the handler. It guards
     * startListening so a second start is skipped while a session is running.
     */
    private volatile boolean listening;
    /**
     * Set to the service itself in onCreate and used to create each recognizer.
     */
    private Context context;
    protected CountDownTimer timeoutTimer;
    /**
     * Wraps MessageHandler; its binder is what onBind hands to clients.
     */
    private Messenger messenger;
    /**
     * The one client's reply channel, set by message 501 and cleared by 502 or by a failed send;
     * while it is null every outgoing result and status is dropped.
     */
    private Messenger replyMessenger;
    private AudioManager audioManager;
    private SpeechRecognizer speechRecognizer;
    private RecognitionListener recognitionListener;
    /**
     * Flat array of alternating phrase and command, filled by loadCommands; it stays null until a
     * 508 message arrives, so until then every lookup falls back to "known".
     */
    private String[] commandTable;
    private void log(String msg) {
        Log.d("ServiceSpeechCommand", msg);
    }

    /*
     * Looks up the spoken word in the table of (word, command) pairs.
     */
    private String findCommand(String cmd) {
        // Returns "known" when the input is null, the table is not loaded or no phrase matches.
        // Spaces are stripped before a case-insensitive compare, so "Zoom Out" becomes "ZoomOut"
        // and matches the "zoomout" entry; the scan steps by two and returns the entry right after
        // the matching phrase.
        String command = "known";
        String cmd2;
        if (cmd != null) {
            cmd2 = cmd.replace(" ", "");
            if (commandTable != null) {
                for (int i = 0; i < commandTable.length; i=i+2) {
                    if (commandTable[i].equalsIgnoreCase(cmd2)) {
                        command = commandTable[i + 1];
                        break;
                    }
                }
            }
        }
        return command;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every binding gets the same Messenger, so all clients feed one MessageHandler.
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()::");
        // Init
        context 					= this;
        // MessageHandler uses the no-argument Handler constructor, so its messages run on the
        // looper of the thread calling onCreate.
        messenger 					= new Messenger(new MessageHandler());
        replyMessenger 				= null;
        commandTable                = null;
        audioManager		        = null;
        speechRecognizer	        = null;

        recognitionListener			= null;
        listening = false;

        // Five seconds in total with a tick every 100 ms; it is started in onReadyForSpeech and
        // cancelled when speech begins, on error and in pauseListening.
        timeoutTimer = new CountDownTimer(5000, 100) {
            @Override
            public void onTick(long l) {
                // Sends the remaining time as a percentage: with l = 4000 ms left, (1000 / 5000) *
                // 100 = 20 and the argument is 80, falling toward 0 as the timer runs out.
                sendMessage(507, 100 - (int) (((5000 - l) / 5000.0f) * 100));
            }

            @Override
            public void onFinish() {
                log("CountDownTimer:: onFinish() !!!!!!!!!!!!!!!!!!!!!");
                // pauseListening destroys the recognizer and clears listening, so startListening
                // builds a new recognizer and always starts.
                pauseListening();
                startListening();
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()::");
        // Stops and destroys any recognizer, unmutes music and sends 505 with -1 to a registered
        // client before the timer reference is dropped.
        pauseListening();
        timeoutTimer			= null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand()::intent:"+intent);
        // Only on Android O and later does the service create a minimum-importance notification
        // channel and call startForeground with notification id 9.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationHelper.createChannel(this.getApplicationContext(), "default", "음성인식", NotificationManager.IMPORTANCE_MIN, "명함 알림 서비스");
            Notification msg = NotificationHelper.createNotification(this.getApplicationContext(), null, "백그라운드 작업.", "default", null);
            startForeground(9, msg);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
    /* ********************************************************************** *
     * Speech Interface
     * ********************************************************************** */
    private SpeechRecognizer getSpeechRecognizer() {
        // Created lazily and nulled by pauseListening, so each session after a pause gets a new
        // recognizer.
        if (speechRecognizer == null) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context);
        }
        return speechRecognizer;
    }

    private RecognitionListener getRecognitionListener() {
        // One SpeechListener is kept for the service's lifetime and attached to each new
        // recognizer.
        if(recognitionListener == null) {
            recognitionListener = new SpeechListener();
        }
        return recognitionListener;
    }

    /* ********************************************************************** *
     * Voice Recognition Interface
     * ********************************************************************** */
    @SuppressLint("HandlerLeak")
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            log("handleMessage()::msg.what=" + msg.what);
            switch (msg.what) {
                case 501:
                    // Only the replyTo of the latest 501 is kept, so a second client replaces the
                    // first.
                    replyMessenger = msg.replyTo;
                    break;
                case 502:
                    replyMessenger = null;
                    break;

                case 506:
                    // getInt returns 0 when the key is absent, and handleCommand ignores 0.
                    handleCommand(msg.getData().getInt("<DATA_TAG>"));
                    break;
                case 508:
                    // requireNonNull throws if the message has no nested bundle under the data
                    // key, so every 508 sender must include one.
                    setSpeechType(Objects.requireNonNull(msg.getData().getBundle("<DATA_TAG>")));
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
    /**
     * Sends the command string as message 503 with arg1 set to 1, inside a Bundle under the data
     * key; a RemoteException drops the client so later sends are skipped until a new 501.
     */
    private void sendResult(String text) {
        if (replyMessenger != null) {
            try {
                Message msg = Message.obtain(null, 503, 1, 0);
                Bundle bundle = new Bundle();
                bundle.putString("<DATA_TAG>", text);
                msg.setData(bundle);
                replyMessenger.send(msg);
            } catch (RemoteException e) {
                replyMessenger = null;
            }
        }
    }
    /**
     * Sends a bare status code with one int argument and no data, with the same drop-on-failure
     * rule as sendResult.
     */
    private void sendMessage(int msg, int arg) {
        if (replyMessenger != null) {
            try {
                Message message = Message.obtain(null, msg, arg, 0);
                replyMessenger.send(message);
            } catch (RemoteException e) {
                replyMessenger = null;
            }
        }
    }
    // Pairs of recognized word followed by the command it maps to.
    private void loadCommands() {
        // Entries must stay in phrase-then-command order, and an odd count would make findCommand
        // read past the end. Since lookups strip spaces from the input, phrases must be written
        // without spaces.
        List<String> commands = new ArrayList<>();

        commands.add("플래시");
        commands.add("조명");
        commands.add("플래쉬");
        commands.add("조명");
        commands.add("조명");
        commands.add("조명");
        commands.add("라이트");
        commands.add("조명");
        commands.add("나이트");
        commands.add("조명");
        commands.add("fleshy");
        commands.add("조명");
        commands.add("night");
        commands.add("조명");
        commands.add("precious");
        commands.add("조명");
        commands.add("fresh");
        commands.add("조명");
        commands.add("주밍");
        commands.add("줌인");
        commands.add("가까이");
        commands.add("줌인");
        commands.add("가깝게");
        commands.add("줌인");
        commands.add("확대");
        commands.add("줌인");
        commands.add("학대");
        commands.add("줌인");
        commands.add("크게");
        commands.add("줌인");
        commands.add("그게");
        commands.add("줌인");
        commands.add("zooming");
        commands.add("줌인");
        commands.add("zoomin");
        commands.add("줌인");
        commands.add("줌아웃");
        commands.add("줌아웃");
        commands.add("멀리");
        commands.add("줌아웃");
        commands.add("멀개");
        commands.add("줌아웃");
        commands.add("축소");
        commands.add("줌아웃");
        commands.add("축쏘");
        commands.add("줌아웃");
        commands.add("축쇼");
        commands.add("줌아웃");
        commands.add("작게");
        commands.add("줌아웃");
        commands.add("zoomout");
        commands.add("줌아웃");
        commands.add("저장");
        commands.add("저장");
        commands.add("쩌장");
        commands.add("저장");
        commands.add("get");
        commands.add("저장");
        commands.add("take");
        commands.add("저장");
        commands.add("캡처");
        commands.add("저장");
        commands.add("캡쳐");
        commands.add("저장");
        commands.add("저장");
        commands.add("저장");
        commands.add("멈춤");
        commands.add("저장");
        commands.add("정지");
        commands.add("저장");
        commands.add("capture");
        commands.add("저장");
        commands.add("stop");
        commands.add("저장");
        commands.add("pause");
        commands.add("저장");
        commands.add("종료");
        commands.add("종료");
        commands.add("중지");
        commands.add("종료");
        commands.add("close");
        commands.add("종료");
        commands.add("clumsy");
        commands.add("종료");

        // The field is replaced in one assignment only after the list is fully built.
        commandTable = new String[commands.size()];
        commands.toArray(commandTable);
    }
    private void handleCommand(int cmd) {
        // 101 clears listening first, so startListening starts recognition even when a session is
        // already marked running; 102 tears the session down; other codes do nothing.
        switch(cmd) {
            case 102:
                pauseListening();
                break;
            case 101:
                listening = false;
                startListening();
                break;
        }
    }

    private void setSpeechType(Bundle b) {
        // type and filter are only logged; each call rebuilds the same table, so its lasting
        // effect is loading the commands.
        String type = b.getString("<LISTEN_TYPE>");
        String filter = b.getString("<LISTEN_FILTER>");
        log("setSpeechType():m_type  = " + type);
        log("setSpeechType():m_field = " + filter);

        commandTable = null;
        loadCommands();
    }
    private void startRecognition() {
        // Requests free-form recognition without partial results.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The language and the additional-languages extra are set. Any value other than "ko" falls
        // back to "en".
        if (DisplayConfig.getLanguage().equals("ko")) {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko");
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"ko"});
        }
        else {
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");
            intent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{"en"});
        }
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        startRecognizer(intent, getRecognitionListener(), getSpeechRecognizer());
    }

    private void startRecognizer(Intent serviceIntent, RecognitionListener listener, SpeechRecognizer recognizer) {
        // The calling package is added only when the intent does not already carry one.
        if (!serviceIntent.hasExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE)) {
            serviceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        }
        // The listener is attached before startListening so this session's callbacks reach
        // SpeechListener.
        recognizer.setRecognitionListener(listener);
        recognizer.startListening(serviceIntent);
    }

    private void startListening() {
        log("startListening() ..................");
        // The AudioManager is fetched once and then cached.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // STREAM_MUSIC is muted on every start, including timer and error restarts.
        // pauseListening unmutes it.
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            }
        }
        // When listening is already true, only the mute is applied and no second recognition
        // starts; the flag is set after startRecognition returns.
        if (!listening ) {
            startRecognition();
            listening = true;
        }
    }

    public void pauseListening() {
        log("pauseListening():");

        // Cancelling the timer first keeps its onFinish from restarting a session that is being
        // torn down.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        // stopListening, cancel and destroy run in that order, and the reference is then dropped
        // so the next start builds a fresh recognizer.
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        speechRecognizer = null;
        listening = false;
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
            }
        }
        // Reports the stopped state as 505 with -1 on every pause, including the internal ones
        // that come just before a restart.
        sendMessage(505, -1);
    }

    protected class SpeechListener implements RecognitionListener {
        public void onBeginningOfSpeech() {
            // Speech has begun, so the no-speech timeout is disarmed before 505 with 998 is sent.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            sendMessage(505, 998);
            log("SpeechRecognitionListener::onBeginningOfSpeech() ..................");
        }

        public void onBufferReceived(byte[] buffer) {

        }

        public void onEndOfSpeech() {
            log("SpeechRecognitionListener::onEndOfSpeech() ..................");
        }

        public void onError(int error) {
            log("SpeechRecognitionListener:onError():: >>>>>> error=" + error);
            // Every error ends the session through pauseListening; only no match, speech timeout
            // and recognizer busy start a new one, so other errors leave the service idle until a
            // 101 command.
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
            }
            pauseListening();
            if (error == SpeechRecognizer.ERROR_NO_MATCH || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT || error == SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
                listening = false;
                startListening();
            }
        }

        public void onEvent(int eventType, Bundle params) {

        }

        /**
         * Uses the same candidate matching as onResults.
         */
        public void onPartialResults(Bundle partialResults) {
            int i = 0;
            log(">>> onPartialResults:");
            if (partialResults != null && partialResults.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
                ArrayList<String> matches = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String match = "";
                while (i < matches.size()) {
                    log("[" + i + "] = " + matches.get(i));
                    match = findCommand(matches.get(i));
                    if (!match.startsWith("known")) break;
                    i++;
                }
                sendResult(match);
            }
        }

        public void onReadyForSpeech(Bundle params) {
            if (timeoutTimer != null) {
                // Arms the 5-second timeout, and if speech does not begin before it runs out,
                // onFinish restarts the session; 505 is then sent with 0 and 999 in that order.
                timeoutTimer.start();
            }
            sendMessage(505, 0);
            sendMessage(505, 999);
            log("SpeechRecognitionListener::onReadyForSpeech..................");
        }

        public void onResults(Bundle results) {
            // Candidates are tried in the recognizer's order, and the first that maps to a command
            // is sent. If none match, the last lookup's "known" is sent; an empty list sends an
            // empty string, and nothing is sent when the bundle has no results key.
            int i = 0;
            log(">>> onResults:");
            if(results != null && results.containsKey(SpeechRecognizer.RESULTS_RECOGNITION)) {
                ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                String match = "";
                while (i < matches.size()) {
                    log("[" + i + "] = " + matches.get(i));
                    match = findCommand(matches.get(i));
                    if (!match.startsWith("known")) break;
                    i++;
                }
                sendResult(match);
            }
        }

        public void onRmsChanged(float rmsdB) {
            // Rounds the level and keeps its parity: 3.7 gives 4, remainder 0, argument 1, and 4.6
            // gives 5, argument 2; -2.0 becomes -1 after truncation, remainder -1, argument 0.
            int count =((int)(rmsdB+0.5F)%2);
            count = count + 1;
            sendMessage(505, count);
        }
    }

};
