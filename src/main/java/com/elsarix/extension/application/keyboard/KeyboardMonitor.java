/*
 * Measures where the soft keyboard sits on screen for an Activity and reports those bounds, with
 * the current orientation, to one listener. From KitKat on, the monitor shows itself as a
 * zero-width, full-height popup that resizes with the input method. Each global layout of the
 * popup's view recomputes the bounds from that view's visible frame. On older versions it instead
 * observes the layout of the content view's first child and derives the bounds from the AIR
 * surface view. start() shows the popup once the parent view is attached and schedules one
 * recomputation after 400 ms; close() stops observation and dismisses the popup.
 */
package com.elsarix.extension.application.keyboard;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.application.R;
import com.elsarix.extension.application.utils.Logger;

public class KeyboardMonitor extends PopupWindow
{
    private static final String TAG         = "KeyboardMonitor";
    static private final boolean DEBUG      = false;


    public interface KeyboardSizeChangeListener
    {
        void onKeyboardSizeChanged (Rect bounds, int orientation);
    }



    /**
     * Single receiver of size changes. While null (before setKeyboardHeightListener or after
     * close()), bounds are still computed and stored but not reported.
     */
    private KeyboardSizeChangeListener _listener;
    private Activity _activity;
	private View     _popupView;
    /**
     * The activity's android.R.id.content view. It is the anchor for showing the popup, and before
     * KitKat its first child is the view whose layouts are observed.
     */
    private View     _parentView;
    /**
     * Last computed bounds, read by the getters. It starts empty, so every getter returns 0 before
     * the first layout, and a failed calculation resets it to an empty rect.
     */
    private Rect     _keyboardBounds;

    /**
     * Flags last requested through updateSystemUiVisibility. calculateKeyboardBounds compares them
     * with the popup's actual flags to detect a hidden navigation bar.
     */
    private int      _popupViewVisibility;

