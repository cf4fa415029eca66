package com.lannera.point.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.lannera.point.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Muscle diagrams: the front or back body image with a highlight drawable layered on top for each
 * worked muscle. A highlight is the drawable named after the muscle plus "_pm" (primary) or "_sm"
 * (secondary), e.g. muscle_deltoid_pm.
 */
public class ImageOverlayHelper {

    private static final List<String> FRONT_MUSCLES = Arrays.asList("muscle_deltoid", "muscle_biceps_brachii",
            "muscle_pectoralis_major", "muscle_brachioradialis", "muscle_flexor_carpi_ulnaris",
            "muscle_rectus_abdominis", "muscle_external_oblique", "muscle_adductor", "muscle_quadriceps_femoris");
    private static final List<String> BACK_MUSCLES = Arrays.asList("muscle_trapezius", "muscle_infraspinatus",
            "muscle_triceps_brachii", "muscle_latissimus_dorsi", "muscle_gluteus_maximus", "muscle_biceps_femoris",
            "muscle_gastrocnemius");

    private final Context context;
    private final String packageName;

    public ImageOverlayHelper(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    /**
     * Adds the highlight drawable of muscleVariant to front or back, whichever side muscle is on.
     * A muscle of neither side (e.g. none set) adds nothing.
     */
    public void selectSide(String muscle, String muscleVariant, List<Integer> front, List<Integer> back) {
        int id = context.getResources().getIdentifier(muscleVariant, "drawable", packageName);
        if (FRONT_MUSCLES.contains(muscle)) {
            front.add(id);
        } else if (BACK_MUSCLES.contains(muscle)) {
            back.add(id);
        }
    }

    public void mergeImagesFront(ImageView imageView, List<Integer> overlays) {
        merge(imageView, R.drawable.muscles_front, overlays);
    }

    public void mergeImagesBack(ImageView imageView, List<Integer> overlays) {
        merge(imageView, R.drawable.muscles_back, overlays);
    }

    public void clearImages(ImageView front, ImageView back) {
        mergeImagesFront(front, new ArrayList<Integer>());
        mergeImagesBack(back, new ArrayList<Integer>());
    }

    private void merge(ImageView imageView, int baseId, List<Integer> overlays) {
        Drawable[] layers = new Drawable[overlays.size() + 1];
        layers[0] = context.getDrawable(baseId);
        for (int i = 0; i < overlays.size(); i++) {
            layers[i + 1] = context.getDrawable(overlays.get(i));
        }
        imageView.setImageDrawable(new LayerDrawable(layers));
    }
}
