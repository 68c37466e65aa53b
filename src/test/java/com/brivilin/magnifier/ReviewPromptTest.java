/*
 * Drives ActivityMagicViewer with RUN_COUNT stored through SysConfig to check when the review
 * dialog appears and what its buttons store: GRADE_CONFIRM after the review button,
 * GRADE_CHECK_DATE after the later button. The controller field holds the one viewer of a test so
 * tearDown can close it. Two more tests cover DateUtil.dayDiff and how MessageDialog picks its
 * button row from the id it is shown with.
 */
package com.brivilin.magnifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;

/** The store review prompt after 25 runs, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {
    /**
     * Set by startAfterRuns; stays null in tests that never start a viewer, which tearDown checks.
     */
    private ActivityController<ActivityMagicViewer> controller;

    @Before
    public void setUp() {
        // Each test starts from a fresh process with a back camera and the start permissions
        // granted, so the viewer opens straight away.
        Host.readyForViewer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the viewer through pause, stop and destroy so its camera and dialog do not
            // carry over into the next test.
            controller.pause().stop().destroy();
        }
    }

    /** Starts the viewer after the given number of runs and returns the dialog shown, if any. */
    private Dialog startAfterRuns(long runs) {
        // The run count must be stored before the viewer is built, because the prompt decision is
        // made while it starts.
        new SysConfig(Host.app()).setConf("RUN_COUNT", runs);
        controller = Robolectric.buildActivity(ActivityMagicViewer.class).setup();
        Host.idle(20);
        // Returns the latest dialog of the whole test, so a result equal to an earlier dialog
        // means no new dialog appeared.
        return ShadowDialog.getLatestDialog();
    }

    private Dialog resumeAgain() {
        // Pausing then resuming gives the viewer another chance to show the prompt without
        // restarting it.
        controller.pause().resume();
        Host.idle(20);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void reviewButtonOpensTheStoreOnce() {
        // 25 runs is the threshold: this shows the dialog, while 24 shows none.
        Dialog dialog = startAfterRuns(25);
        assertTrue(dialog.isShowing());
        Host.click(dialog.findViewById(R.id.yesBtn));

        // The review button stores GRADE_CONFIRM as 1 and opens the store page for the app's
        // package through ACTION_VIEW.
        assertEquals(1, new SysConfig(Host.app()).getConf("GRADE_CONFIRM", 0));
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brivilin.magnifier", store.getDataString());
        // Once confirmed, resuming shows no new dialog, so the latest dialog is still the first
        // one.
        assertSame(dialog, resumeAgain());
    }

    @Test
    public void laterAsksAgainOnlyAfterAWeek() {
        Dialog dialog = startAfterRuns(25);
        Host.click(dialog.findViewById(R.id.noBtn));

        long checked = new SysConfig(Host.app()).getConf("GRADE_CHECK_DATE", -1);
        // The later button stores the current time as the check date; the assert allows up to a
        // minute of difference.
        assertTrue(Math.abs(System.currentTimeMillis() - checked) < 60_000);
        assertEquals("더 사용해 보시고 평가해 주세요...", ShadowToast.getTextOfLatestToast());
        // A resume right after the later button asks nothing.
        assertSame(dialog, resumeAgain());

        // Moves the check date back 8 days (8 × 86,400,000 = 691,200,000 ms), past the one-week
        // wait, so the next resume shows a new dialog.
        new SysConfig(Host.app()).setConf("GRADE_CHECK_DATE", System.currentTimeMillis() - 8 * 86_400_000L);
        assertTrue(resumeAgain().isShowing());
    }

    @Test
    public void fewerThan25RunsAskNothing() {
        // With 24 runs no dialog is created at all, so the latest dialog is null.
        assertNull(startAfterRuns(24));
    }

    @Test
    public void dayDiffCountsTheDaysPassedAlsoAcrossTheYearEnd() {
        long day = 86_400_000L;
        // A time exactly three days back counts as 3.
        assertEquals(3, DateUtil.dayDiff(System.currentTimeMillis() - 3 * day));

        LocalDate today = LocalDate.now();
        LocalDate lastYear = LocalDate.of(today.getYear() - 1, 12, 28);
        long then = lastYear.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The start is noon of December 28 last year, so the expected count crosses the year
        // boundary and is at least 4 (four days from the 28th reach the first day of the new
        // year).
        assertEquals(ChronoUnit.DAYS.between(lastYear, today), DateUtil.dayDiff(then));
    }

    /** Shows a dialog with the given id on a plain activity and taps the given button. */
    private static int[] answer(int id, int button) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the listener lambda write the result; -1 stays there if no
        // button is reported.
        int[] result = {-1};
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setTexts("하나", "둘", "셋");
        dialog.setListener((code, text) -> result[0] = code);
        // The id chooses which row of buttons the dialog shows; the three texts set above are what
        // the buttons of the three-button row use.
        dialog.show(id, "제목", "내용", null);
        View shown = ShadowDialog.getLatestDialog().findViewById(button);
        // The button's parent row must be visible, which proves the id selected that row.
        assertEquals(View.VISIBLE, ((View) shown.getParent()).getVisibility());
        assertNotNull(((TextView) shown).getText());
        Host.click(shown);
        return result;
    }

    @Test
    public void dialogRowsFollowTheIdAndReportTheirButtons() {
        // Codes per button: id 200 shows one ok button reporting 1, 100 shows no and yes reporting
        // 0 and 1, and 400 shows three buttons reporting 0, 1 and 2 in order.
        assertEquals(1, answer(200, R.id.okBtn)[0]);
        assertEquals(0, answer(100, R.id.noBtn)[0]);
        assertEquals(1, answer(100, R.id.yesBtn)[0]);
        assertEquals(0, answer(400, R.id.firstBtn)[0]);
        assertEquals(1, answer(400, R.id.secondBtn)[0]);
        assertEquals(2, answer(400, R.id.thirdBtn)[0]);
        // Tapping a button also dismisses its dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