    /**
     * Bound to the main looper, so the delayed recomputation posted by start() runs on the UI
     * thread.
     */
    private Handler _handler;



	
	/**
	 * One instance shared by both API paths, so close() removes exactly the listener the
	 * constructor registered.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@Override
		public void onGlobalLayout() {
			handleOnGlobalLayout();
		}
	};
    
	


    public KeyboardMonitor( Activity activity )
	{
        super();
        _activity = activity;


        // The pre-KitKat branch casts this view to FrameLayout and takes child 0, so the
        // activity's content must already be set when the monitor is built.
        _parentView = activity.findViewById( android.R.id.content );
		

        _keyboardBounds = new Rect(0,0,0,0);

        _handler        = new Handler( Looper.getMainLooper() );
        // Before KitKat no popup is created, so _popupView stays null and only the content child's
        // layouts drive measurement.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT )
        {
            FrameLayout p = (FrameLayout) _parentView;
            View       pc = p.getChildAt( 0 );
            pc.getViewTreeObserver().addOnGlobalLayoutListener( _globalLayoutListener );
        }
        else
        {
            // A zero-width, full-height popup that resizes with the soft input, used to measure the keyboard
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            _popupView = inflater.inflate( R.layout.elsarix_keyboardheight_popupwindow, null, false );

            _popupView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange( View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom )
                {
                    Logger.d( TAG, "onLayoutChange( ..., %d, %d, %d, %d )", left, top, right, bottom );
                }
            } );

            this.setContentView( _popupView );
            this.setBackgroundDrawable( new ColorDrawable( 0 ) );

            // ADJUST_RESIZE makes the popup window shrink when the keyboard appears, so the bottom
            // of its visible frame tracks the top of the keyboard.
            this.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );
            this.setInputMethodMode( PopupWindow.INPUT_METHOD_NEEDED );
            this.setAnimationStyle( 0 );

            // Zero width keeps the popup from showing anything, while MATCH_PARENT height lets its
            // frame span the whole usable height.
            this.setWidth( 0 );
            this.setHeight( WindowManager.LayoutParams.MATCH_PARENT );

            // Registered on the popup's own view, so layouts caused by the popup resizing trigger
            // recalculation.
            _popupView.getViewTreeObserver().addOnGlobalLayoutListener( _globalLayoutListener );
        }

    }
	
	
	
	
	public void setKeyboardHeightListener( KeyboardSizeChangeListener listener ) {
		_listener = listener;
	}

	

	

    /**
     * Pre-KitKat calculation. The keyboard top is the height of the AIR view's visible frame, and
     * the keyboard height is whatever remains of the view's height. Example: view height 1920 and
     * frame top 75, bottom 1200 give keyboardY 1125, height 795 and the rect (0,1125,w,1920). The
     * screen, decor and content values only feed the debug logs.
     */
    private Rect calculateKeyboardBoundsAPI18()
    {
        try
        {
            Rect screenBounds = new Rect();
            _activity.getWindowManager().getDefaultDisplay().getRectSize( screenBounds );


            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );


            View airView = FREUtils.getAIRWindowSurfaceView( _activity );
            Rect airFrame = new Rect();
            airView.getWindowVisibleDisplayFrame( airFrame );


            Logger.d( TAG, "API18:screen size: [%dx%d]", screenBounds.width(), screenBounds.height() );
            Logger.d( TAG, "API18:decor view: (%d,%d,%d,%d) [%dx%d]", decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight() );
            Logger.d( TAG, "API18:decor padding: %d,%d,%d,%d", decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom() );
            Logger.d( TAG, "API18:decor frame: %d,%d,%d,%d", decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom );


            Logger.d( TAG, "API18:AIR view: (%d,%d,%d,%d) [%dx%d]", airView.getLeft(), airView.getTop(), airView.getRight(), airView.getBottom(), airView.getWidth(), airView.getHeight() );
            Logger.d( TAG, "API18:AIR padding: %d,%d,%d,%d", airView.getPaddingLeft(), airView.getPaddingTop(), airView.getPaddingRight(), airView.getPaddingBottom() );
            Logger.d( TAG, "API18:AIR frame: %d,%d,%d,%d", airFrame.left, airFrame.top, airFrame.right, airFrame.bottom );





            View contentView = _activity.getWindow().findViewById( Window.ID_ANDROID_CONTENT );
            int contentViewTop = contentView.getTop();
            int contentViewBottom = contentView.getBottom();
            Logger.d( TAG, "API18:contentViewTop: %d", contentViewTop );
            Logger.d( TAG, "API18:contentViewBottom: %d", contentViewBottom );



            int keyboardY = airFrame.bottom - airFrame.top;
            int keyboardHeight = airView.getHeight() - keyboardY;
            Logger.d( TAG, "API18:keyboard: y: %d height: %d", keyboardY, keyboardHeight );


            return new Rect(
                    0,
                    keyboardY,
                    decorView.getWidth(),
                    keyboardY + keyboardHeight
            );

        }
        catch ( Exception e )
        {
            // Any exception, such as a missing view, falls through to an empty rect, so listeners
            // see a zero-sized keyboard.
            e.printStackTrace();
        }

