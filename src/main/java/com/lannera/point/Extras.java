/*
 * Lists purchasable items for one category, taken from the fragment's "category" argument, and
 * opens a detail screen for the chosen item. onCreateView checks connectivity, filters the
 * activity's items into sortedItems with populateExtrasWithItems, binds them through
 * populateListView and attaches the click handler with registerClickCallback. The refresh button
 * repeats those steps after a short delay. The adapter reads sortedItems directly, so list
 * positions and item indexes stay in step. The adapter is kept in a static field so refreshAdapter
 * can redraw the list from elsewhere, and onDestroyView releases it when its view goes away.
 */
package com.lannera.point;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lannera.point.util.Logging;
import com.lannera.point.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public class Extras extends BaseFragment
{
	/**
	 * Shared by every instance of this class and holds whichever adapter populateListView built
	 * last, so a newer fragment's adapter replaces an older one's.
	 */
	private static ArrayAdapter<ListViewItem> adapter;

	/**
	 * Backing list for the adapter and the source that click positions index into. It is replaced
	 * with an empty list on each onCreateView and filled only by populateExtrasWithItems.
	 */
	private List<ListViewItem> sortedItems;

	private View refresh;

	private RelativeLayout noConnContainer;

	private LinearLayout mainLayout;

	private FrameLayout progressLayout;

	private ProgressBar extraProgress;

	/**
	 * The SKU constants used in the category filters are compared after toLowerCase, so an item
	 * matches only when its SKU is the all-lowercase form. For example, "three_daysplitExtra"
	 * matches an item SKU of "three_daysplitextra".
	 */
	private final String SKU_TEST_DEFAULT = "android.test.purchased";
	private final String SKU_TEST01 = "test01";
	private final String SKU_TEST02 = "test02";
	private final String SKU_FatBurnerPackage = "fat_burner_package";
	private final String SKU_GymWorkoutPackage = "gym_workout_package";
	private final String SKU_HomeWorkoutPackage = "home_workout_package";
	private final String SKU_RoutinePackage = "routine_package";
	private final String SKU_ByeByeBellyFat = "bb_belly_fat";
	private final String SKU_FatBurnerFun = "fat_burner_fun";
	private final String SKU_3daysSplitHome = "three_daysplithomeExtra";
	private final String SKU_3daysSplit = "three_daysplitExtra";
	private final String SKU_4daysSplitHome = "four_daysplithomeExtra";
	private final String SKU_4daysSplit = "workout1Extra";
	private final String SKU_UltimateFatBurner = "weightlossExtra";
	private final String SKU_ClassicHSTPlan = "hstworkoutExtra";
	private final String SKU_BeachBody = "beachbodyExtra";
	private final String SKU_SixPack = "routine1Extra";
	private final String SKU_PowerArms = "routine2Extra";
	private final String SKU_MuscleShoulders = "RoutineShouldersExtra";
	private final String SKU_MuscleChest = "RoutineChestExtra";
	private final String SKU_WideBack = "RoutineBackExtra";
	private final String SKU_StrongLegs = "RoutineLegsExtra";
	private final String SKU_PERSONAL_WORKOUT = "personal_workout";

	/**
	 * Refers to the adapter built by the most recent populateListView call. It is null until that
	 * has run once and after the view that built it is destroyed; calling this then does nothing.
	 */
	public static void refreshAdapter()
	{
		if ( adapter != null )
		{
			adapter.notifyDataSetChanged();
		}
	}

	private List<String> skuList;

	private ListView extras;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
	{
		View rootView = inflater.inflate( R.layout.extras, container, false );

		sortedItems = new ArrayList<>();

		mainLayout = (LinearLayout) rootView.findViewById( R.id.llExtrasMainLayout );
		progressLayout = (FrameLayout) rootView.findViewById( R.id.flExtrasProgressLaoyut );
		extraProgress = (ProgressBar) rootView.findViewById( R.id.pbExtrasProgress );

		skuList = new ArrayList<>();

		extras = (ListView) rootView.findViewById( R.id.lvExtras );

		noConnContainer = (RelativeLayout) rootView.findViewById( R.id.rlExtrasNoConnectionContainer );

		refresh = rootView.findViewById( R.id.bExtrasRefresh );

		// Refresh waits 150 ms on a background thread and then rechecks connectivity on the UI
		// thread. A non-cancelable progress dialog stays up during the wait.
		refresh.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				final Activity activity = getActivity();
				final ProgressDialog mDialog = new ProgressDialog( activity, R.style.ThemeTransparentProgressDialog );
				mDialog.setCancelable(false);
				mDialog.setIndeterminate( true );
				mDialog.show();

				Thread timeout = new Thread( new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							Thread.sleep( 150 );
						}
						catch ( InterruptedException e )
						{
							e.printStackTrace();
						}

						activity.runOnUiThread( new Runnable()
						{

							@Override
							public void run()
							{
								// The fragment may have been detached during the delay, so this
								// returns before touching its views or arguments.
								if ( !isAdded() )
								{
									return;
								}

								if ( isOnline() )
								{
									extras.setVisibility( View.VISIBLE );
									noConnContainer.setVisibility( View.GONE );

									// Items are filtered again only when the list is empty, so a
									// refresh after a successful load just rebinds the same items.
									if ( sortedItems.isEmpty() )
									{
										populateExtrasWithItems();
									}

									populateListView();

									registerClickCallback();

								}
								else
								{
									extras.setVisibility( View.GONE );
									noConnContainer.setVisibility( View.VISIBLE );

								}
								
								mDialog.dismiss();
							}
						} );
					}
				} );

				timeout.start();
			}
		} );

		// sortedItems was replaced with an empty list a few lines above, so on this online path
		// the filter below always runs.
		if ( isOnline() )
		{
			extras.setVisibility( View.VISIBLE );
			noConnContainer.setVisibility( View.GONE );

			// Check if sorted list has items
			if ( sortedItems.isEmpty() )
			{
				try
				{
					if ( !isAdded() )
					{
						extras.setVisibility( View.GONE );
						noConnContainer.setVisibility( View.VISIBLE );
					}
				}
				catch ( java.lang.IllegalStateException exception )
				{
					extras.setVisibility( View.GONE );
					noConnContainer.setVisibility( View.VISIBLE );
					exception.printStackTrace();
				}

				populateExtrasWithItems();
			}

			populateListView();

			registerClickCallback();

		}
		else
		{
			// Visibility of listView and no Connection Container
			extras.setVisibility( View.GONE );
			noConnContainer.setVisibility( View.VISIBLE );

		}

		// For the subs and personal categories, the first filtered item is opened straight away,
		// and nothing opens when no item matched. The "category" argument must be present, because
		// a null value fails on equals here and on the switch in populateExtrasWithItems.
		if ( ( getArguments().getString( "category" ).equals( "subs" ) ||
				getArguments().getString( "category" ).equals( "personal" ) ) && !sortedItems.isEmpty() )
		{
			// Index 0 is passed as the item position, which is the same value a click on the first
			// row would pass.
			ExtraDetailView newFragment = ExtraDetailView.newInstance( sortedItems.get( 0 ).getSku(),
					sortedItems.get( 0 ).getText(), sortedItems.get( 0 ).getInfo(), sortedItems.get( 0 ).getIconId1(), sortedItems.get( 0 ).getImageId(), sortedItems.get( 0 ).getPrice(), sortedItems
							.get( 0 ).getHasPurchase(), 0, sortedItems.get( 0 ).getPercent(), getArguments().getString( "category" ) );

			// The tablet and phone branches differ only in the third argument passed to
			// pushFragments.
			if ( ScreenUtils.isTablet( getActivity() ) )
			{
				mainActivity.pushFragments( "4", newFragment, false, true, "ExtraDetailView", "" );
			}
			else
			{
				mainActivity.pushFragments( "4", newFragment, true, true, "ExtraDetailView", "" );
			}
		}

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The static adapter is cleared only when it is the one bound to this fragment's list.
		// This way, destroying an older view does not drop the adapter of a newer instance.
		if ( extras != null && adapter != null && extras.getAdapter() == adapter )
		{
			adapter = null;
		}
	}

	/**
	 * A network that is still connecting counts as online, and a null active network means
	 * offline.
	 */
	public boolean isOnline()
	{
		ConnectivityManager cm = (ConnectivityManager) mainActivity.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo netInfo = cm.getActiveNetworkInfo();

		return ( netInfo != null && netInfo.isConnectedOrConnecting() );
	}

	private void registerClickCallback()
	{
		// position indexes sortedItems directly. This holds because the adapter is built over that
		// same list and adds no header rows.
		extras.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick( AdapterView<?> parent, View viewClicked, int position, long id )
			{
				ExtraDetailView newFragment = ExtraDetailView.newInstance( sortedItems.get( position ).getSku(),
						sortedItems.get( position ).getText(), sortedItems.get( position ).getInfo(), sortedItems.get( position ).getIconId1(), sortedItems.get( position ).getImageId(), sortedItems
								.get( position ).getPrice(),
						sortedItems.get( position ).getHasPurchase(), position, sortedItems.get( position ).getPercent(), getArguments().getString( "category" ) );

				mainActivity.pushFragments( "4", newFragment, true, true, "ExtraDetailView", "" );
			}
		} );
	}

	private void populateListView()
	{
		Logging.debug( "TEST", "Populating listview from extra item list" );

		// A new adapter is created on each call and stored in the static field, which is the one
		// refreshAdapter later notifies.
		adapter = new MyListAdapter();
		extras.setAdapter( adapter );
		noConnContainer.setVisibility( View.GONE );
		progressLayout.setVisibility( View.GONE );
		extras.setVisibility( View.VISIBLE );
		mainLayout.setVisibility( View.VISIBLE );

		adapter.notifyDataSetChanged();

	}

	/**
	 * Clears sortedItems and refills it with the activity's items whose SKU belongs to the current
	 * category, keeping their source order. An unrecognised category leaves the list empty.
	 * personal_workout is included in the gym, home and personal categories.
	 */
	private void populateExtrasWithItems()
	{
		String category = getArguments().getString( "category" );

		sortedItems.clear();

		switch ( category )
		{
			case "subs":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					if ( item.getSku().equals( "SKU_PRO_VERSION" ))
					{
						sortedItems.add( item );
					}
				}

				break;

			case "packs":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					if ( item.getSku().equals( "fat_burner_package" ) ||
							item.getSku().equals( "gym_workout_package" ) ||
							item.getSku().equals( "home_workout_package" ) ||
							item.getSku().equals( "routine_package" ) )
					{
						sortedItems.add( item );
					}
				}

				break;

			case "gym":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					Logging.debug( "TEST", item.getSku() );

					// Constants are lowercased before the comparison, so "workout1Extra" matches
					// an item SKU of "workout1extra".
					if ( item.getSku().equals( "personal_workout" ) ||
							item.getSku().equals( SKU_3daysSplit.toLowerCase() ) ||
							item.getSku().equals( SKU_BeachBody.toLowerCase() ) ||
							item.getSku().equals( SKU_ClassicHSTPlan.toLowerCase() ) ||
							item.getSku().equals( SKU_FatBurnerFun.toLowerCase() ) ||
							item.getSku().equals( SKU_4daysSplit.toLowerCase() ) )
					{
						Logging.debug( "TEST", "adding " + item.getSku() + " to local extras items" );
						sortedItems.add( item );
					}
				}

				break;

			case "home":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					if ( item.getSku().equals( "personal_workout" ) ||
							item.getSku().equals( SKU_3daysSplitHome.toLowerCase() ) ||
							item.getSku().equals( SKU_4daysSplitHome.toLowerCase() ) ||
							item.getSku().equals( SKU_UltimateFatBurner.toLowerCase() ) ||
							item.getSku().equals( SKU_ByeByeBellyFat.toLowerCase() ) )
					{
						sortedItems.add( item );
					}
				}

				break;

			case "routine":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					if ( item.getSku().equals( SKU_SixPack.toLowerCase() ) ||
							item.getSku().equals( SKU_PowerArms.toLowerCase() ) ||
							item.getSku().equals( SKU_MuscleShoulders.toLowerCase() ) ||
							item.getSku().equals( SKU_MuscleChest.toLowerCase() ) ||
							item.getSku().equals( SKU_WideBack.toLowerCase() ) ||
							item.getSku().equals( SKU_StrongLegs.toLowerCase() ) )
					{
						sortedItems.add( item );
					}
				}

				break;

			case "personal":

				for ( ListViewItem item : mainActivity.getExtrasItems() )
				{
					if ( item.getSku().equals( "personal_workout" ) )
					{
						sortedItems.add( item );
					}
				}

				break;
		}

	}

	/**
	 * Wraps sortedItems itself, so changes to that list appear after notifyDataSetChanged. Rows
	 * from position 23 onward are disabled and drawn hidden, which caps the visible list at 23
	 * rows. For example, with 25 items, positions 23 and 24 become GONE views.
	 */
	class MyListAdapter extends ArrayAdapter<ListViewItem>
	{
		public MyListAdapter()
		{
			super( getActivity(), R.layout.extraslistitem, sortedItems );
		}

		@Override
		public boolean isEnabled( int position )
		{
			// if list view has more than 22 items, disables list items at position
			// 23 and over
			if ( position >= 23 )
			{
				return false;
			}
			else
			{
				// Separator rows (getisBoolSep true) act as headers and are never clickable.
				return !sortedItems.get( position ).getisBoolSep();
			}
		}

		@Override
		public View getView( int position, View convertView, ViewGroup parent )
		{
			View itemView;

			// Hidden rows inflate the layout type of the item at index 22, the last visible row,
			// rather than the layout of their own item.
			if ( position >= 23 )
			{
				int layoutId = !sortedItems.get( 22 ).getisBoolSep() ? R.layout.extraslistitem : R.layout.subheader_list_item;
				itemView = getActivity().getLayoutInflater().inflate( layoutId, parent, false );
				itemView.setVisibility( View.GONE );
				return itemView;
			}

			ListViewItem currentPosition = sortedItems.get( position );

			int layoutId = !currentPosition.getisBoolSep() ? R.layout.extraslistitem : R.layout.subheader_list_item;
			// convertView is not reused, so every call inflates a new row.
			itemView = getActivity().getLayoutInflater().inflate( layoutId, parent, false );
			itemView.setBackgroundResource( mStyleHelper.getListItemBackgroundResource() );

			if ( currentPosition.getisBoolSep() )
			{
				// Separator rows replace the list-item background set above with a transparent
				// one.
				itemView.setBackgroundColor( Color.TRANSPARENT );
				TextView text = (TextView) itemView.findViewById( R.id.text );
				mStyleHelper.setTextViewStyle( text, 18f, 0 );
				text.setText( currentPosition.getText() );

			}
			else
			{
				ImageView iconView = (ImageView) itemView.findViewById( R.id.ivExtrasViewIcon );
				TextView itemText = (TextView) itemView.findViewById( R.id.tvExtrasViewItemText );
				mStyleHelper.setTextViewStyle( itemText, 17f, 0 );
				itemText.setTextColor( mStyleHelper.getPrimaryTextColor() );

				TextView itemPercent = (TextView) itemView.findViewById( R.id.tvExtrasViewItemPercent );
				mStyleHelper.setTextViewStyle( itemPercent, 17f, 0 );

				itemText.setText( currentPosition.getText() );
				iconView.setImageResource( currentPosition.getIconId1() );

				// If there is a percentage to show, show it
				if ( currentPosition.getPercent() != 0 )
				{
					itemPercent.setVisibility( View.VISIBLE );
					// A percent of 15 is shown as "- 15%", and a percent of zero hides the view.
					itemPercent.setText( "- " + currentPosition.getPercent() + "%" );
				}
				else
				{
					itemPercent.setVisibility( View.GONE );
				}
			}

			Logging.debug( "TEST", "Finishing view" );

			return itemView;
		}
	}
}
