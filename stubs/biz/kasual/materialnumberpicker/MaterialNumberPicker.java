// Stand-in for MaterialNumberPicker: a NumberPicker set up through its Builder.
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.NumberPicker;

import java.lang.reflect.Field;

public class MaterialNumberPicker extends NumberPicker {

    public MaterialNumberPicker(Context context) {
        super(context);
    }

    private void setSeparatorColor(int color) {
        try {
            Field divider = NumberPicker.class.getDeclaredField("mSelectionDivider");
            divider.setAccessible(true);
            ((Drawable) divider.get(this)).mutate().setTint(color);
        } catch (ReflectiveOperationException e) {
            // the platform divider stays
        }
    }

    public static class Builder {

        private final MaterialNumberPicker numberPicker;

        public Builder(Context context) {
            numberPicker = new MaterialNumberPicker(context);
        }

        public Builder minValue(int minValue) {
            numberPicker.setMinValue(minValue);
            return this;
        }

        public Builder maxValue(int maxValue) {
            numberPicker.setMaxValue(maxValue);
            return this;
        }

        /**
         * This applies the value at once, so NumberPicker clamps it to the range set so far and
         * the call belongs after minValue and maxValue. The library's Builder instead keeps its
         * settings and applies them only in build().
         */
        public Builder defaultValue(int defaultValue) {
            numberPicker.setValue(defaultValue);
            return this;
        }

        public Builder backgroundColor(int color) {
            numberPicker.setBackgroundColor(color);
            return this;
        }

        public Builder separatorColor(int color) {
            numberPicker.setSeparatorColor(color);
            return this;
        }

        public Builder textColor(int color) {
            numberPicker.setTextColor(color);
            return this;
        }

        // in sp
        public Builder textSize(float textSize) {
            numberPicker.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize,
                    numberPicker.getResources().getDisplayMetrics()));
            return this;
        }

        public Builder enableFocusability(boolean focusability) {
            numberPicker.setDescendantFocusability(focusability ? FOCUS_AFTER_DESCENDANTS : FOCUS_BLOCK_DESCENDANTS);
            return this;
        }

        public Builder wrapSelectorWheel(boolean wrapSelectorWheel) {
            numberPicker.setWrapSelectorWheel(wrapSelectorWheel);
            return this;
        }

        public Builder formatter(Formatter formatter) {
            numberPicker.setFormatter(formatter);
            return this;
        }

        public MaterialNumberPicker build() {
            return numberPicker;
        }
    }
}
