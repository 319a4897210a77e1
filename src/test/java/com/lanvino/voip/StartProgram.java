package com.lanvino.voip;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.android.providers.media.MediaProvider;
import com.lanvino.common.controller.accounts.core.AccountData;
import com.lanvino.common.controller.accounts.core.TestAccounts;
import com.lanvino.common.controller.license.LicenseController;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.permission.PhoneStatePermissionObservable;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.uiframework.screens.ScreenManager;

import localhost.DirectoryServer;
import localhost.Fcm;
import localhost.PushServer;
import localhost.LogServer;
import localhost.XsiServer;
import localhost.ProvisioningServer;
import localhost.RemoteDebugServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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
        Application app = RuntimeEnvironment.getApplication();
        startPushServer(app);
        // -Dstart.login=USER:PASSWORD: a provisioning start into the login screen, against the
        // localhost provisioning server holding that user with one SIP account USER@example.org
        String login = System.getProperty("start.login");
        if (login != null) {
            String[] user = login.split(":", 2);
            ProvisioningServer server = new ProvisioningServer();
            server.user(user[0], user[1]).account("sip", "accountName", user[0], "username", user[0],
                    "password", user[1], "domain", "example.org");
            System.out.println("provisioning server: " + server.loginUrl());
            pastWizard(app);
            provisioningBuild(server);
        }
        localServers(BriaGraph.INSTANCE.getSettings());
        AbstractActivity activity = toFirstScreen(app, 60_000);
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("screens: " + shownScreens(activity));
        System.out.println("screenshot: " + screenshot(activity, "start-screen").getAbsolutePath());
    }

    /**
     * Starts the settings' outside servers on this machine and points their settings at them: the
     * log server that "Send log" posts to, the LDAP directory, the BroadWorks XSI server and the help desk's remote debug server (its user and
     * password are "helpdesk").
     */
    public static void localServers(Settings settings) throws Exception {
        settings.set(ESetting.LogServerUrl, new LogServer().url("/logs"));
        RemoteDebugServer helpDesk = new RemoteDebugServer("helpdesk", "helpdesk");
        settings.set(ESetting.RemoteDebugUrl, helpDesk.url("/debug"));
        settings.set(ESetting.RemoteDebugAuthUrl, helpDesk.url("/auth"));
        settings.set(ESetting.RemoteDebugAuthUser, "helpdesk");
        settings.set(ESetting.RemoteDebugAuthPassword, "helpdesk");
        ldapDirectory(settings, "secret");
        broadWorksServer(settings);
    }

    /**
     * Starts the BroadWorks XSI server on this machine (user "alice", password "xsi", two people in
     * its enterprise directory) and points the BroadWorks settings at it.
     */
    public static XsiServer broadWorksServer(Settings settings) throws IOException {
        XsiServer xsi = new XsiServer("alice", "xsi").person("erin@example.org", "Erin", "Baker", "5550201")
                .person("frank@example.org", "Frank", "Miller", "5550202");
        settings.set(ESetting.BroadWorksXsiServer, xsi.root());
        settings.set(ESetting.BroadWorksXsiUsername, "alice");
        settings.set(ESetting.BroadWorksXsiPassword, "xsi");
        return xsi;
    }

    /**
     * Starts the LDAP directory on this machine (UnboundID's in-memory server, administrator
     * password "secret", two people) and switches the LDAP directory on, bound with this password.
     */
    public static DirectoryServer ldapDirectory(Settings settings, String password) throws Exception {
        DirectoryServer directory = new DirectoryServer("secret").person("Carol", "Jones", "5550101")
                .person("Dave", "Smith", "5550102");
        settings.set(ESetting.LdapEnabled, true);
        settings.set(ESetting.LdapServer, directory.address());
        settings.set(ESetting.LdapUserName, DirectoryServer.ADMIN_DN);
        settings.set(ESetting.LdapPassword, password);
        settings.set(ESetting.LdapRootDN, DirectoryServer.ROOT_DN);
        return directory;
    }

    /** Saves what the activity shows to target/NAME.png (needs @GraphicsMode(NATIVE)). */
    public static File screenshot(Activity activity, String name) throws Exception {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // a frame: the window lays out what changed
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Starts the launcher activity and runs the program until an activity shows a screen. */
    @SuppressWarnings("unchecked")
    public static AbstractActivity toFirstScreen(Application app, long timeoutMillis) throws Exception {
        // the host's contacts provider, which Robolectric lacks
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // and its media provider: the images on the device's storage
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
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

    /**
     * A licensed start past the wizard: grants what the wizard's pages would, marks the wizard done,
     * writes the accounts to their settings slots as provisioning writes them, sets the licensed
     * state (only a test does; the program never makes a key) and starts the program to its first
     * screen.
     */
    public static AbstractActivity licensedStart(Application app, AccountData... accounts) throws Exception {
        // licensed, and the accounts in their slots, before the SIP stack may start their registration
        Field licensed = LicenseController.class.getDeclaredField("mLicensed");
        licensed.setAccessible(true);
        licensed.set(BriaGraph.INSTANCE.getLicenseController(), true);
        Settings settings = BriaGraph.INSTANCE.getSettings();
        for (int i = 0; i < accounts.length; i++) {
            TestAccounts.writeSlot(settings, i, accounts[i]);
        }
        pastWizard(app);
        return toFirstScreen(app, 60_000);
    }

    /**
     * Runs the push server replacement on localhost, which PushServerUrl (and the FCM sender id)
     * then point at, and registers the app with FCM's stand-in as Play services would.
     */
    public static PushServer startPushServer(Application app) throws IOException {
        PushServer server = PushServer.start("1001");
        Settings settings = BriaGraph.INSTANCE.getSettings();
        settings.set(ESetting.PushGcmProjectId, "1001");
        settings.set(ESetting.PushServerUrl, server.url());
        Fcm.register(app);
        return server;
    }

    /**
     * Settings as a provisioning build has them (the developer screen sets the same feature): the
     * login screen asks for the user of the localhost provisioning server, whose address it shows.
     * Provisioning starts logged out, as such a build does before its first login.
     */
    public static void provisioningBuild(ProvisioningServer server) {
        Settings settings = BriaGraph.INSTANCE.getSettings();
        settings.set(ESetting.FeatureProvisioning, true);
        settings.set(ESetting.FeatureProvisioningLoginOptions, false);
        settings.set(ESetting.ProvisioningServerUrl, server.loginUrl());
        BriaGraph.INSTANCE.getProvisioning().logOut();
    }

    /** Grants what the wizard's pages would and marks the wizard done. */
    private static void pastWizard(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        // published as the wizard's phone-state page publishes it; the SIP stack waits for it
        PhoneStatePermissionObservable.INSTANCE.setNewValue(true);
        BriaGraph.INSTANCE.getSettings().set(ESetting.WizardBackdoor, true);
    }

    /** Runs the program until it starts an activity, and creates that activity as Android would. */
    public static AbstractActivity startNext(Application app) throws Exception {
        return (AbstractActivity) startNext(app, Activity.class).get();
    }

    /** Picks the item of the popup menu shown last, as a tap on it does. */
    public static void chooseMenuItem(Application app, int itemId) {
        ShadowLooper.idleMainLooper();
        android.widget.ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof android.view.MenuItem && ((android.view.MenuItem) item).getItemId() == itemId) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("The menu has no item " + itemId);
    }

    /**
     * Taps the toolbar's menu item as a user does: its action button where the toolbar shows it,
     * else the item in the overflow menu that the toolbar opens. The toolbar must be on the screen.
     */
    public static void tapMenuItem(androidx.appcompat.widget.Toolbar toolbar, int itemId) {
        runUntil(() -> toolbar.isShown() && toolbar.getWidth() > 0 && toolbar.getMenu().findItem(itemId) != null
                && toolbar.getMenu().findItem(itemId).isVisible());
        View button = toolbar.findViewById(itemId);
        if (button != null && button.isShown() && button.getWidth() > 0) {
            button.performClick();
            ShadowLooper.idleMainLooper();
            return;
        }
        if (!toolbar.showOverflowMenu()) {
            throw new AssertionError("The toolbar shows no item " + itemId);
        }
        chooseMenuItem(RuntimeEnvironment.getApplication(), itemId);
    }

    /** Taps the view showing the text in the dialog shown last (its nearest clickable view), once it shows. */
    public static void tapInDialog(String text) {
        runUntil(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        View view = findText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View findText(View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) {
            return (android.widget.ListView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.widget.ListView list = findList(((android.view.ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /** Delivers the next command that the program sent to its running service, as the system does. */
    public static void deliverServiceCommand(Application app) {
        Intent service = shadowOf(app).getNextStartedService();
        com.lanvino.common.util.ControllersService.get().onStartCommand(service, 0, 1);
    }

    /**
     * Runs the main looper, its clock going as the wall clock does, until the condition holds (SDK
     * events come on the SDK's thread).
     */
    public static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting");
            }
            // the main looper's clock goes on as the time does, so delayed posts run
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The shown text view reading text (or the clickable view around it) under root, or null. */
    public static View shownWithText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            View v = root;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shownWithText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Whether the text view shows its whole text, readable: no word broken over two lines nor cut
     * short, all its lines within its height, and its colour at a contrast of 3:1 or more against
     * the colour drawn most within its bounds (needs @GraphicsMode(NATIVE)).
     */
    public static boolean readable(TextView view) {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        android.text.Layout layout = view.getLayout();
        if (!view.isShown() || layout == null || view.getWidth() == 0 || view.getText().length() == 0
                || layout.getHeight() > view.getHeight() - view.getCompoundPaddingTop() - view.getCompoundPaddingBottom()) {
            return false;
        }
        for (int i = 0; i < layout.getLineCount(); i++) {
            char last = layout.getText().charAt(layout.getLineEnd(i) - 1);
            if (layout.getEllipsisCount(i) > 0 || i + 1 < layout.getLineCount() && !Character.isWhitespace(last) && last != '-') {
                return false;
            }
        }
        View root = view.getRootView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        Rect box = new Rect();
        view.getGlobalVisibleRect(box);
        java.util.Map<Integer, Integer> counts = new java.util.HashMap<>();
        for (int x = box.left; x < box.right; x++) {
            for (int y = box.top; y < box.bottom; y++) counts.merge(shot.getPixel(x, y), 1, Integer::sum);
        }
        int background = java.util.Collections.max(counts.entrySet(), java.util.Map.Entry.comparingByValue()).getKey();
        double a = luminance(view.getCurrentTextColor()), b = luminance(background);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05) >= 3;
    }

    private static double luminance(int color) {
        double l = 0;
        for (int shift : new int[] {16, 8, 0}) {
            double c = ((color >> shift) & 0xFF) / 255.0;
            l += (shift == 16 ? 0.2126 : shift == 8 ? 0.7152 : 0.0722) * (c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** Draws the activity's frames for a second of the looper's clock, so that scrolls and animations end. */
    public static void frames(Activity activity) {
        View root = activity.getWindow().getDecorView();
        Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.draw(new Canvas(frame));
        }
    }

    /**
     * Plays the system's part while the main looper runs: creates the services that the program
     * starts, until the condition holds (20 s).
     */
    @SuppressWarnings("unchecked")
    public static void runServicesUntil(Application app, BooleanSupplier condition) {
        runUntil(() -> {
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                    Robolectric.buildService(type, service).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            return condition.getAsBoolean();
        });
    }

    /**
     * Creates and shows the next activity of the type (or a subtype) that the program started, as
     * the system would; the activities of other types started before it are passed over.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> startNext(Application app, Class<T> type) {
        Class<?>[] found = new Class<?>[1];
        Intent[] next = new Intent[1];
        runUntil(() -> {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null || started.getComponent() == null) return false;
            try {
                found[0] = Class.forName(started.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            next[0] = started;
            return type.isAssignableFrom(found[0]);
        });
        return Robolectric.buildActivity((Class<T>) found[0], next[0]).setup();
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
