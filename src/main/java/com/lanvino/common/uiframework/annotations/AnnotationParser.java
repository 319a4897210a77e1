/*
 * Binds view fields of an object to views found in an inflated hierarchy by reading annotations,
 * and then styles those views from settings. getLayoutId and getMenuId turn a class-level
 * annotation into a resource id, either given directly or looked up by resource name. injectViews
 * walks the fields of the instance's class and its superclasses, assigns each annotated field the
 * view found under the parent, wires click and long-click handlers that forward to the instance,
 * and returns the found views keyed by id. recolorViews must run afterwards, since it reads those
 * same fields back and passes each annotated view to a branding function with the settings from
 * BriaGraph. Both methods share one per-class cache of field lists.
 */
package com.lanvino.common.uiframework.annotations;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.Toolbar;
import com.lanvino.common.customelements.internal.views.buttons.DialerButton;
import com.lanvino.common.customelements.internal.views.tabs.TabsLayout;
import com.lanvino.common.metrics.UiInteractions;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.uiframework.branding.ColorAnswerView;
import com.lanvino.common.uiframework.branding.ColorAnswerViewKt;
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable;
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawableKt;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolidKt;
import com.lanvino.common.uiframework.branding.ColorDialerButton;
import com.lanvino.common.uiframework.branding.ColorDialerButtonKt;
import com.lanvino.common.uiframework.branding.ColorDtmfButton;
import com.lanvino.common.uiframework.branding.ColorDtmfButtonKt;
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton;
import com.lanvino.common.uiframework.branding.ColorFloatingActionButtonKt;
import com.lanvino.common.uiframework.branding.ColorImageView;
import com.lanvino.common.uiframework.branding.ColorImageViewKt;
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClicked;
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClickedKt;
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked;
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClickedKt;
import com.lanvino.common.uiframework.branding.ColorLoginButton;
import com.lanvino.common.uiframework.branding.ColorLoginButtonKt;
import com.lanvino.common.uiframework.branding.ColorLogo;
import com.lanvino.common.uiframework.branding.ColorLogoContrasted;
import com.lanvino.common.uiframework.branding.ColorLogoContrastedKt;
import com.lanvino.common.uiframework.branding.ColorLogoKt;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.branding.ColorProgressBarKt;
import com.lanvino.common.uiframework.branding.ColorSeekBar;
import com.lanvino.common.uiframework.branding.ColorSeekBarKt;
import com.lanvino.common.uiframework.branding.ColorTabLayout;
import com.lanvino.common.uiframework.branding.ColorTabLayoutKt;
import com.lanvino.common.uiframework.branding.ColorTabsLayout;
import com.lanvino.common.uiframework.branding.ColorTabsLayoutKt;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.ColorTextContrasted;
import com.lanvino.common.uiframework.branding.ColorTextContrastedKt;
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList;
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateListKt;
import com.lanvino.common.uiframework.branding.ColorTextKt;
import com.lanvino.common.uiframework.branding.ColorToolbar;
import com.lanvino.common.uiframework.branding.ColorToolbarImpl;
import com.lanvino.common.uiframework.branding.RippleOnTouchBounded;
import com.lanvino.common.uiframework.branding.RippleOnTouchBoundedKt;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnboundedKt;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only helper; every entry point takes the target object or class explicitly and keeps no
 * per-instance state beyond the shared field cache.
 */
public final class AnnotationParser {

    private static final String TAG = "AnnotationParser";

    /**
     * Maps a concrete class to the flattened list of fields declared on it and its superclasses,
     * so reflection over the hierarchy runs once per class. The stored list is the same object
     * handed to callers, so callers must only read it.
     */
    private static Map<Class<?>, List<Field>> fieldCache = new HashMap<>();

    /**
     * Private constructor so the class is used only through its static methods.
     */
    private AnnotationParser() {}

    /**
     * Resolves the layout for a class from its Layout annotation. It returns missing when the
     * annotation is absent or when a name lookup finds nothing, and the id otherwise.
     */
    public static Optional<Integer> getLayoutId(Class<?> clazz, Context context) {
        if (!clazz.isAnnotationPresent(Layout.class)) {
            return Optional.missing();
        }
        Layout annotation = clazz.getAnnotation(Layout.class);
        int id = annotation.value();
        // A value of -1 means no id was given directly, so the annotation's name is looked up as a
        // "layout" resource in the app's own package instead. Example: value -1 with name
        // "main_screen" yields the id of that layout resource if it exists.
        if (id == -1) {
            id = context.getResources().getIdentifier(annotation.name(), "layout", context.getPackageName());
            // Resources.getIdentifier returns 0 when no resource has that name and type, so 0 is
            // mapped to missing rather than returned as an id.
            if (id == 0) {
                return Optional.missing();
            }
        }
        return Optional.strict(id);
    }

