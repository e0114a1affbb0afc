/*
 * Wraps a RadioGroup as a segmented selector whose options come from an ordered key-to-title map.
 * setOptions rebuilds every button, tagging each with its key and styling it, then re-checks one
 * by position through setSelectedIndex. Each button's own listener swaps its background and text
 * colour whenever its checked state changes, so the look follows RadioGroup's single-selection
 * switching.
 */
package couk.basedating.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import couk.basedating.application.Base;
import couk.basedating.application.R;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupButton {

    private RadioGroup mRadioGroupView;
    public GroupButton(RadioGroup radioGroupview)
    {
        this.mRadioGroupView = radioGroupview;
    }

    public void setOptions(LinkedHashMap<String,String> options)
    {
        // The previous selection is remembered by position rather than key, so after a rebuild the
        // same slot is checked even if its key changed. With nothing checked, the first option is
        // chosen.
        RadioButton SelectedRadioButton  = (RadioButton) mRadioGroupView.findViewById(mRadioGroupView.getCheckedRadioButtonId());
        int SelectedIndex = 0;
        if(SelectedRadioButton != null)
        {
            SelectedIndex = mRadioGroupView.indexOfChild(SelectedRadioButton);
        }

        mRadioGroupView.removeAllViews();

        // One params object is shared by all buttons. Zero width with equal weights splits the row
        // evenly whatever the weight value, and the 5/4 px margins separate the buttons.
        LinearLayout.LayoutParams params =  new RadioGroup.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(5,4,5,4);
        params.weight    =  options.size();

        int mainColor = ContextCompat.getColor(Base.getInstance().getApplicationContext(), R.color.main_color_red);

        for(Map.Entry<String,String> option : options.entrySet())
        {
            String key                 = option.getKey();
            String title               = String.valueOf(option.getValue());

            RadioButton radio = addOption(key, title, params, mainColor);

            mRadioGroupView.addView(radio);
        }

        setSelectedIndex(SelectedIndex);
    }

    /**
     * Out-of-range indexes fall back to the first option, and an empty group is left untouched.
     * Checking fires the button's listener, which applies the checked styling.
     */
    public void setSelectedIndex(int i)
    {
        int optionsSize = mRadioGroupView.getChildCount();

        if (optionsSize == 0) return;

        if(i < 0 || i>=optionsSize)
        {
            i=0;
        }

        RadioButton rb= (RadioButton) mRadioGroupView.getChildAt(i);
        rb.setChecked(true);
    }

    /**
     * index holds the option key, stored as the view tag so a checked button can be mapped back to
     * its key.
     */
    private RadioButton addOption(final String index, String title, LinearLayout.LayoutParams params, final int mainColor)
    {
        final Context context = Base.getInstance().getApplicationContext();

        RadioButton radio = new RadioButton(context);
        // This background and mainColor match the unchecked styling the listener applies, so
        // unchecked buttons look the same before and after a toggle.
        radio.setBackground(ContextCompat.getDrawable(context, R.drawable.imate_button));
        radio.setLayoutParams(params);

        radio.setGravity(Gravity.CENTER);
        radio.setTextColor(mainColor);
        radio.setTag(index);
        radio.setText(title);
        // An empty StateListDrawable replaces the radio indicator, leaving only the text and
        // background visible.
        radio.setButtonDrawable(new StateListDrawable());

        radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                int normalBackground = R.drawable.imate_button;
                int checkedBackground = R.drawable.imate_button2;
                int background = isChecked ? checkedBackground : normalBackground;

                int normalTextColor = R.color.main_color_red;
                int checkedTextColor = R.color.background;
                int textColor = isChecked ? checkedTextColor : normalTextColor;

                buttonView.setTextColor(ContextCompat.getColor(context, textColor));
                buttonView.setBackground(ContextCompat.getDrawable(context, background));
            }
        });

        return radio;
    }

}
