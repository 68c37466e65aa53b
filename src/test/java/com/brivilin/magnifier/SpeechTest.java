/*
 * Checks voice commands from two sides. From the viewer, pressing the speech button binds
 * ServiceSpeechCommand and starts a recognizer, and recognized words change the camera parameters
 * or finish the viewer. From the client side, messages sent to the service's binder as the viewer
 * does let the tests read its replies, restart rules and timeout. setUp creates the one service
 * instance that every bind reaches, and all tests drive the latest ShadowSpeechRecognizer,
 * comparing recognizer identity to notice restarts.
 */
package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Voice commands through ServiceSpeechCommand, the voice auto-start and the started service. */
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    /**
     * The back camera's parameters; zoom and flash asserts read the viewer's changes from them.
     */
    private Camera.Parameters params;
    /**
     * Created once per test; its binder is both what the viewer binds to and what client() talks
     * to.
     */
    private ServiceController<ServiceSpeechCommand> service;
    private ActivityController<ActivityMagicViewer> controller;

    @Before
    public void setUp() {
        params = Host.readyForViewer();
        service = Robolectric.buildService(ServiceSpeechCommand.class).create();
        // Makes every bindService for this component receive this instance's binder, so viewer and
        // test share one service.
        shadowOf(Host.app()).setComponentNameAndServiceForBindService(
                new ComponentName(Host.app(), ServiceSpeechCommand.class), service.get().onBind(new Intent()));
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Only tests that started a viewer have a controller to close.
            controller.pause().stop().destroy();
        }
    }

    private ActivityMagicViewer startViewer() {
        controller = Robolectric.buildActivity(ActivityMagicViewer.class).setup();
        // The preview only starts once the surface callbacks have run.
        Host.startSurface(controller.get());
        return controller.get();
    }

    private static void pressSpeech(ActivityMagicViewer viewer) {
        Host.click(viewer.findViewById(R.id.speech).findViewById(R.id.item));
        // Leaves time for the permission request or the service binding that the press starts.
        Host.idle(200);
    }

    private static SpeechRecognizer recognizer() {
        // A restart creates a new recognizer, so each call returns the current one and tests
        // compare instances to see restarts.
        return ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    }

    private static void say(String... words) {
        Bundle results = new Bundle();
        // The recognition result list, with alternatives in the order given.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        // Delivers the results to the listener of the latest recognizer, then lets the posted work
        // run.
        shadowOf(recognizer()).triggerOnResults(results);
        Host.idle(50);
    }

    private static void ready() {
        // Signals that the recognizer is listening, which is what makes the viewer show its speech
        // view.
        shadowOf(recognizer()).triggerOnReadyForSpeech(new Bundle());
        Host.idle(50);
    }

    @Test
    public void spokenWordsRunTheirCommands() {
        ActivityMagicViewer viewer = startViewer();
        View speechView = viewer.findViewById(R.id.speechView);
        pressSpeech(viewer);
        // Without RECORD_AUDIO the first press asks for it with request code 1800; the answer here
        // allows it.
        assertEquals(1800, Host.answerPermissions(viewer, true).requestCode);
        Host.idle(200);

        // After the grant the viewer binds the service exactly once.
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
        Intent listen = shadowOf(recognizer()).getLastRecognizerIntent();
        // The recognizer is asked for the free-form language model and names the app as the
        // calling package.
        assertEquals(RecognizerIntent.LANGUAGE_MODEL_FREE_FORM, listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL));
        assertEquals(Host.app().getPackageName(), listen.getStringExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE));
        ready();
        assertEquals(View.VISIBLE, speechView.getVisibility());

        say("확대");
        // With MAX_ZOOM 30 the zoom word sets 30 / 2 + 30 / 10 = 15 + 3 = 18.
        assertEquals(Host.MAX_ZOOM / 2 + Host.MAX_ZOOM / 10, params.getZoom());
        say("플래시");
        // The flash word switches the torch on.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, params.getFlashMode());

        SpeechRecognizer before = recognizer();
        say("무엇");
        assertEquals(viewer.getString(R.string.mesg_speech_retry), ShadowToast.getTextOfLatestToast());
        // An unmatched word shows the retry toast and replaces the recognizer with a new one that
        // keeps listening.
        assertNotSame(before, recognizer());
        assertFalse(shadowOf(recognizer()).isDestroyed());

        say("캡처");
        // After the capture word, a preview frame must reach the camera callback before the
        // capture result shows.
        shadowOf(Host.camera(viewer)).invokePreviewCallback(ViewerTest.frame());
        Host.idle(50);
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.takeResult).getVisibility());
        // Capturing turns the torch off and unbinds the service once.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, params.getFlashMode());
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void secondPressClosesAndTheExitWordFinishes() {
        // Granting first skips the permission dialog, so the press binds at once.
        Host.grant(Manifest.permission.RECORD_AUDIO);
        ActivityMagicViewer viewer = startViewer();
        View speechView = viewer.findViewById(R.id.speechView);
        pressSpeech(viewer);
        ready();
        assertEquals(View.VISIBLE, speechView.getVisibility());

        pressSpeech(viewer);
        assertEquals(View.GONE, speechView.getVisibility());
        // A second press while listening hides the speech view and unbinds the service.
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());

        pressSpeech(viewer);
        ready();
        say("종료");
        // After a third press binds again, the exit word finishes the viewer with RESULT_OK.
        assertTrue(viewer.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(viewer).getResultCode());
    }

    @Test
    public void refusedMicrophoneShowsTheToast() {
        ActivityMagicViewer viewer = startViewer();
        pressSpeech(viewer);
        // Denying the microphone answers the same 1800 request.
        assertEquals(1800, Host.answerPermissions(viewer, false).requestCode);
        Host.idle(200);

        assertEquals(viewer.getString(R.string.mesg_deny_permission), ShadowToast.getTextOfLatestToast());
        // A denial shows the toast and binds nothing.
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }

    private void startWithSpeechStart(boolean on) {
        Host.grant(Manifest.permission.RECORD_AUDIO);
        android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("BKEY_USE_SPEECH_START", on).commit();
        startViewer();
        Host.idle(200);
    }

    @Test
    public void speechStartSettingListensWhenThePreviewStarts() {
        startWithSpeechStart(true);
        // With speech start on, the viewer binds once the preview starts, and its recognizer is
        // alive.
        assertEquals(1, shadowOf(Host.app()).getBoundServiceConnections().size());
        assertFalse(shadowOf(recognizer()).isDestroyed());
    }

    @Test
    public void withoutTheSpeechStartSettingNothingListens() {
        startWithSpeechStart(false);
        assertTrue(shadowOf(Host.app()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void startedServiceGoesToTheForeground() {
        // Start flags 0 and start id 1, as a plain startService gives.
        ServiceController<ServiceSpeechCommand> started = Robolectric.buildService(ServiceSpeechCommand.class).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The service creates a "default" channel at IMPORTANCE_MIN and posts on it as foreground
        // notification 9.
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("default").getImportance());
        assertEquals(9, shadowOf(started.get()).getLastForegroundNotificationId());
        assertEquals("default", shadowOf(started.get()).getLastForegroundNotification().getChannelId());
    }

    /** Talks to the service as the viewer does and keeps its replies. */
    private List<Message> client() {
        List<Message> replies = new ArrayList<>();
        // Replies arrive on the main looper, so Host.idle delivers them.
        Messenger reply = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles each message after handling, so a copy is kept instead of
                // the original.
                Message copy = Message.obtain(msg);
                replies.add(copy);
            }
        });
        // A fresh Messenger over the same binder the viewer binds to.
        Messenger to = new Messenger(service.get().onBind(new Intent()));
        try {
            Message register = Message.obtain(null, 501);
            // The reply messenger rides on the first message, register; the results read back
            // through lastResult arrive through it.
            register.replyTo = reply;
            to.send(register);
            Message settings = Message.obtain(null, 508);
            Bundle data = new Bundle();
            // The message named settings carries an empty bundle under the data key.
            data.putBundle("<DATA_TAG>", new Bundle());
            settings.setData(data);
            to.send(settings);
            Message listen = Message.obtain(null, 506);
            Bundle control = new Bundle();
            // The message named listen carries the int 101 under the data key.
            control.putInt("<DATA_TAG>", 101);
            listen.setData(control);
            to.send(listen);
        } catch (android.os.RemoteException e) {
            // A remote failure fails the test.
            throw new AssertionError(e);
        }
        // Runs the service's handling of the three queued messages.
        Host.idle(10);
        return replies;
    }

    private static String lastResult(List<Message> replies) {
        // Scans from the end, so the newest reply with what 503 wins; null when no such reply
        // came.
        for (int i = replies.size() - 1; i >= 0; i--) {
            if (replies.get(i).what == 503) {
                return replies.get(i).getData().getString("<DATA_TAG>");
            }
        }
        return null;
    }

    @Test
    public void theFirstAlternativeThatMapsWinsAndSpacesAreIgnored() {
        List<Message> replies = client();
        say("없는 말", "zoom in", "플래시");
        // Of three alternatives the second one maps, so its command is reported even though the
        // third would map as well; the mapped alternative contains a space.
        assertEquals("줌인", lastResult(replies));
        say("없는 말", "모르는 말");
        // When no alternative maps, the reply text is "known".
        assertEquals("known", lastResult(replies));
    }

    @Test
    public void onlyNoMatchTimeoutAndBusyErrorsListenAgain() {
        client();
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The music stream stays muted while the service listens.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        SpeechRecognizer first = recognizer();
        shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        SpeechRecognizer second = recognizer();
        // A no-match error restarts with a new, live recognizer.
        assertNotSame(first, second);
        assertFalse(shadowOf(second).isDestroyed());

        shadowOf(second).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        assertSame(second, recognizer());
        // A network error restarts nothing: the same recognizer stays latest, destroyed, and the
        // music stream is unmuted.
        assertTrue(shadowOf(second).isDestroyed());
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void fiveSecondsOfSilenceRestartTheRecognizer() {
        client();
        SpeechRecognizer first = recognizer();
        ready();
        Host.idle(4000);
        // Four seconds after ready nothing has changed yet.
        assertSame(first, recognizer());
        Host.idle(1100);
        assertTrue(shadowOf(first).isDestroyed());
        // By 5.1 seconds after ready the silent recognizer is destroyed and replaced, so the
        // timeout falls between 4000 and 5100 ms.
        assertNotSame(first, recognizer());
    }

    @Test
    public void statusReachesTheViewerOnlyWhileBoundAndNotPaused() throws Exception {
        Host.grant(Manifest.permission.RECORD_AUDIO);
        ActivityMagicViewer viewer = startViewer();
        View speechView = viewer.findViewById(R.id.speechView);
        // The viewer's own reply messenger; sending to it imitates a message from the service.
        Messenger toViewer = ReflectionHelpers.getField(viewer, "replyMessenger");

        // What 505 with arg1 999, sent before any binding, leaves the speech view hidden.
        toViewer.send(Message.obtain(null, 505, 999, 0));
        Host.idle(10);
        assertEquals(View.GONE, speechView.getVisibility());

        pressSpeech(viewer);
        // Bound but paused, the same message is still ignored.
        ReflectionHelpers.setField(viewer, "speechPaused", true);
        toViewer.send(Message.obtain(null, 505, 999, 0));
        Host.idle(10);
        assertEquals(View.GONE, speechView.getVisibility());

        ReflectionHelpers.setField(viewer, "speechPaused", false);
        toViewer.send(Message.obtain(null, 505, 999, 0));
        Host.idle(10);
        // Bound and not paused, the message shows the speech view.
        assertEquals(View.VISIBLE, speechView.getVisibility());
    }
}
