/*
 * Exercises the setup assistant that appears between the connect button and
 * InitialConnectionFragment. It covers the two captioned steps with their animations, paging with
 * the Next button, keeping the current step across activity recreation, and handing on the
 * connection type picked on the welcome screen. It also checks that the don't-show-again box makes
 * connect go straight to the connection fragment. Helpers come from WelcomeFragmentTest (click,
 * pick, field) and UsbTetheringTest.start.
 */
package com.evrenix.labs.scanplan;

import static com.evrenix.labs.scanplan.WelcomeFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.evrenix.labs.scanplan.setup_assistant.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SetupAssistantTest {

    private static Object shown(MainActivity a) {
        // Looks the fragment up by container id rather than through the back stack.
        return a.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment);
    }

    private static String caption(View v) {
        return ((TextView) v.findViewById(R.id.stepCaption)).getText().toString();
    }

    private static void back(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The 100 ms of looper time let the fragment transaction triggered by back complete before
        // the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void assistantShowsTwoStepsThenConnectsWithPickedType() throws Exception {
        TestSupport.standIn();
        ActivityController<MainActivity> ac = UsbTetheringTest.start();
        MainActivity a = ac.get();
        // Item 1 of the type dialog is Wi-Fi.
        pick(a, 1);
        click(a, R.id.connectBtn);
        assertTrue(shown(a) instanceof SetupStepFragment);
        // The first step shows only the first animation.
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepAnimation1).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.stepAnimation2).getVisibility());
        assertEquals("Open the tray", caption(a.getWindow().getDecorView()));
        click(a, R.id.nextBtn);
        // recreate() destroys and rebuilds the activity as a configuration change would. The
        // second step must still be shown afterwards, and a now refers to the new instance.
        a = ac.recreate().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stepAnimation2).getVisibility());
        assertEquals("Position the phone in the tray", caption(a.getWindow().getDecorView()));
        click(a, R.id.nextBtn);
        assertTrue(a.getTopFragment() instanceof InitialConnectionFragment);
        // The private connectionType field, read by reflection, holds the type picked before the
        // assistant ran.
        assertEquals(AppConfiguration.ConnectionType.WIFI, field(a.getTopFragment(), "connectionType"));

        // Without don't-show-again ticked, connecting again shows the assistant again.
        back(a);
        click(a, R.id.connectBtn);
        assertTrue(shown(a) instanceof SetupStepFragment);
    }

    @Test
    public void dontShowAgainGoesStraightToConnection() {
        TestSupport.standIn();
        MainActivity a = TestSupport.startAtWelcome();
        click(a, R.id.connectBtn);
        // The box is ticked on the first step; two Next presses finish the assistant, and back
        // returns to the welcome screen.
        click(a, R.id.dontShowAgainCheckBox);
        click(a, R.id.nextBtn);
        click(a, R.id.nextBtn);
        back(a);
        assertTrue(a.getTopFragment() instanceof WelcomeFragment);
        click(a, R.id.connectBtn);
        // The assistant is skipped now, so connect opens the connection fragment directly.
        assertTrue(shown(a) instanceof InitialConnectionFragment);
    }

    @Test
    public void setupFragmentPagesBothStepsAndBackReturnsToWelcome() {
        MainActivity a = TestSupport.startAtWelcome();
        // Commits SetupFragment directly, bypassing the connect button, to test its pager in
        // isolation.
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_activity_fragment, new SetupFragment(), SetupFragment.TAG)
                .addToBackStack(SetupFragment.TAG).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = a.findViewById(R.id.setupViewPager);
        assertTrue(pager.getAdapter() instanceof SetupStepAdapter);
        // The adapter has two pages, and both page views exist as pager children 0 and 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Open the tray", caption(pager.getChildAt(0)));
        assertEquals("Position the phone in the tray", caption(pager.getChildAt(1)));

        ((SetupFragment) shown(a)).finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(a.getTopFragment() instanceof InitialConnectionFragment);
        a.getSupportFragmentManager().popBackStack();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pager = a.findViewById(R.id.setupViewPager);
        assertEquals("Position the phone in the tray", caption(pager.getChildAt(1)));

        // Back now pops SetupFragment too, ending on the welcome screen without finishing the
        // activity.
        back(a);
        assertTrue(a.getTopFragment() instanceof WelcomeFragment);
        assertFalse(a.isFinishing());
    }
}
