package com.lanvino.voip;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: Robolectric is the program's host. It has created the Application
 * named in the manifest; this launches the manifest's launcher activity, then plays the system's
 * part (it creates the services and activities that the program starts) while it runs the main
 * looper, until an activity shows its first screen. It prints that activity and screen and saves a
 * screenshot, drawn with Robolectric's native graphics, to target/start-screen.png.
 * Not a test: surefire's default includes leave it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {

    @Test
    public void start() throws Exception {
        AbstractActivity activity = toFirstScreen(RuntimeEnvironment.getApplication(), 60_000);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("screens: " + shownScreens(activity));
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/start-screen.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    /** Starts the launcher activity and runs the program until an activity shows a screen. */
    @SuppressWarnings("unchecked")
    public static AbstractActivity toFirstScreen(Application app, long timeoutMillis) throws Exception {
        ShadowApplication system = shadowOf(app);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        long deadline = System.currentTimeMillis() + timeoutMillis;
        int startId = 0;
        while (System.currentTimeMillis() < deadline) {
            if (next != null) {
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
                Activity activity = Robolectric.buildActivity(type, next).setup().get();
                if (activity instanceof AbstractActivity && !activity.isFinishing()
                        && ((AbstractActivity) activity).getNewScreenManager().getCoordinator() != null) {
                    return (AbstractActivity) activity;
                }
            }
            Intent service = system.getNextStartedService();
            if (service != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, ++startId);
            }
            ShadowLooper.idleMainLooper();
            next = system.getNextStartedActivity();
            if (next == null && service == null) {
                Thread.sleep(20);
            }
        }
        throw new AssertionError("no screen shown within " + timeoutMillis + " ms");
    }

    /** The coordinator and the screens of its screen list that are resumed and on the screen. */
    public static List<IScreenEnum> shownScreens(AbstractActivity activity) {
        ScreenManager screens = activity.getNewScreenManager();
        IScreenEnum coordinator = ((AbstractScreen<?>) screens.getCoordinator()).getDescriptor();
        List<IScreenEnum> shown = new ArrayList<>();
        shown.add(coordinator);
        for (Object value : coordinator.getClass().getEnumConstants()) {
            AbstractScreen<?> screen = screens.getScreen((IScreenEnum) value);
            if (value != coordinator && screen != null && screen.getState() == AbstractScreen.EScreenState.RESUMED
                    && screen.getView() != null && screen.getView().getGlobalVisibleRect(new Rect())) {
                shown.add((IScreenEnum) value);
            }
        }
        return shown;
    }
}
