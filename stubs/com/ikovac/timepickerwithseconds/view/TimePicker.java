// Stand-in for TimePickerWithSeconds' TimePicker: three number pickers for hours, minutes and seconds.
package com.ikovac.timepickerwithseconds.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

public class TimePicker extends LinearLayout {

    private final NumberPicker[] numberPickers = new NumberPicker[3];

    public TimePicker(Context context, int hourOfDay, int minute, int seconds) {
        super(context);
        setGravity(Gravity.CENTER);
        int[] maxValues = {23, 59, 59};
        int[] values = {hourOfDay, minute, seconds};
        for (int i = 0; i < numberPickers.length; i++) {
            NumberPicker picker = new NumberPicker(context);
            picker.setMinValue(0);
            picker.setMaxValue(maxValues[i]);
            picker.setValue(values[i]);
            numberPickers[i] = picker;
            addView(picker);
        }
    }

    NumberPicker[] getNumberPickers() {
        return numberPickers;
    }
}
