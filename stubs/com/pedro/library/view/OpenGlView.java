package com.pedro.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Stand-in for the camera library's GL preview view: a plain SurfaceView, since a renderer is not rebuilt here. */
public class OpenGlView extends SurfaceView {
    public OpenGlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
