/*
 * Fills a Spinner with string items and colours it from settings read through BriaGraph. The
 * background setting decides the text contrast colour and the popup background, and the contrast
 * setting supplies the brand colour used in the tint and the popup background. The shorter
 * overloads fall through to the full one, defaulting to ColorNavBar and ColorBrandDefault and the
 * toolbar spinner layouts. OnItemSelectedAdapter lets listeners implement only onItemSelected.
 */
package com.lanvino.common.customelements.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.lanvino.common.R;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.coloring.Coloring;

public class SpinnerUtils
{
    
    public static void populateSpinner(Spinner aSpinner, String... aVals)
    {
        populateSpinner(aSpinner, ESetting.ColorNavBar, ESetting.ColorBrandDefault, aVals);
    }
    
    public static void populateSpinner(Spinner aSpinner, ESetting aBackgroundColorSeting, ESetting aContrastColorSetting, String... aVals)
    {
        populateSpinner(aSpinner, aBackgroundColorSeting, aContrastColorSetting, R.layout.toolbar_spinner_item, R.layout.toolbar_spinner_item_dropdown, aVals);
    }
    
    public static void populateSpinner(Spinner aSpinner, final ESetting aBackgroundColorSetting, final ESetting aContrastColorSetting, int aLayoutId, int aDropdownLayoutId, String... aVals)
    {
        // With no values the spinner is left exactly as it was, keeping its previous adapter and
        // colours.
        if (aVals.length == 0)
            return;
        
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(aSpinner.getContext(), aLayoutId, aVals) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Colour is applied only when a row view is first created; recycled views keep the
                // colour they got then. The cast requires the item layout's root view to be a
                // TextView.
                if (convertView == null) {
                    View view = super.getView(position, convertView, parent);
                    int contrast = Coloring.getContrastColor(Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(aBackgroundColorSetting)));
                    ((TextView) view).setTextColor(contrast);
                    return view;
                } else {
                    return super.getView(position, convertView, parent);
                }
            }

            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                if (convertView == null) {
                    View view = super.getDropDownView(position, convertView, parent);
                    int bgColour = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(aBackgroundColorSetting));
                    int contrast = Coloring.getContrastColor(bgColour);
                    // Dropdown rows take their brand colour from ColorBrandDefault, whereas the
                    // popup background below uses aContrastColorSetting.
                    int brand = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(ESetting.ColorBrandDefault));
                    ((TextView) view).setTextColor(contrast);
                    view.setBackground(Coloring.createBackgroundDrawable(bgColour, brand));
                    return view;
                } else {
                    return super.getDropDownView(position, convertView, parent);
                }
            }
        };

        filterAdapter.setDropDownViewResource(aDropdownLayoutId);
        int brandColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(aContrastColorSetting));
        int bgColor = Coloring.decodeColor(BriaGraph.INSTANCE.getSettings().getStr(aBackgroundColorSetting));

        // The tint pairs the contrast of the background colour with the brand colour, both decoded
        // from the settings just above.
        ViewCompat.setBackgroundTintList(aSpinner, Coloring.createContrastStateColors(Coloring.getContrastColor(bgColor), brandColor));
        aSpinner.setPopupBackgroundDrawable(Coloring.createBackgroundDrawable(bgColor, brandColor));
        // The adapter is attached after the tint and popup background are set.
        aSpinner.setAdapter(filterAdapter);
    }
    
    public static void setSpinnerListener(Spinner aSpinner, OnItemSelectedAdapter aListener)
    {
        aSpinner.setOnItemSelectedListener(aListener);
    }
    
    /**
     * Stays abstract because onItemSelected is left for subclasses, while onNothingSelected is a
     * no-op.
     */
    public static abstract class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener
    {
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
            
        }
        
       
    }

}
