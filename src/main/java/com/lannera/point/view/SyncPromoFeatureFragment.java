package com.lannera.point.view;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lannera.point.R;
import com.lannera.point.util.StyleHelper;

/**
 * Shows one orange-tinted image with a caption taken either from a literal text or from a string
 * resource id.
 */
public class SyncPromoFeatureFragment extends Fragment {

    int image;
    int string;
    String text = "";

    /**
     * Fields are not stored in arguments, so a fragment recreated through this constructor has
     * image 0, string 0 and empty text, and both fallbacks below apply.
     */
    public SyncPromoFeatureFragment() {
    }

    public SyncPromoFeatureFragment(int image, int string) {

        this.image = image;
        this.string = string;
    }

    public SyncPromoFeatureFragment(int image, String text) {

        this.image = image;
        this.text = text;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_sync_promo_fragment, container, false);

        TextView tvPromoFeatureText = view.findViewById(R.id.tvPromoFeatureText);
        ImageView ivPromoFeatureImage = view.findViewById(R.id.ivPromoFeatureImage);
        StyleHelper mStyleHelper = new StyleHelper(getActivity());

        // A non-empty literal text takes precedence over the resource id.
        if (!text.equals("")) {
            tvPromoFeatureText.setText(text);
        } else {
            try {
                // With string 0 or an unknown id this throws, and the caption stays unset.
                tvPromoFeatureText.setText(string);
            } catch (Exception e) {
                // Invalid string resource, leave the text unset
            }
        }
        tvPromoFeatureText.setTextColor(mStyleHelper.getPrimaryTextColor());
        ivPromoFeatureImage.setImageResource(image);
        try {
            // With image 0 there is no drawable, so this throws and the default icon is used
            // instead.
            ivPromoFeatureImage.getDrawable().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            // Fall back to a default icon when the image could not be loaded
            ivPromoFeatureImage.setImageDrawable(getResources().getDrawable(R.drawable.all_icon_2x));
            ivPromoFeatureImage.getDrawable().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.SRC_ATOP);
        }

        return view;
    }
}
