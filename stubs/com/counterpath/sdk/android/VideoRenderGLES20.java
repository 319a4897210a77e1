// Stand-in for the native SIP/XMPP SDK class android.VideoRenderGLES20: the video surface of
// a call, as a plain SurfaceView with no GL renderer and no native video. It shows what the
// renderer shows before frames arrive: black.
package com.counterpath.sdk.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.SurfaceView;

public class VideoRenderGLES20 extends SurfaceView {
    private int renderingMode;
    private int renderingRotation;

    public VideoRenderGLES20(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
    }

    public void setRenderingMode(int mode) { renderingMode = mode; }
    public void setRenderingRotation(int rotation) { renderingRotation = rotation; }
}
