/*
 * Applies brand colors from settings to a Toolbar and the views inside it: the background, title
 * and subtitle text, icons, menu items and the overflow button. colorToolbar decodes the colors,
 * then walks the toolbar's children and one level of their children. It tints foregrounds through
 * Coloring and gives each view a background built from transparent and the brand default color. A
 * static cache of bitmaps from a fixed drawable list marks icons whose colors are kept. The cache
 * is built lazily, matched by pixel content and cleared on every configuration change.
 */
package com.lanvino.common.uiframework.branding;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.graphics.drawable.DrawableWrapper;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.TintAwareDrawable;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.rx.Optional;
import com.lanvino.common.ui.ConfigurationChangeNotifier;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.util.AndroidUtils;

import java.util.HashSet;
import java.util.Set;

public class ColorToolbarImpl {
    
    private static final String LOG_TAG = "ToolbarCustomizer";
    
    /**
     * Title text of the last toolbar colored; a text view showing the same text is skipped for
     * both foreground and background, so the title keeps the color set through setTitleTextColor.
     */
    private String mTitleText = "";
    
    /**
     * Each resource must resolve to a BitmapDrawable, because loadBitmapSet casts it; any other
     * drawable type here throws ClassCastException.
     */
    private static final int DO_NOT_COLOR[] = {
            R.drawable.ic_presence_available,
            R.drawable.ic_presence_away,
            R.drawable.ic_presence_busy,
            R.drawable.ic_presence_disturb,
            R.drawable.ic_presence_on_phone,
            R.drawable.ic_presence_offline,
            R.drawable.ic_presence_unknown,
            
            R.drawable.ic_presence_connected,
            R.drawable.ic_presence_busy,
            R.drawable.ic_presence_watch,
            R.drawable.ic_presence_pending_authorization,
            
            R.drawable.account_status_disabled,
            R.drawable.account_status_trying_to_register,
            R.drawable.account_status_registred,
            R.drawable.account_status_registred_outgoing,
            R.drawable.account_status_registration_failed,
            R.drawable.account_status_registration_failed,
            
            R.drawable.icon_group_available,
            R.drawable.icon_group_disabled,
            
            R.drawable.im_sms_icon,
    };
    
    /**
     * Static so that the weak observer stays reachable. A configuration change clears the bitmap
     * cache so the next constructor or toolbar coloring reloads the resources.
     */
    private static final ConfigurationChangeNotifier.IObserver mConfigurationChangeNotifierObserver = new ConfigurationChangeNotifier.IObserver() {
        @Override
        public void accept(Configuration newConfig) {
            BITMAP_SET = null;
        }
    };
    
    /**
     * A shared cache of bitmaps that must not be tinted, built lazily by the first constructor
     * or toolbar coloring after each clear.
     */
    private static Set<Bitmap> BITMAP_SET = null;
    /**
     * Menu item IDs that keep their untinted logo when the UseRawLogoImages setting is on.
     */
    private static final Set<Integer> ITEMS_THAT_USE_RAW_LOGOS = new HashSet<>();
    
    static {
        ITEMS_THAT_USE_RAW_LOGOS.add(R.id.secondary_tablet_menu_logo);
        
        // The observer is attached once, when the class is loaded.
        BriaGraph.INSTANCE.getConfigurationChangeNotifier().getObservable()
                .attachWeakObserver(mConfigurationChangeNotifierObserver);
    }
    
    private Coloring mFactory;
    private ISettingsReader<ESetting> mSettings;
    /**
     * Read once in the constructor, so a later change to the setting affects only new instances.
     */
    private boolean mUseRawLogos;
    
    public ColorToolbarImpl(Context context, ISettingsReader<ESetting> settings, Coloring factory) {
        mFactory = factory;
        mSettings = settings;
        mUseRawLogos = settings.getBool(ESetting.UseRawLogoImages);
        
        loadBitmapSet(context);
    }
    
    /**
     * The cache is rebuilt only when it is null, which happens on first use or after a
     * configuration change; the set is filled locally and assigned only when complete.
     */
    private static void loadBitmapSet(Context context) {
        if (BITMAP_SET == null) {
            Set<Bitmap> set = new HashSet<>(DO_NOT_COLOR.length);
            for (int res : DO_NOT_COLOR) {
                Drawable drawable = AndroidUtils.getDrawable(context, res);
                set.add(((BitmapDrawable) drawable).getBitmap());
            }
            BITMAP_SET = set;
        }
    }
    