    /**
     * Same resolution as getLayoutId but for the Menu annotation and the "menu" resource type: a
     * direct id wins, -1 falls back to a name lookup, and a lookup result of 0 gives missing.
     */
    public static Optional<Integer> getMenuId(Class<?> clazz, Context context) {
        if (!clazz.isAnnotationPresent(Menu.class)) {
            return Optional.missing();
        }
        Menu annotation = clazz.getAnnotation(Menu.class);
        int id = annotation.value();
        if (id == -1) {
            id = context.getResources().getIdentifier(annotation.name(), "menu", context.getPackageName());
            if (id == 0) {
                return Optional.missing();
            }
        }
        return Optional.strict(id);
    }

    /**
     * True only when the class itself carries StayUnderKeyboard; no value is read from the
     * annotation.
     */
    public static boolean getStayUnderKeyboard(Class<?> clazz) {
        return clazz.isAnnotationPresent(StayUnderKeyboard.class);
    }

    /**
     * Builds the field list on first use for a class and serves it from the cache on every later
     * call. Fields of the class come first, followed by each superclass in turn, with all access
     * levels and static fields included.
     */
    private static List<Field> getAllFieldsForClass(Class<?> clazz) {
        List<Field> fields = fieldCache.get(clazz);
        if (fields == null) {
            fields = new ArrayList<>();
            Class<?> current = clazz;
            // Stops before Object, which has no fields to inject. The null check covers interfaces
            // and primitives, whose getSuperclass returns null.
            while (current != null && current != Object.class) {
                fields.addAll(Arrays.asList(current.getDeclaredFields()));
                current = current.getSuperclass();
            }
            // The cache key is the concrete class passed in, so a subclass and its parent each get
            // their own entry even though they share the parent's fields.
            fieldCache.put(clazz, fields);
        }
        return fields;
    }