        return new Rect( 0,0,0,0 );
    }




    /**
     * KitKat+ calculation. The popup's visible frame ends where the keyboard begins, and the space
     * below it, corrected for display cutouts, the content top and a hidden navigation bar, is the
     * keyboard.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private Rect calculateKeyboardBounds()
    {
        try
        {
            Rect screenBounds = new Rect();
            _activity.getWindowManager().getDefaultDisplay().getRectSize( screenBounds );


            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );


            View airView = FREUtils.getAIRWindowSurfaceView( _activity );
            Rect airFrame = new Rect();
            airView.getWindowVisibleDisplayFrame( airFrame );


            Rect systemFrame = new Rect();
            // With ADJUST_RESIZE, this frame's bottom is the keyboard top in window coordinates.
            _popupView.getWindowVisibleDisplayFrame( systemFrame );


            Logger.d( TAG, "screen size: [%dx%d]", screenBounds.width(), screenBounds.height() );

            Logger.d( TAG, "decor view: (%d,%d,%d,%d) [%dx%d]", decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight() );
            Logger.d( TAG, "decor padding: %d,%d,%d,%d", decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom() );
            Logger.d( TAG, "decor frame: %d,%d,%d,%d", decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom );


            Logger.d( TAG, "AIR view: (%d,%d,%d,%d) [%dx%d]", airView.getLeft(), airView.getTop(), airView.getRight(), airView.getBottom(), airView.getWidth(), airView.getHeight() );
            Logger.d( TAG, "AIR padding: %d,%d,%d,%d", airView.getPaddingLeft(), airView.getPaddingTop(), airView.getPaddingRight(), airView.getPaddingBottom() );
            Logger.d( TAG, "AIR frame: %d,%d,%d,%d", airFrame.left, airFrame.top, airFrame.right, airFrame.bottom );

            Logger.d( TAG, "popup view: (%d,%d) [%dx%d]", _popupView.getLeft(), _popupView.getTop(), _popupView.getWidth(), _popupView.getHeight() );
            Logger.d( TAG, "popup padding: %d,%d,%d,%d", _popupView.getPaddingLeft(), _popupView.getPaddingTop(), _popupView.getPaddingRight(), _popupView.getPaddingBottom() );
            Logger.d( TAG, "popup frame: %d,%d,%d,%d", systemFrame.left, systemFrame.top, systemFrame.right, systemFrame.bottom );


            View contentView = _activity.getWindow().findViewById( android.R.id.content );
            int contentViewTop = contentView.getTop();
            int contentViewBottom = contentView.getBottom();
            Logger.d( TAG, "contentViewTop: %d", contentViewTop );
            Logger.d( TAG, "contentViewBottom: %d", contentViewBottom );

            final int orientation = _activity.getResources().getConfiguration().orientation;

            int inset = 0;
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
            {
                // Safe insets for the top and bottom cutout areas are summed and added back to the
                // frame height. Left and right insets are logged only.
                DisplayCutout cutout = _parentView.getRootWindowInsets().getDisplayCutout();
                if ( cutout != null )
                {
                    Logger.d( TAG, "getDisplayCutout(): DisplayCutout: [%d, %d, %d, %d]",
                            cutout.getSafeInsetTop(), cutout.getSafeInsetBottom(),
                            cutout.getSafeInsetLeft(), cutout.getSafeInsetRight() );
                    inset = cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
                }
            }

            // Becomes the keyboard's top y.
            int systemHeight = systemFrame.bottom - systemFrame.top + inset;

            // Height not covered by the visible frame, the content offset or the cutout insets.
            // Example: decor 2000, frame height 1200, contentTop 0, inset 80 give systemHeight
            // 1280 and shift 720.
            int shift = decorView.getHeight() - systemFrame.height() - contentViewTop - inset;


            // flags that differ between the requested and the actual system ui visibility
            int diff = _popupViewVisibility ^ _popupView.getSystemUiVisibility();

            Logger.d( TAG, "visibilityDiff: %16s", Integer.toBinaryString( diff ) );

            int navigationBarHeight = 0;
            // The navigation bar is measured only when HIDE_NAVIGATION is the single differing
            // flag and the device is in portrait; any other combination leaves it at 0.
            if ( diff == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION )
            {
                Logger.d( TAG, "ADD ADDITION FOR BOTTOM BAR? " );
                if ( orientation == Configuration.ORIENTATION_PORTRAIT )
                {
                    navigationBarHeight = getNavBarHeight( _activity );
                }
            }

            // if the remaining space is only the navigation bar, there is no keyboard showing
            int keyboardY = systemHeight;
            // Example: shift 126 with a 126 px bar gives height 0, and keyboardY moves down past
            // the bar to systemHeight + 126. Any nonzero result is replaced by the full shift, bar
            // included.
            int keyboardHeight = shift - navigationBarHeight;
            if ( keyboardHeight == 0 )
            {
                keyboardY += navigationBarHeight;
            }
            else
            {
                keyboardHeight = shift;
            }


            Logger.d( TAG, "keyboard: y: %d height: %d", keyboardY, keyboardHeight );

            return new Rect(
                    0,
                    keyboardY,
                    decorView.getWidth(),
                    keyboardY + keyboardHeight
            );
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        return new Rect( 0,0,0,0 );
    }





    
    
    /**
     * Runs on every global layout pass and on the delayed post from start(). There is no
     * comparison with the previous bounds, so the listener can receive the same rect repeatedly.
     */
    private void handleOnGlobalLayout()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			if (_popupView != null)
			{
                _keyboardBounds = calculateKeyboardBounds();

                if ( _listener != null )
                {
                    int orientation = _activity.getResources().getConfiguration().orientation;
                    _listener.onKeyboardSizeChanged( _keyboardBounds, orientation );
                }
			}
		}
		else 
		{
            _keyboardBounds = calculateKeyboardBoundsAPI18();
            if ( _listener != null )
            {
                int orientation = _activity.getResources().getConfiguration().orientation;
                _listener.onKeyboardSizeChanged( _keyboardBounds, orientation );
            }
		}
	}
	
	
	
	
	public void close() 
	{
        Logger.d( TAG, "close()" );

        // The listener is cleared before dismissing, so layouts caused by the dismissal are not
        // reported.
        _listener = null;

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
		{
			_popupView.getViewTreeObserver().removeOnGlobalLayoutListener( _globalLayoutListener );
            this.dismiss();
		}
		else
		{
			FrameLayout p = (FrameLayout) _parentView;
			View pc = p.getChildAt( 0 );
			pc.getViewTreeObserver().removeOnGlobalLayoutListener( _globalLayoutListener );
		}
	}
	
	
	
	/**
	 * The getters read the last stored bounds. Width is the decor width, or 0 before any
	 * calculation or after a failure.
	 */
	public int getKeyboardWidth()
	{
		return _keyboardBounds.width();
	}
	
	
	public int getKeyboardHeight()
	{
		return _keyboardBounds.height();
	}


    public int getKeyboardX()
    {
        return _keyboardBounds.left;
    }


    public int getKeyboardY()
    {
        return _keyboardBounds.top;
    }

    /**
     * Returns 0 when the device reports a permanent menu key or a back key. Otherwise it reads the
     * platform dimen, height in portrait and width in landscape, and returns 0 when that resource
     * is not found. calculateKeyboardBounds calls it only in portrait.
     */
    public int getNavBarHeight(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        if (!hasMenuKey && !hasBackKey) {
            Resources resources = context.getResources();

            int orientation = resources.getConfiguration().orientation;
            int resourceId;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            }

            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }
    
    
    
    public void start()
    {
		Logger.d( TAG, "start()" );

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // Showing requires a window token, which exists only once the parent view is attached.
            // Before that, or when the popup is already showing, nothing is shown and only the
            // delayed recalculation runs.
            if ( !isShowing() && _parentView.getWindowToken() != null)
            {
                showAtLocation( _parentView, Gravity.NO_GRAVITY, 0, 0 );
            }
        }


        // Removing pending callbacks first means repeated start() calls leave a single pending
        // recalculation, 400 ms after the last call.
        _handler.removeCallbacksAndMessages( null );
        _handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handleOnGlobalLayout();
            }
        }, 400);
    }




    /**
     * Records the requested flags and applies them to the popup view, and update() pushes the
     * change to the popup window. Before KitKat there is no popup and the call does nothing beyond
     * logging.
     */
    public void updateSystemUiVisibility( int systemUiVisibility )
    {
        Logger.d( TAG, "updateSystemUiVisibility( %16s )", Integer.toBinaryString( systemUiVisibility ) );
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            _popupViewVisibility = systemUiVisibility;
            _popupView.setSystemUiVisibility( systemUiVisibility );
            update();
        }
    }

}
