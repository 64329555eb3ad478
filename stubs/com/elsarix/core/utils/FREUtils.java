/*
 * Stand-in for the AIR runtime's FREUtils, which ships with the runtime and cannot be had here.
 * It returns the view the runtime sets as the activity's content: the first child of
 * android.R.id.content.
 */
package com.elsarix.core.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class FREUtils
{
    public static View getAIRWindowSurfaceView( Activity activity )
    {
        ViewGroup content = activity.findViewById( android.R.id.content );
        return content.getChildAt( 0 );
    }
}
