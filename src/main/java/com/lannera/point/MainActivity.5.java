package com.lannera.point;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import com.lannera.point.util.Logging;
import com.lannera.point.util.Preferences;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.MessageClient;
import java.util.HashMap;
import java.util.Stack;

public class MainActivity extends AppCompatActivity implements DataClient.OnDataChangedListener,
												MessageClient.OnMessageReceivedListener,
												CapabilityClient.OnCapabilityChangedListener{

	/**
	 * Shared by all instances; tracks the selected tab and keys mStacks and mTitles as "0" to "4".
	 */
	public static int pageNum = 0;

	private LogViewViewPager mLogPager;

	private static int versionId;

	private static boolean movedToGraph = false;

	/**
	 * One fragment stack per tab, keyed by the tab index as text; the top element is the fragment
	 * on screen.
	 */
	private HashMap<String, Stack<Fragment>> mStacks;
	/**
	 * One title stack per tab, kept parallel to mStacks.
	 */
	private HashMap<String, Stack<String>> mTitles;

	private static SmoothViewPager viewPager;
	private Fragment currentFragment;

	private int mLastPage;

	private AdView adView;
	private Toolbar appBar;
	private String passedPackage;
	private TextView toolbarTitleTextView, toolbarSubtitleTextView;
	private ViewGroup toolbarTitleSubtitleGroupView;

	private LinearLayout exerciseLl, logsLl, logsForWorkoutLl, exerciseDateTimer, logsDateTimer, logsForWoLogsTimer;
	private ImageButton currentExercisePauseButton, currentLogPauseButton, currentLogsForWorkoutPauseButton;
	private Button currentLogButton, currentLogsForWorkoutLogButton, currentExerciseLogButton;

	public static int getVersionId() {
		return versionId;
	}

	public static void setVersionId(int version) {
		versionId = version;
	}

	public void setLogPager(LogViewViewPager mLogPager) {
		this.mLogPager = mLogPager;
	}

	public LogViewViewPager getLogPager() {
		return mLogPager;
	}

	public static void setMovedToGraph(boolean value) {
		movedToGraph = value;
	}

	public static boolean getMovedToGraph() {
		return movedToGraph;
	}
	/**
	 * Returns false when there is no active network.
	 */
	public boolean isOnline() {
		ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	// Inserts the workouts of a purchased package or single item; for packages, workouts already present are skipped
	private void insertSkuWorkout(String packId) {
		IAPInsertHelper iapHelper = new IAPInsertHelper(this);
		DBAdapter db = new DBAdapter(this);

		// Every package branch reuses one cursor and rewinds it with moveToFirst before each scan.
		// An empty table leaves the cursor after the last row at once, so every workout of the
		// pack is inserted.
		if (packId.equals("fat_burner_package")) {
			boolean hasWeightLossWorkout = false;
			boolean hasFatBurnerFunWorkout = false;
			boolean hasByeByeFatWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				// Column 2 is compared with the localized name from resources, so a workout
				// renamed by the user no longer counts as present and is inserted again.
				if (c.getString(2).equals(getResources().getString(R.string.weightlossExtraName))) {
					hasWeightLossWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasWeightLossWorkout) {
				iapHelper.insertFatLossWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.femaleFatBurnerGymExtraName))) {
					hasFatBurnerFunWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasFatBurnerFunWorkout) {
				iapHelper.insertFatBurnerFunWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				// This workout belongs to both this pack and the home pack, so buying both packs
				// adds it only once.
				if (c.getString(2).equals(getResources().getString(R.string.weightlosshomeExtraShortName))) {
					hasByeByeFatWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasByeByeFatWorkout) {
				iapHelper.insertByeByeFatWorkout();
			}
			db.close();
		}
		else if (packId.equals("home_workout_package")) {
			boolean has3dayHomeWorkout = false;
			boolean has4dayHomeWorkout = false;
			boolean hasByeByeFatWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.three_daysplithomeExtraName))) {
					has3dayHomeWorkout = true;
				}
				c.moveToNext();
			}

			if (!has3dayHomeWorkout) {
				iapHelper.insert3daysplithome();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.four_daysplithomeExtraName))) {
					has4dayHomeWorkout = true;
				}
				c.moveToNext();
			}

			if (!has4dayHomeWorkout) {
				iapHelper.insert4DaySplitHome();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.weightlosshomeExtraShortName))) {
					hasByeByeFatWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasByeByeFatWorkout) {
				iapHelper.insertByeByeFatWorkout();
			}
			db.close();
		}
		else if (packId.equals("gym_workout_package")) {
			boolean has3dayGymWorkout = false;
			boolean has4dayGymWorkout = false;
			boolean hasBeachBodyWorkout = false;
			boolean hasHstWorkout = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.three_daysplitExtraName))) {
					has3dayGymWorkout = true;
				}
				c.moveToNext();
			}

			if (!has3dayGymWorkout) {
				iapHelper.insert3daysplitgym();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.workout1ExtraShortName))) {
					has4dayGymWorkout = true;
				}
				c.moveToNext();
			}

			if (!has4dayGymWorkout) {
				iapHelper.insert4DaySplitGym();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.beachbodyExtraName))) {
					hasBeachBodyWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasBeachBodyWorkout) {
				iapHelper.insertBeachBodyWorkout();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.hstworkoutExtraName))) {
					hasHstWorkout = true;
				}
				c.moveToNext();
			}

			if (!hasHstWorkout) {
				iapHelper.insertHSTworkout();
			}
			db.close();
		}
		else if (packId.equals("routine_package")) {
			boolean hasSixPackRoutine = false;
			boolean hasPowerArmsRoutine = false;
			boolean hasRoutineShoulders = false;
			boolean hasRoutineChest = false;
			boolean hasRoutineBack = false;
			boolean hasRoutineLegs = false;

			db.open();
			Cursor c = db.getAllWorkouts();
			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.routine1ExtraName))) {
					hasSixPackRoutine = true;
				}
				c.moveToNext();
			}

			if (!hasSixPackRoutine) {
				iapHelper.insertSixPackRoutine();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.routine2ExtraName))) {
					hasPowerArmsRoutine = true;
				}
				c.moveToNext();
			}

			if (!hasPowerArmsRoutine) {
				iapHelper.insertPowerArmsRoutine();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineShouldersExtraName))) {
					hasRoutineShoulders = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineShoulders) {
				iapHelper.insertRoutineShoulders();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineChestExtraName))) {
					hasRoutineChest = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineChest) {
				iapHelper.insertRoutineChest();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineBackExtraName))) {
					hasRoutineBack = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineBack) {
				iapHelper.insertRoutineBack();
			}

			c.moveToFirst();

			while (!c.isAfterLast()) {
				if (c.getString(2).equals(getResources().getString(R.string.RoutineLegsExtraName))) {
					hasRoutineLegs = true;
				}
				c.moveToNext();
			}

			if (!hasRoutineLegs) {
				iapHelper.insertRoutineLegs();
			}
			db.close();
		}
		else if (packId.equals("fat_burner_fun")) {
			iapHelper.insertFatBurnerFunWorkout();
		}
		else if (packId.equals("bb_belly_fat")) {
			iapHelper.insertByeByeFatWorkout();
		}
		else if (packId.equals("three_daysplithomeextra")) {
			iapHelper.insert3daysplithome();
		}
		else if (packId.equals("three_daysplitextra")) {
			iapHelper.insert3daysplitgym();
		}
		else if (packId.equals("four_daysplithomeextra")) {
			iapHelper.insert4DaySplitHome();
		}
		else if (packId.equals("workout1extra")) {
			iapHelper.insert4DaySplitGym();
		}
		else if (packId.equals("weightlossextra")) {
			iapHelper.insertFatLossWorkout();
		}
		else if (packId.equals("hstworkoutextra")) {
			iapHelper.insertHSTworkout();
		}
		else if (packId.equals("beachbodyextra")) {
			iapHelper.insertBeachBodyWorkout();
		}
		else if (packId.equals("routine1extra")) {
			iapHelper.insertSixPackRoutine();
		}
		else if (packId.equals("routine2extra")) {
			iapHelper.insertPowerArmsRoutine();
		}
		else if (packId.equals("routineshouldersextra") || packId.equals("routineshouldersextra1")) {
			iapHelper.insertRoutineShoulders();
		}
		else if (packId.equals("routinechestextra")) {
			iapHelper.insertRoutineChest();
		}
		else if (packId.equals("routinebackextra")) {
			iapHelper.insertRoutineBack();
		}
		else if (packId.equals("routinelegsextra")) {
			iapHelper.insertRoutineLegs();
		}
	}

	/**
	 * PAGE_COUNT must match the cases in getItem; a position outside 0 to 4 yields null.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		final int PAGE_COUNT = 5;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Records the fragment the pager treats as current, before the base class updates its
			// own state.
			currentFragment = (Fragment) object;

			super.setPrimaryItem(container, position, object);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new ExercisesContainer();
				case 1:
					return new WorkoutContainer();
				case 2:
					return new LogsContainer();
				case 3:
					return new BodyTrackerContainer();
				case 4:
					return new MoreContainer();
			}
			return null;
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	public void setCurrentTab(int tabNum) {
		viewPager.setCurrentItem(tabNum);
	}

	public int getCurrentTab() {
		return viewPager.getCurrentItem();
	}

	public SmoothViewPager getPager() {
		return viewPager;
	}

	public Fragment getCurrentFragment() {
		return currentFragment;
	}

	public void setCurrentTitle() {
		// Throws if the current tab's title stack is empty.
		updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());
	}

	/**
	 * Replaces the top title of the current tab instead of pushing one, so the stack depth stays
	 * in step with mStacks.
	 */
	public void changeCurrentTitle(String title) {
		Stack<String> ll = mTitles.get(String.valueOf(pageNum));
		ll.pop();
		ll.push(title);
		updateTitle(title);
	}

	public void updateTitle(String title) {
		// "Bench\nPress" shows title "Bench" and subtitle "Press". Text after a second break is
		// ignored, and the part after the first break must be non-empty, since split drops
		// trailing empty strings.
		if (title.contains("\n")) {
			// Clears the built-in title so it doesn't show over the custom title and subtitle
			// views.
			appBar.setTitle("");

			String[] separatedText = title.split("\n");

			toolbarTitleSubtitleGroupView.setVisibility(View.VISIBLE);

			toolbarTitleTextView.setText(separatedText[0].trim());
			toolbarSubtitleTextView.setText(separatedText[1].trim());
		}
		else {
			toolbarTitleSubtitleGroupView.setVisibility(View.GONE);
			appBar.setTitle(title);
		}
	}

	public BaseFragment getCurrentDetails(int index) {
		return (BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement();
	}

	private void setUpPager() {
		// Five pages are kept alive, which covers all pages beside the visible one, so no
		// container or its fragment stack is rebuilt on tab switches.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(new MainActivity.ViewPagerAdapter(getSupportFragmentManager()));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
								  int positionOffsetPixels) {
				// This runs on every scroll frame. It reads the tab from pageNum, which
				// onPageSelected updates, not from position.
				if (Preferences.getBoolean("SYNC_RUNNING")) {
					if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof LogViewViewPager) {
						appBar.setPadding(calculatePixels(40),
							appBar.getPaddingTop(),
							appBar.getPaddingRight(),
							appBar.getPaddingBottom());
					}
					else {
						appBar.setPadding(calculatePixels(25),
							appBar.getPaddingTop(),
							appBar.getPaddingRight(),
							appBar.getPaddingBottom());
					}
				}
				updateTitle(mTitles.get(String.valueOf(pageNum)).lastElement());

				// Ads are hidden on page 2. Elsewhere they are only shown when versionId is 0, the
				// device is online and passedPackage differs. passedPackage must be non-null by
				// then.
				if (position == 2) {
					if (adView != null) {
						adView.setVisibility(View.GONE);
					}
				}
				else {
					if (getVersionId() == 0 && (isOnline()) && (!passedPackage.equals("com.underground.fitness.point"))) {
						if (adView != null) {
							adView.setVisibility(View.VISIBLE);
						}
					}
				}

				BaseFragment l = (BaseFragment) mStacks.get(String.valueOf(pageNum)).lastElement();

				if (l.getIsEditing()) {
					if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof Workouts) {
						startActionMode(R.string.Done);
					}
					else {
						startActionMode(R.string.Save);
					}
				}
				else {
					finishActionMode();
				}

				// Sync is held off while the top fragment of the current tab is an exercise add or
				// edit view, and released as soon as it is not.
				if (mStacks.get(String.valueOf(pageNum)).lastElement() instanceof ExerciseAddEditView ||
					mStacks.get(String.valueOf(pageNum)).lastElement() instanceof ExerciseAddView) {
					Preferences.putBoolean("PREVENT_SYNC", true);
				}
				else {
					Preferences.putBoolean("PREVENT_SYNC", false);
				}
			}

			@Override
			public void onPageSelected(int position) {
				// pageNum keys every stack and title lookup, so it must be set before anything
				// below reads those maps.
				pageNum = viewPager.getCurrentItem();

				supportInvalidateOptionsMenu();

				if (pageNum == 0) {
					if (currentExercisePauseButton != null) {
						if (getIsTimerPaused()) {
							currentExercisePauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentExercisePauseButton.setImageResource(R.drawable.selector_button_pause);
						}

						if (exerciseLl != null) {
							if (isWorkoutTimerRunning()) {
								if (exerciseLl.getVisibility() != View.VISIBLE) {
									exerciseLl.setVisibility(View.VISIBLE);
									exerciseDateTimer.setVisibility(View.GONE);
								}
							}
							else {
								// When no workout timer runs, the timer label is reset and the
								// date row is shown in its place.
								if (currentExerciseLogButton != null) {
									currentExerciseLogButton.setText("00:00:00");
								}
								if (exerciseLl != null) {
									if (exerciseLl.getVisibility() != View.GONE) {
										exerciseLl.setVisibility(View.GONE);
										exerciseDateTimer.setVisibility(View.VISIBLE);
									}
								}
							}
						}
					}
				}
				else if (pageNum == 1) {
					if (currentLogPauseButton != null) {
						if (getIsTimerPaused()) {
							currentLogPauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentLogPauseButton.setImageResource(R.drawable.selector_button_pause);
						}
					}


					if (logsLl != null) {
						if (isWorkoutTimerRunning()) {
							if (logsLl.getVisibility() != View.VISIBLE) {
								logsLl.setVisibility(View.VISIBLE);
								logsDateTimer.setVisibility(View.GONE);
							}
						}
						else {
							if (currentLogButton != null) {
								currentLogButton.setText("00:00:00");
							}
							if (logsLl != null) {
								if (logsLl.getVisibility() != View.GONE) {
									logsLl.setVisibility(View.GONE);
									logsDateTimer.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				}
				else if (pageNum == 2) {
					if (currentLogsForWorkoutPauseButton != null) {
						if (getIsTimerPaused()) {
							currentLogsForWorkoutPauseButton.setImageResource(R.drawable.selector_button_play);
						}
						else {
							currentLogsForWorkoutPauseButton.setImageResource(R.drawable.selector_button_pause);
						}
					}

					if (logsForWorkoutLl != null) {
						if (isWorkoutTimerRunning()) {
							if (logsForWorkoutLl.getVisibility() != View.VISIBLE) {
								logsForWorkoutLl.setVisibility(View.VISIBLE);
								logsForWoLogsTimer.setVisibility(View.GONE);
							}
						}
						else {
							if (currentLogsForWorkoutLogButton != null) {
								currentLogsForWorkoutLogButton.setText("00:00:00");
							}
							if (logsForWorkoutLl != null) {
								if (logsForWorkoutLl.getVisibility() != View.GONE) {
									logsForWorkoutLl.setVisibility(View.GONE);
									logsForWoLogsTimer.setVisibility(View.VISIBLE);
								}
							}
						}
					}

					// This counts each time page 2 is selected. The rater appears on the 5th, 10th
					// and 15th opening; for example, a stored count of 4 becomes 5 and shows it.
					Preferences.putInt("RATE_OPEN_LOGS_COUNT", Preferences.getInt("RATE_OPEN_LOGS_COUNT", 0) + 1);

					int logsOpened = Preferences.getInt("RATE_OPEN_LOGS_COUNT", 0);
					if (logsOpened == 5 || logsOpened == 10 || logsOpened == 15) {
						showAppRater();
					}
				}

				if (position == 1) {
					if (mStacks.get("1").size() != 0) {
						if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
							stopScroll();
						}
					}
				}

				// Scrolling stays stopped only while tab 1 shows LogViewViewPager; any other tab
				// turns it back on.
				if (position != 1) {
					doScroll();
				}


				// mLastPage still holds the previous page here, so sync starts when the user
				// leaves tab 1 while LogViewViewPager is on top. It is then updated for the next
				// change.
				if (mLastPage == 1) {
					if (mStacks.get("1").lastElement() instanceof LogViewViewPager) {
						startSyncTask();
					}
				}
				mLastPage = position;

				Logging.debug("TEST", "Pagenum = " + pageNum);
			}
		});
	}

}
