/*
 * Tracks the screen orientation as an EOrientation and tells a listener when it changes. The
 * constructor first works out whether the device's natural orientation is landscape, then reads
 * the current orientation from the display rotation through OrientationHandlerSystemDisplay. While
 * enabled, a DisplayManager listener on the main looper recomputes the orientation on each display
 * change and notifies only when the value differs from the stored one. enableListener should be
 * paired with disableListener or destroy, which unregisters before clearing the listener and
 * handler.
 */
package com.lanvino.common.controller.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.WindowManager;

import com.lanvino.common.controller.video.VideoData.EOrientation;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;

public class VideoOrientationManager
{
    private static final String LOG_TAG = VideoOrientationManager.class.getSimpleName();
    
    private static final boolean USE_ACCELEROMETER = false;
    
    private IOrientationChangedListener mListener;
    /**
     * Held weakly so this manager does not keep the context alive; methods dereference get()
     * directly, so the context must outlive their calls.
     */
    private WeakReference<Context> mAppContext;

    private IOrientationHandler mOrientationHandler;
    /**
     * True when rotation 0 corresponds to landscape; the inner handler reads it to map each
     * rotation to an EOrientation.
     */
    private boolean mNaturalOrientationLandscape;
    /**
     * Last known orientation, compared against to suppress repeated notifications of the same
     * value.
     */
    private EOrientation mOrientation;
    
    private OrientationEventListener mOrientationEventListener;
    private BroadcastReceiver mBroadcastReceiver;
    private DisplayManager.DisplayListener mDisplayListener;
    
    
    /**
     * When triggered by the display listener this runs on the main thread; setInitialOrientation
     * calls it on the caller's thread.
     */
    public interface IOrientationChangedListener {
        void onOrientationChanged(EOrientation aNewOrientation);
    }
    
    
    public VideoOrientationManager(Context aContext, IOrientationChangedListener aListener)
    {
        mAppContext = new WeakReference<Context>(aContext);
        mListener = aListener;
        
        // Must run before the handler is queried, since its rotation mapping depends on
        // mNaturalOrientationLandscape.
        initNaturalOrientation();
        
        mOrientationHandler = new OrientationHandlerSystemDisplay();
        
        
        // Set without notifying, so the listener only hears about later changes;
        // setInitialOrientation notifies only if the value has since moved.
        mOrientation = mOrientationHandler.getInitialOrientation();
        
        
        mDisplayListener = new DisplayManager.DisplayListener() {
            
            @Override
            public void onDisplayRemoved(int displayId) {}
            
            @Override
            public void onDisplayChanged(int displayId) {
                // The angle is not used by the system-display handler, which reads the Display
                // rotation instead, so 0 is passed.
                updateOrientation(0);
            }
            
            @Override
            public void onDisplayAdded(int displayId) {}
        };
    }
    
    
    
