/*
 * Shows a "more" menu as a divider-free ListView with one row per entry of a fixed item list, each
 * row built from a shared layout with a label and an icon. Row styling follows the current theme
 * through StyleHelper: in dark theme the separator and the icon are tinted with the primary text
 * colour. A tap on a row's clickable area passes the row position to onListItemClick, which pushes
 * the matching fragment onto the activity's tab "4" stack. Position 2 shows a subscription dialog
 * instead of the profile when the LOGGED_IN preference is false.
 */
package com.lannera.point;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lannera.point.util.Preferences;
import com.lannera.point.util.StyleHelper;

import java.util.Arrays;
import java.util.List;

public class MoreFragment extends BaseFragment {

	/**
	 * Row order here fixes the positions onListItemClick switches on: position 0 opens extras and
	 * position 1 opens settings.
	 */
	private static final List<MoreItem> FEATURE_ITEMS = Arrays.asList(
            new MoreItem(R.string.Extras, R.drawable.nav_item_extras_default),
            new MoreItem(R.string.Settings, R.drawable.nav_item_settings_default)
	);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code, so container must not be null here because its context is
        // read. setDivider(null) removes the ListView's own lines, since each row draws its own
        // separator.
        ListView lv = new ListView(container.getContext());
        lv.setDivider(null);
        lv.setAdapter(new MoreItemAdapter(inflater, getActivity()));
        return lv;
    }

    // menu item clicked
    private void onListItemClick(int position) {
        switch (position) {
            case 0:
                ExtrasCategories fragment = new ExtrasCategories();
                mainActivity.pushFragments("4", fragment, true, true, "ExtrasFragment", getString(R.string.Extras));
                break;
            case 1:
				Settings nextFragment = new Settings();
				mainActivity.pushFragments("4", nextFragment, true, true, "SettingsFragment", getString(R.string.Settings));
                break;
            case 2:
            	// The profile needs a login; the preference defaults to false, so an unset flag
            	// counts as logged out.
            	if (!Preferences.getBoolean("LOGGED_IN", false)) {
        			mainActivity.showSubscriptionAlertDialog();
                } else {
                    Profile myProfileFragment = new Profile();
					mainActivity.pushFragments("4", myProfileFragment, true, true, "ProfileFragment", getString(R.string.profile));
                }

                break;
        }
    }

    /**
     * Immutable pair of a string resource id and a drawable resource id for one row.
     */
    private static class MoreItem {
        public final int textId;
        public final int iconId;

        private MoreItem(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }

    private class MoreItemAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

		private Context ctx;
		
		private StyleHelper mStyleHelper;
        
        /**
         * One StyleHelper is built per adapter and reused for every row it binds.
         */
        private MoreItemAdapter(LayoutInflater inflater, Context context) {
            mInflater = inflater;
            this.ctx = context;
            mStyleHelper = new StyleHelper(context);
        }

        @Override
        public int getCount() {
            return FEATURE_ITEMS.size();
        }

        @Override
        public MoreItem getItem(int position) {
            return FEATURE_ITEMS.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.more_tab_list_item, parent, false);
            }
            
            // Every row except the last gets its separator indented by 60, in the unit
            // StyleHelper.leftMargin uses. For example, with two items only position 0 qualifies,
            // since 0 + 1 < 2 but 1 + 1 is not.
            if(position + 1 < FEATURE_ITEMS.size()) {
            	mStyleHelper.leftMargin(convertView.findViewById(R.id.separator), 60);
            }
            
            View separatorView = convertView.findViewById(R.id.separator);
            if (mStyleHelper.isDarkTheme()) {
            	separatorView.getBackground().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            }
            
            convertView.setBackgroundResource(mStyleHelper.getListItemBackgroundResource());
            
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            textView.setTextColor(mStyleHelper.getPrimaryTextColor());

            MoreItem item = getItem(position);
            textView.setText(item.textId);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            icon.setImageResource(item.iconId);

            // The else branch clears any filter, because a recycled view, or a drawable sharing
            // state with one loaded from the same resource, can still carry a tint from an earlier
            // bind.
            if (mStyleHelper.isDarkTheme()) {
            	icon.getDrawable().setColorFilter(mStyleHelper.getPrimaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            }else{
            	icon.getDrawable().clearColorFilter();
            }

            // Clicks are taken on an inner view rather than through ListView item clicks. The
            // listener is replaced on each bind, so a recycled view reports its current position.
            View clickableView = convertView.findViewById(R.id.clickable_view);
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onListItemClick(position);
                }
            });

            return convertView;
        }
    }
}
