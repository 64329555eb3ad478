/*
 * Drives KeyboardMonitor on Robolectric's main looper and checks the bounds it hands its listener.
 * setUp builds a resumed fullscreen Activity whose only content is a FrameLayout. A typical test
 * starts a monitor whose listener copies each report into _reports, then shrinks the display with
 * showKeyboard. It then calls afterDelay and compares the latest report with a Rect built by
 * bounds. Some tests change static state such as SDK_INT, the menu-key flag or the resource
 * qualifiers; tearDown restores only SDK_INT.
 */
package com.elsarix.extension.application.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * KeyboardMonitor in an Activity like the AIR runtime's: fullscreen, no action bar, and a
 * FrameLayout (the AIR surface view) as its content. Robolectric reports the display's size as
 * every view's visible frame, so a shorter display stands for a frame shrunk by the keyboard.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardMonitorTest
{
    private Activity _activity;
    private View _decorView;
    /**
     * Each entry is a new Rect built from the reported one, so a later report cannot alter an
     * earlier entry.
     */
    private final List<Rect> _reports = new ArrayList<>();

    @Before
    public void setUp()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity( Activity.class );
        _activity = controller.get();
        // The theme must be set before create() so the window is built fullscreen with no title
        // bar.
        _activity.setTheme( android.R.style.Theme_NoTitleBar_Fullscreen );
        controller.create();
        _activity.setContentView( new FrameLayout( _activity ) );
        // Once the Activity is visible, the decor view has a size; its height is later read as the
        // full, keyboard-free frame.
        controller.start().resume().visible();
        _decorView = _activity.getWindow().getDecorView();
    }

    @After
    public void tearDown()
    {
        // beforeKitKatTheAirViewIsObservedWithoutPopup lowers SDK_INT, and restoring it here keeps
        // later tests on the newer path.
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 35 );
    }

    private KeyboardMonitor startMonitor()
    {
        KeyboardMonitor monitor = new KeyboardMonitor( _activity );
        // The orientation argument is ignored; only the bounds are recorded.
        monitor.setKeyboardHeightListener( ( bounds, orientation ) -> _reports.add( new Rect( bounds ) ) );
        monitor.start();
        // Runs the main-thread tasks queued by start(), such as layout passes.
        shadowOf( Looper.getMainLooper() ).idle();
        return monitor;
    }

    private Rect afterDelay( KeyboardMonitor monitor )
    {
        // start() is called again, and the list is cleared afterwards, so the result comes only
        // from reports made in the 400 ms window.
        monitor.start();
        _reports.clear();
        // Advances the looper clock by 400 ms and runs every task that falls due in that window,
        // delayed ones included.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 400 ) );
        assertFalse( _reports.isEmpty() );
        return _reports.get( _reports.size() - 1 );
    }

    private void showKeyboard( int frameHeight )
    {
        // The display height stands in for the visible frame, so passing height - 170 acts like a
        // keyboard 170 px tall at the bottom.
        shadowOf( _activity.getWindowManager().getDefaultDisplay() ).setHeight( frameHeight );
    }

    private Rect bounds( int y, int height )
    {
        // For example, bounds(height, 0) is an empty strip at the bottom edge, which is how "no
        // keyboard" is expected to be reported.
        return new Rect( 0, y, _decorView.getWidth(), y + height );
    }

    @Test
    public void reportsBoundsAfterStartAndOnEachLayout()
    {
        KeyboardMonitor monitor = startMonitor();
        assertTrue( monitor.isShowing() );

        int height = _decorView.getHeight();
        // The display is unchanged, so the keyboard is reported as a zero-height strip at the very
        // bottom.
        assertEquals( bounds( height, 0 ), afterDelay( monitor ) );

        _reports.clear();
        monitor.getContentView().requestLayout();
        shadowOf( Looper.getMainLooper() ).idle();
        // A single layout pass on the popup's content must give exactly one report.
        assertEquals( 1, _reports.size() );
    }

    @Test
    public void gettersReturnTheLastBoundsOfAShownKeyboard()
    {
        KeyboardMonitor monitor = new KeyboardMonitor( _activity );
        // Before start(), the four getters must sum to zero.
        assertEquals( 0, monitor.getKeyboardX() + monitor.getKeyboardY() + monitor.getKeyboardWidth() + monitor.getKeyboardHeight() );

        monitor.setKeyboardHeightListener( ( bounds, orientation ) -> _reports.add( new Rect( bounds ) ) );
        monitor.start();
        int height = _decorView.getHeight();
        showKeyboard( height - 170 );

        // With the frame 170 px short, the keyboard's top is at height - 170 and its height is
        // 170.
        assertEquals( bounds( height - 170, 170 ), afterDelay( monitor ) );
        assertEquals( 0, monitor.getKeyboardX() );
        assertEquals( height - 170, monitor.getKeyboardY() );
        assertEquals( _decorView.getWidth(), monitor.getKeyboardWidth() );
        assertEquals( 170, monitor.getKeyboardHeight() );
    }

    @Test
    public void aHiddenNavigationBarIsNoKeyboardInPortraitOnly()
    {
        ShadowViewConfiguration.setHasPermanentMenuKey( false );
        KeyboardMonitor monitor = startMonitor();
        int bar = monitor.getNavBarHeight( _activity );
        int height = _decorView.getHeight();
        assertTrue( bar > 0 );
        // The frame is shortened by exactly the bar height, so the test can tell the bar apart
        // from a keyboard.
        showKeyboard( height - bar );

        // The flag is requested but still set: no rule, the bar counts as keyboard.
        monitor.updateSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        assertEquals( bounds( height - bar, bar ), afterDelay( monitor ) );

        // The system clears it on the popup: the bar is no keyboard.
        monitor.getContentView().setSystemUiVisibility( 0 );
        assertEquals( bounds( height, 0 ), afterDelay( monitor ) );

        // Landscape as the monitor reads it, with the same frame: the bar counts again.
        _activity.getResources().getConfiguration().orientation = Configuration.ORIENTATION_LANDSCAPE;
        assertEquals( bounds( height - bar, bar ), afterDelay( monitor ) );
    }

    @Test
    public void navBarHeightIsZeroWithAKeyElseTheDimenForTheOrientation()
    {
        KeyboardMonitor monitor = new KeyboardMonitor( _activity );
        Context context = RuntimeEnvironment.getApplication();
        ShadowViewConfiguration.setHasPermanentMenuKey( true );
        // A reported permanent menu key means no bar, so the height is 0.
        assertEquals( 0, monitor.getNavBarHeight( context ) );

        ShadowViewConfiguration.setHasPermanentMenuKey( false );
        // On this large screen the bar's height (56) and width (48) differ.
        RuntimeEnvironment.setQualifiers( "sw900dp-port" );
        assertEquals( 56, monitor.getNavBarHeight( context ) );
        RuntimeEnvironment.setQualifiers( "sw900dp-land" );
        assertEquals( 48, monitor.getNavBarHeight( context ) );

        // Registers an input device that has a BACK key on the shadow InputManager; after that,
        // the bar height must drop back to 0.
        ReflectionHelpers.callInstanceMethod( shadowOf( context.getSystemService( InputManager.class ) ), "addDeviceKeys",
                ClassParameter.from( int.class, -1 ), ClassParameter.from( int[].class, new int[] { KeyEvent.KEYCODE_BACK } ) );
        assertEquals( 0, monitor.getNavBarHeight( context ) );
    }

    @Test
    public void closeStopsReportsAndDismissesThePopup()
    {
        KeyboardMonitor monitor = startMonitor();
        // start() runs twice before close(), which must still dismiss the popup.
        monitor.start();
        monitor.close();
        assertFalse( monitor.isShowing() );

        _reports.clear();
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 400 ) );
        // Neither delayed tasks nor a forced global layout on the popup's content may produce a
        // report after close().
        monitor.getContentView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue( _reports.isEmpty() );
    }

    @Test
    public void beforeKitKatTheAirViewIsObservedWithoutPopup()
    {
        // SDK 18 is below KitKat (API 19).
        ReflectionHelpers.setStaticField( Build.VERSION.class, "SDK_INT", 18 );
        KeyboardMonitor monitor = startMonitor();
        assertFalse( monitor.isShowing() );
        int height = _decorView.getHeight();
        showKeyboard( height - 170 );
        assertEquals( bounds( height - 170, 170 ), afterDelay( monitor ) );

        // This is the same child that FREUtils.getAIRWindowSurfaceView returns: the first child of
        // android.R.id.content.
        View airView = ( (ViewGroup) _activity.findViewById( android.R.id.content ) ).getChildAt( 0 );
        _reports.clear();
        airView.requestLayout();
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( 1, _reports.size() );

        monitor.close();
        airView.requestLayout();
        shadowOf( Looper.getMainLooper() ).idle();
        // After close(), a layout pass on the AIR view adds nothing, so the count stays at 1.
        assertEquals( 1, _reports.size() );
    }

    @Test
    public void aFailedCalculationGivesAnEmptyRect()
    {
        KeyboardMonitor monitor = startMonitor();
        ( (ViewGroup) _activity.findViewById( android.R.id.content ) ).removeAllViews();

        assertEquals( new Rect(), afterDelay( monitor ) );
        // The getters must also fall back to zero once the calculation fails.
        assertEquals( 0, monitor.getKeyboardWidth() + monitor.getKeyboardHeight() + monitor.getKeyboardY() );
    }
}