    public void destroy ()
    {
        Log.d(LOG_TAG, "destroy()");
        
        // Unregistering before the references are cleared keeps display callbacks from arriving
        // once the handler is gone.
        disableListener();
        mOrientationEventListener = null;
        mDisplayListener = null;
        mOrientationHandler = null;
    }

    
    /**
     * Check for natural orientation.
     * 
     * <table>
     *      <tr><th>height greater than width</td></tr>
     *      <tr><td>rotation</td> <td>result</td></tr>
     *      <tr><td>180, 0</td> <td>portrait</td></tr>
     *      <tr><td>90, 270</td> <td>landscape</td></tr>
     *
     * </table>
     * <br><br>
     * 
     * <table>
     *      <tr><th>width greater than height</td></tr>
     *      <tr><td>rotation</td> <td>result</td></tr>
     *      <tr><td>180, 0</td> <td>landscape</td></tr>
     *      <tr><td>90, 270</td> <td>portrait</td></tr>
     *
     * </table>
     */
    public void initNaturalOrientation() {
        // Example: a 1080x1920 size (y > x) reported at ROTATION_90 means the device is turned
        // from a landscape natural orientation, so the flag becomes true; the same size at
        // ROTATION_0 leaves it false.
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Point screenSize = AndroidUtils.Screen.getScreenSize(mAppContext.get());
        
        // check for height larger than width
        if ((screenSize.y > screenSize.x) &&
                (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)) {
            mNaturalOrientationLandscape = true;
        }
        // check for width larger than height
        else if ((screenSize.y < screenSize.x) &&
                (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) {
            mNaturalOrientationLandscape = true;
        }
        // not natural orientation landscape
        else {
            // Square screens (x == y) also land here and count as natural portrait.
            mNaturalOrientationLandscape = false;
        }
    }
    
    
    public void setInitialOrientation()
    {
        //set initial orientation
        EOrientation orientation = mOrientationHandler.getInitialOrientation();
        // A null result, from a rotation value outside the four known constants, is ignored and
        // keeps the old orientation.
        if(orientation!=null && orientation!=mOrientation)
        {
            mOrientation = orientation;
            if(mListener!=null) mListener.onOrientationChanged(orientation);
        }
    }
    
    
    public void enableListener()
    {
        Log.d(LOG_TAG, "enableListener()");
        
        DisplayManager dispManager = (DisplayManager)mAppContext.get().getSystemService(Context.DISPLAY_SERVICE);
        // Registering on a Handler for the main looper makes onDisplayChanged, and therefore
        // listener calls, run on the main thread.
        if(dispManager!=null) dispManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
    }
    
    public void disableListener()
    {
        Log.d(LOG_TAG, "disableListener()");
        
        DisplayManager dispManager = (DisplayManager)mAppContext.get().getSystemService(Context.DISPLAY_SERVICE);
        if(dispManager!=null) dispManager.unregisterDisplayListener(mDisplayListener);
    }
    
    public EOrientation getOrientation()
    {
        return mOrientation;
    }
    
    
    public boolean isNaturalOrientationLandscape() {
        return mNaturalOrientationLandscape;
    }
    
    //called from the display listener
    private void updateOrientation(int aOrientationDegrees)
    {
        // Same change filter as setInitialOrientation: null or unchanged results produce no
        // callback.
        EOrientation newOrientation = mOrientationHandler.getOrientation(aOrientationDegrees);
        
        if(newOrientation!=null && newOrientation!=mOrientation)
        {
            mOrientation = newOrientation;
            if(mListener!=null) mListener.onOrientationChanged(mOrientation);
        }
    }
    
    
    private WindowManager getWindowManager()
    {
        return (WindowManager) mAppContext.get().getSystemService(Context.WINDOW_SERVICE);
    }
    
    
    private boolean isSystemScreenRotationEnabled()
    {
        // ACCELEROMETER_ROTATION is 1 when auto-rotate is on; a missing value defaults to 0 and
        // reads as disabled.
        int value = Settings.System.getInt(mAppContext.get().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
        
        return (value==1);
    }
    
    
  //----------------------------------------------- INNER CLASS -------------------------------------------------------------------    
    
    
    public interface IOrientationHandler {
        /**
         * What aAngle means is left to each implementation.
         */
        EOrientation getOrientation(int aAngle);
        
        EOrientation getInitialOrientation();
    }
    
    
    /**
     * A non-static inner class, so it reads the outer mNaturalOrientationLandscape and
     * getWindowManager.
     */
    public class OrientationHandlerSystemDisplay implements IOrientationHandler
    {
        private Display mDisplay = null;

        @Override
        public EOrientation getOrientation(int aAngle)
        {
            // The Display is cached and re-fetched when absent or when it reports itself no longer
            // valid.
            if (null == mDisplay || !mDisplay.isValid())
                mDisplay = getWindowManager().getDefaultDisplay();
            
            final int rotation = mDisplay.getRotation();
            EOrientation ret = null;
            
            // For a natural-portrait device: 0 gives Portariat, 90 Landscape, 180
            // PortariatRreverse, 270 LandscapeReverse; a natural-landscape device shifts each by
            // one step, e.g. 90 gives PortariatRreverse.
            if(Surface.ROTATION_0 == rotation) 
                ret = mNaturalOrientationLandscape ? EOrientation.Landscape : EOrientation.Portariat;
            else if (Surface.ROTATION_90 == rotation) 
                ret = mNaturalOrientationLandscape ? EOrientation.PortariatRreverse : EOrientation.Landscape;
            else if (Surface.ROTATION_180 == rotation) 
                ret = mNaturalOrientationLandscape ? EOrientation.LandscapeReverse : EOrientation.PortariatRreverse;
            else if (Surface.ROTATION_270 == rotation) 
                ret = mNaturalOrientationLandscape ? EOrientation.Portariat : EOrientation.LandscapeReverse;
            
            return ret;
        }

        @Override
        public EOrientation getInitialOrientation()
        {
            // Just the current display orientation; the angle argument is irrelevant here.
            return getOrientation(0);
        }
        
    }
    
    
}
