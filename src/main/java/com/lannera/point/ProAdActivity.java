/*
 * Full-screen upgrade screen that lists premium features and shows one button whose action depends
 * on subscription state, then returns a result to the activity that called start. On creation it
 * reads price, purchase inventory and the active flag from SubscriptionHelper. When not
 * subscribed, the button shows the parsed price and a tap returns RESULT_OK. When subscribed, the
 * button reads Refresh; a tap stores the purchase payload and the current period's end and start
 * in Preferences, then returns RESULT_REFRESH. Back returns RESULT_CANCELED, and every result
 * carries the "where" extra back.
 */
package com.lannera.point;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.lannera.point.util.GeneratorMath;
import com.lannera.point.util.LocaleHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.Price;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.util.SubscriptionHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ProAdActivity extends FragmentActivity {

    public static final int RESULT_REFRESH = 3;
    public static final int RESULT_LAUNCH_LOGIN = 4;

    /**
     * Static, so it is shared across instances: set true by start and cleared in onDestroy, and
     * read through isVisible.
     */
    private static boolean visible = false;
    private boolean isActive;

    StyleHelper mStyleHelper;

    public static boolean isVisible() {
        return visible;
    }

    /**
     * Launches for a result, tagged with the caller's "where" value that each result intent
     * returns; the flag is set as soon as the launch is requested.
     */
    public static void start(Activity caller, String where, int requestCode) {
        Intent i = new Intent(caller, ProAdActivity.class);
        i.putExtra("where", where);
        caller.startActivityForResult(i, requestCode);
        visible = true;
    }

    /**
     * Supplies the feature list from FEATURE_ITEMS, one row per entry with its icon and text
     * resource.
     */
    private static class ProFeaturesAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        private ProFeaturesAdapter(LayoutInflater inflater) {
            this.mInflater = inflater;
        }

        @Override
        public int getCount() {
            return FEATURE_ITEMS.size();
        }

        @Override
        public FeatureItem getItem(int position) {
            return FEATURE_ITEMS.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = mInflater.inflate(R.layout.pro_feature_list_item, parent, false);

            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView text = (TextView) view.findViewById(R.id.text);

            final FeatureItem feature = getItem(position);
            icon.setImageResource(feature.iconId);
            text.setText(feature.textId);

            return view;
        }
    }

    private static class FeatureItem {
        public final int textId;
        public final int iconId;

        private FeatureItem(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }

    /**
     * Ten fixed rows in display order, each holding a string resource id and a drawable resource
     * id.
     */
    private static final List<FeatureItem> FEATURE_ITEMS = Arrays.asList(
            new FeatureItem(R.string.premium1ExtraDescription2, R.drawable.icon_expert),
            new FeatureItem(R.string.GetProVersionAlert01, R.drawable.icon_tab_exercises),
            new FeatureItem(R.string.GetProVersionAlert02, R.drawable.icon_graph_dark),
            new FeatureItem(R.string.GetProVersionAlert03, R.drawable.icon_timer_settings),
            new FeatureItem(R.string.GetProVersionAlert04, R.drawable.icon_auto_timer),
            new FeatureItem(R.string.GetProVersionAlert06, R.drawable.icon_lock),
            new FeatureItem(R.string.subscriptionPromoString33, R.drawable.icon_save_data),
            new FeatureItem(R.string.subscriptionPromoString4, R.drawable.icon_restore_data),
            new FeatureItem(R.string.GetProVersionAlert08, R.drawable.tab_body_tracker),
            new FeatureItem(R.string.GetProVersionAlert10, R.drawable.icon_no_ads)
    );

    private String where;
    private String price;
    private List<Purchase> proSubInventory;
    /**
     * Only purchases carrying this SKU trigger GeneratorMath on the refresh path.
     */
    private final String STD_PRO_SUBSCRIPTION = "std_pro_subscription3";
    private final String STD_PRO_OLD_SUBSCRIPTION = "std_pro_subscription";

    /**
     * Pattern for the timestamps written to Preferences; onCreate sets its zone to UTC, so stored
     * times do not depend on the device zone.
     */
    SimpleDateFormat syncDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleHelper.onCreate(this, Locale.getDefault().getLanguage());
        // Colour 0 is fully transparent, so the window draws no fill of its own behind the layout.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setContentView(R.layout.dialog_pro_ad);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        syncDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        where = getIntent().getStringExtra("where");
        price = SubscriptionHelper.getInstance(this).getPrice();
        proSubInventory = SubscriptionHelper.getInstance(this).getProInventory();
        isActive = SubscriptionHelper.getInstance(this).isActive();

        ListView listView = (ListView) findViewById(R.id.feature_list);
        listView.setAdapter(new ProFeaturesAdapter(getLayoutInflater()));

        Button button = (Button) findViewById(R.id.google_play_badge);

        mStyleHelper = new StyleHelper(this);

        // Defaults kept if Price.parsePrice throws for any reason; they are only passed to the buy
        // button.
        double buttonPrice = 14.99;
        String currency = "$";

        try {
            buttonPrice = Price.parsePrice(price).getValue();
            currency = Price.parsePrice(price).getCurrency();
        } catch (Exception e) {
            // keep the default price and currency
        }

        Logging.debug("TEST", buttonPrice + ";" + currency);

        // A subscriber sees Refresh instead of a price, and the click handler then takes the
        // refresh path.
        if (isActive) {
            button.setText(getString(R.string.Refresh));
        } else {
            mStyleHelper.setUpBuyButton(button, price, buttonPrice, currency, false);
        }

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("where", where);
                if(isActive) {
                    String purchasePayload = "";
                    long purchaseTime = 0;
                    // Each pass overwrites both values, so the last purchase in the inventory
                    // wins; with an empty inventory the payload is empty and the time is 0, the
                    // epoch.
                    for (Purchase currentSubscription : proSubInventory) {
                        purchasePayload = currentSubscription.getOriginalJson();
                        purchaseTime = currentSubscription.getPurchaseTime();
                    }
                    Preferences.putString("ORIGINAL_JSON", MainActivity.encodePassword(purchasePayload));

                    Date currentDate = new Date();
                    Date purchaseDate = new Date(purchaseTime);

                    Calendar purchaseCalendar = Calendar.getInstance();
                    purchaseCalendar.setTime(purchaseDate);

                    // Steps forward one period at a time from the purchase until past now; because
                    // of >=, a boundary equal to now is also passed. Example: a purchase on the
                    // 15th, a 1-month period and now two months plus five days later give three
                    // steps, landing on the 15th of next month.
                    while (currentDate.compareTo(purchaseCalendar.getTime()) >= 0) {
                        purchaseCalendar.add(Calendar.MONTH, SubscriptionHelper.getInstance(ProAdActivity.this).getMonths());
                    }

                    Logging.debug("FP_SUB_TEST", "Valid until set to "  + syncDateFormat.format(purchaseCalendar.getTime()));
                    Preferences.putString("SUBSCRIPTION_VALID_UNTIL", MainActivity.encodePassword(syncDateFormat.format(purchaseCalendar.getTime())));

                    // The period start is derived back from the end by taking off ten minutes and
                    // then one period, so in the example above it is the 15th of this month minus
                    // ten minutes.
                    purchaseCalendar.add(Calendar.MINUTE, -10);
                    purchaseCalendar.add(Calendar.MONTH, - SubscriptionHelper.getInstance(ProAdActivity.this).getMonths());
                    Preferences.putString("SUBSCRIPTION_PURCHASED_AT", MainActivity.encodePassword(syncDateFormat.format(purchaseCalendar.getTime())));

                    // GeneratorMath runs once per purchase carrying STD_PRO_SUBSCRIPTION, after
                    // the dates above have been stored.
                    for (Purchase currentSubscription : proSubInventory) {

                        if (currentSubscription.getSkus().contains(STD_PRO_SUBSCRIPTION)) {

                            GeneratorMath generatorMath = new GeneratorMath(ProAdActivity.this);
                            generatorMath.calculateStateAndNextDate();
                        }
                    }

                    // The caller tells a refresh apart from a purchase request by this code versus
                    // RESULT_OK.
                    setResult(RESULT_REFRESH, intent);
                } else {
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        visible = false;
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super, which finishes the activity; it still carries
        // "where" back.
        Intent intent = new Intent();
        intent.putExtra("where", where);
        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }
}
