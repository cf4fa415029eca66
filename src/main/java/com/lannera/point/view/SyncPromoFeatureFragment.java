/*
 * Shows one promo feature: an image tinted with the style helper's orange color, plus a text taken
 * either from a literal string or from a string resource. Each value-taking constructor also saves
 * its values in the arguments, and onCreateView reads them back from there. This way the fragment
 * still works after the system recreates it through the empty constructor. A non-empty literal
 * text takes priority over the resource id.
 */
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

public class SyncPromoFeatureFragment extends Fragment {

    int image;
    int string;
    String text = "";

    /**
     * The system recreates the fragment through this constructor; the fields then come back from
     * the arguments the other constructors store.
     */
    public SyncPromoFeatureFragment() {
    }

    public SyncPromoFeatureFragment(int image, int string) {

        this.image = image;
        this.string = string;
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putInt("string", string);
        setArguments(args);
    }

    public SyncPromoFeatureFragment(int image, String text) {

        this.image = image;
        this.text = text;
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("text", text);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_sync_promo_fragment, container, false);
        if (getArguments() != null) {
            image = getArguments().getInt("image");
            // With the text constructor no string id is stored, so getInt yields 0 and the literal
            // text path is used instead.
            string = getArguments().getInt("string");
            text = getArguments().getString("text", "");
        }

        TextView tvPromoFeatureText = view.findViewById(R.id.tvPromoFeatureText);
        ImageView ivPromoFeatureImage = view.findViewById(R.id.ivPromoFeatureImage);
        StyleHelper mStyleHelper = new StyleHelper(getActivity());

        if (!text.equals("")) {
            tvPromoFeatureText.setText(text);
        } else {
            try {
                // setText throws for an id that names no string resource, such as 0 when neither
                // text nor id was given; the catch leaves the layout's text in place.
                tvPromoFeatureText.setText(string);
            } catch (Exception e) {
                // Invalid string resource, leave the text unset
            }
        }
        tvPromoFeatureText.setTextColor(mStyleHelper.getPrimaryTextColor());
        ivPromoFeatureImage.setImageResource(image);
        try {
            // If image named no drawable, getDrawable returns null and the tint call throws. The
            // fallback icon is then loaded and tinted the same way.
            ivPromoFeatureImage.getDrawable().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.SRC_ATOP);
        } catch (Exception e) {
            // Fall back to a default icon when the image could not be loaded
            ivPromoFeatureImage.setImageDrawable(getResources().getDrawable(R.drawable.all_icon_2x));
            ivPromoFeatureImage.getDrawable().setColorFilter(mStyleHelper.getOrangeColor(), PorterDuff.Mode.SRC_ATOP);
        }

        return view;
    }
}