    /**
     * Traverses the toolbar's child views and, for view groups, their direct children.
     * Assigns colors to texts, image and icon foregrounds and backgrounds.
     */
    public void colorToolbar(Toolbar toolbar, ESetting toolbarForegroundSetting, Optional<ESetting> toolbarElementsForegroundSetting) {
        
        // Reloaded here too, because a configuration change since construction may have cleared
        // the cache that containedInSet iterates.
        loadBitmapSet(toolbar.getContext());
        
        // decode colors:
        @ColorInt int defaultBackgroundColor = Coloring.decodeColor(mSettings.getStr(ESetting.ColorBrandDefault));
        @ColorInt int toolbarBackgroundColor = Coloring.decodeColor(mSettings.getStr(toolbarForegroundSetting));
        
        // Without an explicit elements setting, the foreground is the contrast color of the
        // toolbar background.
        @ColorInt int toolbarElementsForegroundColor;
        if (toolbarElementsForegroundSetting.getHasValue()) {
            toolbarElementsForegroundColor = Coloring.decodeColor(mSettings.getStr(toolbarElementsForegroundSetting.getValue()));
        } else {
            toolbarElementsForegroundColor = Coloring.getContrastColor(toolbarBackgroundColor);
        }
        
        // Captured before the loop so that recolorViewForeground and setBackground can recognize
        // the title view by its text; a null title becomes the string "null".
        mTitleText = String.valueOf(toolbar.getTitle());
        
        toolbar.setBackgroundColor(toolbarBackgroundColor);
        toolbar.setTitleTextColor(toolbarElementsForegroundColor);
        toolbar.setSubtitleTextColor(toolbarElementsForegroundColor);
        
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View view = toolbar.getChildAt(i);
            
            recolorViewForeground(view, toolbarElementsForegroundColor, defaultBackgroundColor);
            
            // A menu item with an action view has only the badgeable icon inside it tinted, and a
            // plain item gets a new state-list icon.
            if (view instanceof ActionMenuView) {
                ActionMenuView amv = (ActionMenuView) view;
                for (int j = 0; j < amv.getMenu().size(); j++) {
                    View logo = amv.getMenu().getItem(j).getActionView();
                    if (logo != null) {
                        // Raw-logo items keep their icon colors but still get the background.
                        if (!useRawLogo(logo.getId())) {
                            ImageView mDummyIcon = logo.findViewById(R.id.badgeable_item_icon);
                            recolorViewForeground(mDummyIcon, toolbarElementsForegroundColor, defaultBackgroundColor);
                        }
                        setBackground(logo, defaultBackgroundColor);
                    } else {
                        int itemId = amv.getMenu().getItem(j).getItemId();
                        Drawable drawable = amv.getMenu().getItem(j).getIcon();
                        // Assumes that menu item j is shown as ActionMenuView child j; a null
                        // child is harmless, because both recolorViewForeground and setBackground
                        // ignore null.
                        View menuView = amv.getChildAt(j);
                        // A null icon is still passed to the factory, while a bitmap found in the
                        // do-not-color cache keeps its original icon.
                        if (!useRawLogo(itemId) && (drawable == null || shouldRecolor(drawable))) {
                            drawable = mFactory.createStateListDrawableWithContrastTintWhenClicked(
                                    toolbarElementsForegroundColor, defaultBackgroundColor, drawable);
                            amv.getMenu().getItem(j).setIcon(null);
                            amv.getMenu().getItem(j).setIcon(drawable);
                            recolorViewForeground(menuView, toolbarElementsForegroundColor, defaultBackgroundColor);
                        }
                        setBackground(menuView, defaultBackgroundColor);
                    }
                }
                //Search for Overflow for colors
                colorAdditionalOverflowButtons(defaultBackgroundColor, toolbarElementsForegroundColor, amv);
            } else if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) view;
                for (int j = 0; j < vg.getChildCount(); j++) {
                    View viewJ = vg.getChildAt(j);
                    recolorViewForeground(viewJ, toolbarElementsForegroundColor, defaultBackgroundColor);
                    setBackground(viewJ, defaultBackgroundColor);
                }
            } else {
                // Plain views were already recolored above and get only the background here, which
                // setBackground skips for the title.
                setBackground(view, defaultBackgroundColor);
            }
        }
    }
    
    /**
     * Takes the last child of the menu view and colors it only if its class name contains
     * OverflowMenuButton, matching the support library's overflow button by name.
     */
    private void colorAdditionalOverflowButtons(int defaultBackgroundColor, int toolbarElementsForegroundColor, ActionMenuView amv) {
        View overflowbutton = amv.getChildAt(amv.getChildCount() - 1);
        if (overflowbutton != null && overflowbutton.getClass().getSimpleName().contains("OverflowMenuButton")) {
            recolorViewForeground(overflowbutton, toolbarElementsForegroundColor, defaultBackgroundColor);
            setBackground(overflowbutton, defaultBackgroundColor);
        }
    }
    
    /**
     * Recolors the "foreground" of given view. An ImageView's icon, a TextView's text will be tinted to the given color.
     */
    private void recolorViewForeground(View v, @ColorInt final int toolbarElementsForegroundColor, @ColorInt final int toolbarBackgroundColor) {
        if (v instanceof ImageView) {
            ImageView imageView = (ImageView) v;
            Drawable drawable = imageView.getDrawable();
            if (shouldRecolor(drawable)) {
                // Wrappers and tint-aware drawables go through colorDrawableWrap with contrast
                // state colors; any other drawable goes to the factory's state-list builder.
                final boolean isWrapper = drawable instanceof DrawableWrapper; // this item is already wrapped - use it.
                drawable = (isWrapper || drawable instanceof TintAwareDrawable) ?
                        Coloring.colorDrawableWrap(drawable,
                                Coloring.createContrastStateColors(toolbarElementsForegroundColor, toolbarBackgroundColor)) :
                        mFactory.createStateListDrawableWithContrastTintWhenClicked(toolbarElementsForegroundColor,
                                toolbarBackgroundColor, drawable);
                imageView.setImageDrawable(drawable);
            }
        } else if (v instanceof TextView) {
            TextView tv = (TextView) v;
            // A text view is skipped if it is tagged NO_RECOLOR, if one of its compound drawables
            // is in the do-not-color cache, or if its text equals the title.
            if (shouldRecolor(tv) && !TextUtils.equals(tv.getText(), mTitleText)) {
                tv.setTextColor(Coloring.createContrastStateColors(toolbarElementsForegroundColor, toolbarBackgroundColor));
                // The new touch listener replaces any listener already set on the view.
                v.setOnTouchListener(new ColoringTouchListener(tv, toolbarElementsForegroundColor, toolbarBackgroundColor));
            }
        }
    }
    
    /**
     * Only bitmap drawables can be exempt: null never recolors, and any other drawable type, such
     * as a vector, always does.
     */
    private boolean shouldRecolor(Drawable drawable) {
        if (drawable == null) {
            return false;
        }
        if (drawable instanceof BitmapDrawable) {
            return !containedInSet(((BitmapDrawable)drawable).getBitmap());
        }
        return true;
    }
    
    private boolean shouldRecolor(TextView tv) {
        if ("NO_RECOLOR".equals(tv.getTag())) {
            return false;
        }
        Drawable[] drawables = tv.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null && !shouldRecolor(drawable)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Linear scan using Bitmap.sameAs, which compares dimensions, config and pixels, so equal
     * images decoded separately still match.
     */
    private boolean containedInSet(Bitmap bitmap) {
        for (Bitmap b : BITMAP_SET) {
            if (b.sameAs(bitmap)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Accepts a null view; the title text view keeps its existing background.
     */
    private void setBackground(View v, @ColorInt int toolbarBackgroundColor) {
        boolean isTitle = v instanceof TextView && TextUtils.equals(((TextView)v).getText(), mTitleText);
        if (v != null && !isTitle) {
            v.setBackground(Coloring.createBackgroundDrawable(Color.TRANSPARENT, toolbarBackgroundColor));
        }
    }
    
    /**
     * True only when the setting is on and the ID is in the raw-logo set.
     */
    private boolean useRawLogo(int itemId) {
        return mUseRawLogos && ITEMS_THAT_USE_RAW_LOGOS.contains(itemId);
    }
}
