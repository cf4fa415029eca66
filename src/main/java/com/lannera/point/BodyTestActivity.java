/*
 * Hosts an eight-page questionnaire shown in a pager that cannot be swiped, with a dot indicator.
 * Pages move only when nextFragment is called. The activity is started for a result with request
 * code 1449, and it reacts to results returned to it by storing purchase flags in Preferences. A
 * static singlePurchase flag, set by one start overload, changes which fragment the last page
 * builds.
 */
package com.lannera.point;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.lannera.point.body.BodyTestFragment1;
import com.lannera.point.body.BodyTestFragment2;
import com.lannera.point.body.BodyTestFragment3;
import com.lannera.point.body.BodyTestFragment4;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;

import java.util.Locale;

import me.relex.circleindicator.CircleIndicator;

public class BodyTestActivity extends FragmentActivity {

    private BodyTestAdapter adapter;
    private SmoothViewPager bodyPager;
    /**
     * Static, so it outlives any single activity. start(Activity) leaves it at whatever value an
     * earlier call set.
     */
    private static boolean singlePurchase = false;

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, BodyTestActivity.class);
        activity.startActivityForResult(intent, 1449);
    }

    public static void start(Activity activity, boolean isSinglePurchase) {
        Intent intent = new Intent(activity, BodyTestActivity.class);
        singlePurchase = isSinglePurchase;
        activity.startActivityForResult(intent, 1449);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, ahead of any layout inflation.
        ScreenUtils.checkIfTabletAndSetOrientation(this);
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());

        setContentView(R.layout.layout_activity_body_test);

        adapter = new BodyTestAdapter(getSupportFragmentManager());
        bodyPager = (SmoothViewPager) findViewById(R.id.vpBodyPager);

        setUpInterface();

        bodyPager.setAdapter(adapter);
        // With swiping off, the user can move on only through nextFragment.
        bodyPager.setPagingEnabled(false);

        CircleIndicator circleIndicator = findViewById(R.id.indicatorBody);
        // Attached after setAdapter, so the indicator can read the eight pages to draw its dots.
        circleIndicator.setViewPager(bodyPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any of these three result codes is stored as BW_PURCHASE_OK, marks the subscription as
        // purchased and closes this activity.
        if (resultCode == 11111 ||
                resultCode == 33333 ||
                resultCode == 66666) {
            Preferences.putInt("BW_PURCHASE_OK", resultCode);
            Preferences.putBoolean("BW_SUB_PURCHASED", true);
            finish();
        } else {
            // Code 0 is Activity.RESULT_CANCELED; the purchase flag is cleared and MainActivity
            // shows an interstitial.
            if (resultCode == 0) {
                Preferences.putBoolean("BW_SUB_PURCHASED", false);
                MainActivity.showInterstitional();
            }
        }
    }

    private void setUpInterface() {
    }

    public void nextFragment() {
        // Moves forward one page unless the current index is 8. The adapter's pages are indexed 0
        // to 7.
        if (bodyPager.getCurrentItem() != 8) bodyPager.setCurrentItem(bodyPager.getCurrentItem() + 1);
    }

    public class BodyTestAdapter extends FragmentStatePagerAdapter {

        public BodyTestAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(final int position) {
            // Pages 0, 3 and 7 reuse BodyTestFragment1 with first arguments 0, 1 and 2. Pages 4 to
            // 6 use BodyTestFragment4 with 0, 1 and 2. Any other position returns null.
            switch (position) {
                case 0:
                    return BodyTestFragment1.newInstance(0, false);
                case 1:
                    return BodyTestFragment2.newInstance(0);
                case 2:
                    return BodyTestFragment3.newInstance();
                case 3:
                    return BodyTestFragment1.newInstance(1, false);
                case 4:
                    return BodyTestFragment4.newInstance(0);
                case 5:
                    return BodyTestFragment4.newInstance(1);
                case 6:
                    return BodyTestFragment4.newInstance(2);
                case 7:
                    // Only the second argument differs: it is true when the activity was started
                    // as a single purchase.
                    if (singlePurchase) {
                      return BodyTestFragment1.newInstance(2, true);
                    } else {
                      return BodyTestFragment1.newInstance(2, false);
                    }
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            return 8;
        }
    }
}