    /**
     * Assigns every field annotated with InjectView or InjectByName the matching view under parent
     * and returns all assigned views in a SparseArray keyed by view id. The parent must already
     * contain the inflated hierarchy. If two fields resolve to views with the same id, the later
     * one replaces the earlier one in the result.
     */
    public static SparseArray<View> injectViews(final Object instance, View parent) {
        try {
            List<Field> fields = getAllFieldsForClass(instance.getClass());
            SparseArray<View> result = new SparseArray<>();
            for (final Field field : fields) {
                View view = null;
                // Fields without either injection annotation are skipped entirely, so Clickable or
                // LongClickable on such a field has no effect.
                if (field.isAnnotationPresent(InjectView.class) || //
                        field.isAnnotationPresent(InjectByName.class)) {
                    // InjectView is checked first, so a field carrying both annotations is
                    // resolved by numeric id and its InjectByName is ignored.
                    if (field.isAnnotationPresent(InjectView.class)) {
                        InjectView annotation = field.getAnnotation(InjectView.class);
                        // The annotation value is used as the view id directly; setAccessible is
                        // needed because the injected fields are usually private.
                        view = parent.findViewById(annotation.value());
                        if (view != null) {
                            field.setAccessible(true);
                            field.set(instance, view);
                        } else {
                            // For a numeric id that finds nothing, the failure is only reported
                            // through CrashInDebug and the loop goes on, leaving the field at its
                            // previous value.
                            CrashInDebug.with(TAG, "Could not find view in " + instance + " injected into " + field.getName());
                        }
                    } else if (field.isAnnotationPresent(InjectByName.class)) {
                        InjectByName annotation = field.getAnnotation(InjectByName.class);
                        String viewName = annotation.value(); // id
                        // The name is resolved to an "id" resource in the parent's package at run
                        // time. Example: "call_button" becomes the id of that view id resource,
                        // and an unknown name gives 0, for which findViewById finds no view.
                        view = parent.findViewById(parent.getContext().getResources().getIdentifier(viewName, "id", parent.getContext().getPackageName()));
                        if (view != null) {
                            field.setAccessible(true);
                            field.set(instance, view);
                        } else {
                            Log.w(TAG, "Could not find view for " + field.getName());
                            // A missing view is tolerated only for fields whose name contains
                            // "mToolbar": that field is left as it was, and recolorViews later
                            // skips a null toolbar without reporting it.
                            if (field.getName().contains("mToolbar")) { // skip this field
                            } else {
                                // Any other unresolved name throws, which the outer catch then
                                // reports and wraps in a further RuntimeException.
                                throw new RuntimeException("Could not find view in " + instance + " injected into fieldOfTheInstance " + field.getName());
                            }
                        }
                    } else {
                        CrashInDebug.with(TAG, "Unexpected annotation on " + field);
                    }
                    // Only views that were actually found are recorded and given listeners, so a
                    // missing view never receives a handler.
                    if (view != null) {
                        // The key is the view's own id, so for InjectByName it is the id that the
                        // name resolved to.
                        result.put(view.getId(), view);
                        if (field.isAnnotationPresent(Clickable.class)) {
                            // The instance itself is the listener, so one onClick implementation
                            // serves every Clickable field and must tell the views apart by the
                            // View it is given.
                            if (instance instanceof View.OnClickListener) {
                                view.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The anonymous class captures field so the metrics event
                                        // can carry the field name as well as the view.
                                        try {
                                            ((View.OnClickListener) instance).onClick(v);
                                            // The click is logged only after onClick returns
                                            // normally; a click whose handler throws is not
                                            // recorded.
                                            UiInteractions.INSTANCE.logClick(field.getName(), v);
                                        } catch (Exception e) {
                                            String message = e.getMessage();
                                            // Exceptions whose message contains "Test crash" are
                                            // rethrown so they escape the handler; every other
                                            // exception is reported and turned into a long Toast
                                            // so the app keeps running.
                                            if (message != null && message.contains("Test crash")) {
                                                throw e;
                                            }
                                            CrashInDebug.with(TAG, e);
                                            Toast.makeText(v.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                });
                            } else {
                                CrashInDebug.with(TAG, "Field is annotated with Clickable, but instance does not implement OnClickListener.");
                            }
                        }
                        // Independent of Clickable, so one field may get both a click and a
                        // long-click handler.
                        if (field.isAnnotationPresent(LongClickable.class)) {
                            if (instance instanceof View.OnLongClickListener) {
                                // As with clicks, the instance is the single listener for every
                                // LongClickable field.
                                view.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        try{
                                            // Unlike the click path, the long click is logged
                                            // before the handler runs, so it is recorded even when
                                            // the handler throws.
                                            UiInteractions.INSTANCE.logLongClick(field.getName(), v);
                                            return ((View.OnLongClickListener) instance).onLongClick(v);
                                        }catch (Exception e) {
                                            CrashInDebug.with(TAG, e);
                                            Toast.makeText(v.getContext(), R.string.tSomethingWrongTryAgain, Toast.LENGTH_LONG).show();
                                        }
                                        // Reached only after an exception; returning true marks
                                        // the long click as consumed so no further handling
                                        // follows the error Toast.
                                        return true;
                                    }
                                });
                            } else {
                                CrashInDebug.with(TAG, "Field is annotated with LongClickable, but instance does not implement OnLongClickListener.");
                            }
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            CrashInDebug.with(TAG, "Parsing annotations went wrong, issue: ", e);
            // Rethrows unchecked, so a failed injection reaches the caller after being reported.
            throw new RuntimeException(e);
        }
    }

    /**
     * Should be called after the views are injected, i.e. after method injectViews
     */
    public static void recolorViews(final Object instance) {
        // Reads each annotated field of the instance back as a View and applies the branding
        // function that matches its annotation, taking colors from the settings in BriaGraph.
        // injectViews must have filled the fields first, otherwise they are still null. A field
        // may carry several styling annotations; they run in the fixed order of the checks below.
        try {
            // Uses the same cached field list as injectViews, so the fields of superclasses are
            // styled too.
            List<Field> fields = getAllFieldsForClass(instance.getClass());
            for (final Field field : fields) {
                // Every block follows one pattern: make the field accessible, read it, skip it if
                // null or of the wrong view type, then call the branding function with the
                // annotation's setting values.
                if (field.isAnnotationPresent(ColorBackgroundDrawable.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        // The continue moves on to the next field, so any styling annotations
                        // checked after this one on the same field are also skipped when the view
                        // is missing.
                        continue;
                    }
                    // The annotation holds the ESetting to read; the color itself is resolved
                    // inside the branding function from the settings object.
                    ESetting setting = field.getAnnotation(ColorBackgroundDrawable.class).value();
                    ColorBackgroundDrawableKt.colorBackgroundDrawable(view, setting, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorBackgroundSolid.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorBackgroundSolid.class).value();
                    ColorBackgroundSolidKt.colorBackgroundSolid(view, setting, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorText.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    // Text coloring needs a TextView; a mismatched view type is reported and,
                    // through continue, ends all further styling for this field.
                    if (!(view instanceof TextView)) {
                        CrashInDebug.with(TAG, "View is not TextView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorText.class).value();
                    ColorTextKt.colorText((TextView) view, setting, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorTextContrasted.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof TextView)) {
                        CrashInDebug.with(TAG, "View is not TextView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorTextContrasted.class).value();
                    ColorTextContrastedKt.colorTextContrasted((TextView) view, setting, BriaGraph.INSTANCE.getSettings());
                }
                // Takes two settings, one for the normal text color and one for the background
                // used on touch, so the text can follow the pressed state.
                if (field.isAnnotationPresent(ColorTextContrastedStateList.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof TextView)) {
                        CrashInDebug.with(TAG, "View is not TextView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorTextContrastedStateList annotation = field.getAnnotation(ColorTextContrastedStateList.class);
                    ESetting settingNormal = annotation.normalColor();
                    ESetting settingOnTouch = annotation.backgroundOnTouch();
                    ColorTextContrastedStateListKt.colorTextContrastedStateList((TextView) view, settingNormal, settingOnTouch, BriaGraph.INSTANCE.getSettings());
                }
                // Ripple annotations accept any View, so only the null check applies before
                // applying the touch ripple.
                if (field.isAnnotationPresent(RippleOnTouchBounded.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(RippleOnTouchBounded.class).value();
                    RippleOnTouchBoundedKt.rippleOnTouchBounded(view, setting, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(RippleOnTouchUnbounded.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(RippleOnTouchUnbounded.class).value();
                    RippleOnTouchUnboundedKt.rippleOnTouchUnbounded(view, setting, BriaGraph.INSTANCE.getSettings());
                }
                // The dialer button styling takes no setting from the annotation; it reads what it
                // needs from the settings object.
                if (field.isAnnotationPresent(ColorDialerButton.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof DialerButton)) {
                        CrashInDebug.with(TAG, "View is not DialerButton? " + field + " " + instance.getClass());
                        continue;
                    }
                    // Requires the custom DialerButton view type.
                    ColorDialerButtonKt.colorDialerButton((DialerButton) view, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorLoginButton.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof Button)) {
                        CrashInDebug.with(TAG, "View is not Button? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorLoginButton.class).value();
                    ColorLoginButtonKt.colorLoginButton((Button) view, setting, BriaGraph.INSTANCE.getSettings());
                }
                // DTMF button styling works on a ViewGroup, presumably containing several child
                // views, so only that container type is checked.
                if (field.isAnnotationPresent(ColorDtmfButton.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ViewGroup)) {
                        CrashInDebug.with(TAG, "View is not ViewGroup? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorDtmfButtonKt.colorDtmfButton((ViewGroup) view, BriaGraph.INSTANCE.getSettings());
                }
                // This and the other image and logo variants also pass the coloring object from
                // BriaGraph along with the settings.
                if (field.isAnnotationPresent(ColorImageViewWithContrastTintWhenClicked.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ImageView)) {
                        CrashInDebug.with(TAG, "View is not ImageView? " + field + " " + instance.getClass());
                        continue;
                    }
                    // normalTint gives the resting tint and backgroundOnTouch the touched
                    // background, from which the branding function derives its contrasted tint.
                    ColorImageViewWithContrastTintWhenClicked annotation = field.getAnnotation(ColorImageViewWithContrastTintWhenClicked.class);
                    ESetting settingNormal = annotation.normalTint();
                    ESetting settingOnTouch = annotation.backgroundOnTouch();
                    ColorImageViewWithContrastTintWhenClickedKt.colorImageViewWithContrastTintWhenClicked((ImageView) view, settingNormal, settingOnTouch, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                if (field.isAnnotationPresent(ColorImageViewWithContrastTintBothForNormalAndClicked.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ImageView)) {
                        CrashInDebug.with(TAG, "View is not ImageView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorImageViewWithContrastTintBothForNormalAndClicked annotation = field.getAnnotation(ColorImageViewWithContrastTintBothForNormalAndClicked.class);
                    ESetting settingNormal = annotation.normalTint();
                    ESetting settingOnTouch = annotation.backgroundOnTouch();
                    ColorImageViewWithContrastTintBothForNormalAndClickedKt.colorImageViewWithContrastTintBothForNormalAndClicked((ImageView) view, settingNormal, settingOnTouch, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                // Progress and seek bars each take one setting and are type-checked against their
                // platform widget classes.
                if (field.isAnnotationPresent(ColorProgressBar.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ProgressBar)) {
                        CrashInDebug.with(TAG, "View is not ProgressBar? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorProgressBar.class).value();
                    ColorProgressBarKt.colorProgressBar((ProgressBar) view, setting, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorSeekBar.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof SeekBar)) {
                        CrashInDebug.with(TAG, "View is not SeekBar? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorSeekBar.class).value();
                    ColorSeekBarKt.colorSeekBar((SeekBar) view, setting, BriaGraph.INSTANCE.getSettings());
                }
                // The answer view takes separate back and fore color settings from the annotation.
                if (field.isAnnotationPresent(ColorAnswerView.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof AnswerView)) {
                        CrashInDebug.with(TAG, "View is not AnswerView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorAnswerView annotation = field.getAnnotation(ColorAnswerView.class);
                    ESetting backColorSetting = annotation.backColor();
                    ESetting foreColorSetting = annotation.foreColor();
                    ColorAnswerViewKt.colorAnswerView((AnswerView) view, backColorSetting, foreColorSetting, BriaGraph.INSTANCE.getSettings());
                }
                // TabsLayout is the app's own tab view, while the next block handles the Material
                // TabLayout; each annotation accepts only its matching class.
                if (field.isAnnotationPresent(ColorTabsLayout.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof TabsLayout)) {
                        CrashInDebug.with(TAG, "View is not TabsLayout? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorTabsLayoutKt.colorTabsLayout((TabsLayout) view, BriaGraph.INSTANCE.getSettings());
                }
                if (field.isAnnotationPresent(ColorTabLayout.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof TabLayout)) {
                        CrashInDebug.with(TAG, "View is not TabLayout? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorTabLayoutKt.colorTabLayout((TabLayout) view, BriaGraph.INSTANCE.getSettings());
                }
                // The Material FloatingActionButton takes one setting plus the coloring object.
                if (field.isAnnotationPresent(ColorFloatingActionButton.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof FloatingActionButton)) {
                        CrashInDebug.with(TAG, "View is not FloatingActionButton? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorFloatingActionButton.class).value();
                    ColorFloatingActionButtonKt.colorFloatingActionButton((FloatingActionButton) view, setting, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                // ColorLogo tints an ImageView from a single setting; ColorLogoContrasted below
                // takes separate normal and touched settings.
                if (field.isAnnotationPresent(ColorLogo.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ImageView)) {
                        CrashInDebug.with(TAG, "View is not ImageView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorLogo.class).value();
                    ColorLogoKt.colorLogo((ImageView) view, setting, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                if (field.isAnnotationPresent(ColorLogoContrasted.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ImageView)) {
                        CrashInDebug.with(TAG, "View is not ImageView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ColorLogoContrasted annotation = field.getAnnotation(ColorLogoContrasted.class);
                    ESetting settingNormal = annotation.normalColor();
                    ESetting settingTouched = annotation.touchedColor();
                    ColorLogoContrastedKt.colorLogoContrasted((ImageView) view, settingNormal, settingTouched, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                if (field.isAnnotationPresent(ColorImageView.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    if (view == null) {
                        CrashInDebug.with(TAG, "View not injected? " + field + " " + instance.getClass());
                        continue;
                    }
                    if (!(view instanceof ImageView)) {
                        CrashInDebug.with(TAG, "View is not ImageView? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorImageView.class).value();
                    ColorImageViewKt.colorImageView((ImageView) view, setting, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring());
                }
                // Last check in the loop, so when a field also has other annotations the toolbar
                // styling is applied after them.
                if (field.isAnnotationPresent(ColorToolbar.class)) {
                    field.setAccessible(true);
                    View view = (View) field.get(instance);
                    // Unlike the other blocks, a null toolbar is skipped without any report,
                    // matching the tolerated missing "mToolbar" field in injectViews.
                    if (view == null) {
                        continue;
                    }
                    if (!(view instanceof Toolbar)) {
                        CrashInDebug.with(TAG, "View is not Toolbar? " + field + " " + instance.getClass());
                        continue;
                    }
                    ESetting setting = field.getAnnotation(ColorToolbar.class).value();
                    // A new ColorToolbarImpl is built for each toolbar field from the application,
                    // settings and coloring; the third argument is passed as missing.
                    new ColorToolbarImpl(BriaGraph.application, BriaGraph.INSTANCE.getSettings(), BriaGraph.INSTANCE.getColoring()).colorToolbar((Toolbar) view, setting, Optional.<ESetting>missing());
                }
            }
        } catch (Exception e) {
            // Any reflection or cast failure is reported once and rethrown unchecked, so a failed
            // recoloring stops the caller rather than leaving part of the views silently styled.
            CrashInDebug.with(TAG, "Parsing annotations went wrong, issue: ", e);
            throw new RuntimeException(e);
        }
    }
}
