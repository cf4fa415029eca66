package com.lannera.point;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cengalabs.flatui.FlatTextView;
import com.lannera.point.util.ImageOverlayHelper;
import com.lannera.point.util.Logging;
import com.lannera.point.util.LogsDialog;
import com.lannera.point.util.Preferences;
import com.lannera.point.util.ScreenUtils;
import com.lannera.point.util.SimpleOnTabSelectedListener;
import com.lannera.point.util.StyleHelper;
import com.lannera.point.view.AddToWorkoutTablet;
import com.lannera.point.view.HelpFragment;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ExerciseDetailView extends BaseFragment {

    private Resources resources;
    private String currentPackage;

    // Database
    private DBAdapter myAdapter;

    /**
     * This is set true when the edit screen is pushed. The next view creation then takes the
     * refresh branch of setUpInterface, and onCreateView resets it to false right after.
     */
    private boolean backFromEdit = false;

    private long id;
    private int icon, image1, image2, image3;
    private String name;
    private String muscleGroup;
    private String primaryMuscleName, secondaryMuscleName;
    /**
     * imagePath has three states: "" means frames from bundled drawables played as an animation,
     * "camera" means the camera placeholder image, and anything else is a Base64-encoded image. It
     * is set in setUpInterface, and onActivityCreated, onResume and the tab listener call equals
     * on it, so it must be non-null before they run.
     */
    private String imagePath;
    private String descriptionText;

    private ImageView animation1;

    private FlatTextView exerciseName;
    private FlatTextView muscleText;
    private TextView description;

    private ScrollView descriptionContainer;
    private LinearLayout muscleContainer;

    private ImageView muscleImage;
    private ImageView muscleImage2;

    private boolean fromWorkoutExercises = false;
    private long workoutId = 0;

    /**
     * This is only created when imagePath is "", so every start or stop elsewhere is guarded by
     * that check.
     */
    private AnimationDrawable animation;
    // StyleHelper der genutzt wird um primary, secondary und greyColor zu holen, um die Farbe danach zu setzen
    private StyleHelper mStyleHelper;
    private TabLayout tabs;

    //region Start method
    public static ExerciseDetailView newInstance(long exerciseID, String[] exerciseNames, boolean fromWorkoutsExercises, boolean isPrivate) {
        Bundle args = new Bundle();
        args.putLong("id", exerciseID);
        args.putStringArray("exerciseNames", exerciseNames);
        args.putBoolean("fromWorkoutExercises", fromWorkoutsExercises);
        args.putBoolean("fromLogs", isPrivate);
        ExerciseDetailView targetClass = new ExerciseDetailView();
        targetClass.setArguments(args);
        return targetClass;
    }

    public static ExerciseDetailView newInstance(long exerciseID, String name, String muscleGroup, String primaryMuscleName, String secondaryMuscleName, int image1, int image2, int image3, String description, boolean fromWorkoutExercises, String imagePath, long workoutId) {
        Logging.debug("TEST", "Opening ex detail from workouts exercises with workout id: " + workoutId);
        Bundle args = new Bundle();
        args.putLong("id", exerciseID);
        args.putLong("workoutId", workoutId);
        args.putString("name", name);
        args.putString("muscleGroup", muscleGroup);
        args.putString("muscle1", primaryMuscleName);
        args.putString("muscle2", secondaryMuscleName);
        args.putInt("image1", image1);
        args.putInt("image2", image2);
        args.putInt("image3", image3);
        args.putString("description", description);
        args.putBoolean("fromWorkoutExercises", fromWorkoutExercises);
        args.putString("imagePath", imagePath);
        ExerciseDetailView targetClass = new ExerciseDetailView();
        targetClass.setArguments(args);
        return targetClass;
    }

    //endregion

    //region onPause
    @Override
    public void onPause() {
        super.onPause();
        // On phones with landscape graphs allowed, portrait is locked again while leaving.
        // onResume frees rotation again when this screen returns.
        if (!ScreenUtils.isTablet(getActivity())) {
            // Überprüfen ob die Preferences KEY ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION gesetzt ist
            // Hier wird überprüft ob von anderer Activity wo Landscape Orientation erlaubt der Back-Button geklickt wurde um in
            // portrait Modus zurückzugehen
            if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")) {
                // If Preference gesetzt ist, Back-Button geklickt in einer Activity wo Landscape Orientation erlaubt
                // Orientation in Portrait sperren
                ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
            }
        }
    }
    //endregion

    //region onResume
    @Override
    public void onResume() {
        super.onResume();
        // The tutorial shows at most once, on phones only and not when opened from logs. The flag
        // is written only after it has actually been shown, so tablet or log openings do not use
        // it up.
        if (!Preferences.getBoolean("TUT_EXERCISE_SHOWN")) {
            // The first newInstance stores isPrivate under "fromLogs". The second never sets it,
            // so getBoolean yields false there.
            if (!getArguments().getBoolean("fromLogs")) {
                if (!ScreenUtils.isTablet(mainActivity)) {
                    mainActivity.createShowcase(mainActivity.getOverflowReference(), getString(R.string.TippExerciseActions));
                    Preferences.putBoolean("TUT_EXERCISE_SHOWN", true);
                }
            }
        }
        // AnimationDrawable.start has no effect while already running, so stopping first makes it
        // restart from the first frame.
        if (imagePath.equals("")) {
            animation.stop();
            animation.start();
        }
        // On phones the screen stays locked to portrait unless landscape graphs are allowed. In
        // that case rotation is freed so onConfigurationChanged can open the graph.
        if (!ScreenUtils.isTablet(getActivity())) {
            // Überprüfen ob die Preferences KEY ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION gesetzt ist
            // Hier wird überprüft ob von anderer Activity wo Landscape Orientation erlaubt der Back-Button geklickt wurde um in
            // portrait Modus zurückzugehen
            if (!Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")) {
                // Locked den Screen in Portrait Orientation wenn Preference nicht gesetzt
                ScreenUtils.lockScreenChangeOrientationInPortrait(getActivity());
            } else {
                // If Preference gesetzt ist, Orientation Sensor freigeben so das man wieder
                // zwischen Portrait und Landscape Orientation wechseln kann
                ScreenUtils.allowScreenChangeOrientation(getActivity());
            }
        }
    }
    //endregion

    //region onCnfigurationChanged
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Nur wenn Landscape Orientation erlaubt ist wird beim Drehen die GraphViewActivity geöffnet
        if (Preferences.getBoolean("ALLOW_SHOW_GRAPH_IN_LANDSCAPE_ORIENTATION")) {

            // Überprüfen das Orientation landscape ist
            if (ScreenUtils.isLandScape(newConfig)) {
                // Merken, dass die GraphViewActivity durch Rotation und nicht durch das Menu geöffnet wurde
                Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", false);
                // Zeigt GraphViewActivity
                showGraphActivity();
            }
        }
    }
    //endregion

    //region onActivityCreated
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so setUpInterface has already set imagePath and, for "",
        // built the animation.
        if (imagePath.equals("")) {
            animation1.setImageDrawable(this.animation);
            this.animation.start();
        } else if (imagePath.equals("camera")) {
            animation1.setImageResource(R.drawable.image_camera);
        }
    }
    //endregion

    //region onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.exercisedetailview, container, false);

        fromWorkoutExercises = getArguments().getBoolean("fromWorkoutExercises");
        if (fromWorkoutExercises) {
            setHasOptionsMenu(true);
        } else {
            setHasOptionsMenu(false);
        }
        id = getArguments().getLong("id");

        resources = getActivity().getResources();
        // StyleHelper wird initialisiert damit man primary, secondary und greyColor einfacher holen kann
        mStyleHelper = new StyleHelper(getActivity());

        // ScrollView referenziert
        descriptionContainer = (ScrollView) v.findViewById(R.id.svExerciseDetailDescriptionContainer);

        // FlatTextView referenziert
        exerciseName = (FlatTextView) v.findViewById(R.id.tvExerciseDetailName);
        // Farbe setzen
        exerciseName.setTextColor(mStyleHelper.getOrangeColor());
        exerciseName.setBackgroundColor(mStyleHelper.getGreyColor());

        // TextView referenziert
        description = (TextView) v.findViewById(R.id.tvExerciseDetailDescription);
        // Farbe setzen
        description.setTextColor(mStyleHelper.getPrimaryTextColor());
        // ScrollView mit Touch ermöglichen
        description.setMovementMethod(new ScrollingMovementMethod());
        // Schriftgröße setzen
        mStyleHelper.setTextViewStyle(description, 17, 0);

        // TextView referenziert
        muscleText = (FlatTextView) v.findViewById(R.id.tvExerciseDetailMuscle);
        // Farbe setzen
        muscleText.setTextColor(mStyleHelper.getPrimaryTextColor());
        muscleText.setBackgroundColor(mStyleHelper.getGreyColor());
        // Schriftgröße setzen
        mStyleHelper.setTextViewStyle(muscleText, 17, 0);

        tabs = (TabLayout) v.findViewById(R.id.tabsExerciseDetails);
        // Farbe für Text in Tabs set.
        tabs.setTabTextColors(mStyleHelper.getSecondaryTextColor(), mStyleHelper.getPrimaryTextColor());

        animation1 = (ImageView) v.findViewById(R.id.ivExerciseDetailAnimation1);

        muscleContainer = (LinearLayout) v.findViewById(R.id.llExerciseDetailViewMuscleContainer);
        muscleImage = (ImageView) v.findViewById(R.id.ivExerciseDetailMuscleImage);
        muscleImage2 = (ImageView) v.findViewById(R.id.ivExerciseDetailMuscleImage2);

        getActivity().getWindowManager().getDefaultDisplay();
        getResources().getDisplayMetrics();

        currentPackage = getActivity().getPackageName();
        // Datenbank-Adapter erzeugen
        myAdapter = new DBAdapter(getActivity());

        // erhalte id des Workouts von dem die WokroutsExercises kommen
        workoutId = getArguments().getLong("workoutId");

        setHasOptionsMenu(true);

        // After an OutOfMemoryError, one garbage collection is requested and the whole setup runs
        // once more. A second OutOfMemoryError propagates out of onCreateView.
        try {
            setUpInterface();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            System.gc();
            setUpInterface();
        }
        setupRadioListener();

        // This is reset only after setUpInterface has used the flag for this view creation.
        backFromEdit = false;

        Logging.debug("TEST_DESC", descriptionText);

        // Update the menu on tablet
        if (ScreenUtils.isTablet(getActivity())) {
            mainActivity.invalidateOptionsMenu();
        }

        // RATE APP
        int rateCounter = Preferences.getInt("RATE_OPEN_EXERCISE_DETAIL", 0);
        // Increase rate counter
        rateCounter++;
        Preferences.putInt("RATE_OPEN_EXERCISE_DETAIL", rateCounter);
        if (rateCounter == 20) {
            mainActivity.showAppRater();
        }

        return v;
    }
    //endregion

    //region onCreateOptionsMenu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }
    //endregion

    //region isOnline
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    //endregion

    //region onDestroyView
    @Override
    public void onDestroyView() {
        // Animation Drawable stoppen und und Objekte logischerweise von diesen recyclen.
        if (animation != null) {

            // Stopping the animation ends its scheduled frame updates before the view goes away.
            animation.stop();

            for (int j = 0; j > animation.getNumberOfFrames(); j++) {

                Drawable frame = animation.getFrame(j);

                if (frame instanceof BitmapDrawable) {

                    ((BitmapDrawable) frame).getBitmap().recycle();

                }

                frame.setCallback(null);

            }

            // Clearing the callback detaches the drawable from the destroyed view.
            animation.setCallback(null);

        }

        // Auf null setzen
        animation1 = null;

        System.gc();
        super.onDestroyView();
    }
    //endregion

    //region setUpInterface
    private void setUpInterface() {
        // Called at first appearance
        if (!backFromEdit) {
            myAdapter.open();
            Cursor c = myAdapter.getExerciseRow(id);
            ArrayList<Integer> imageArray = new ArrayList<>();
            // The row for id must exist. With an empty cursor, the getString calls below throw.
            c.moveToFirst();
            // Locale.ENGLISH keeps the lowercase resource name independent of the device language.
            // getIdentifier returns 0 when no drawable has that name.
            icon = resources.getIdentifier("icon_" + c.getString(6).toLowerCase(Locale.ENGLISH), "drawable", currentPackage);

            // Muscle names get the suffixes _pm and _sm, so "x" becomes "x_pm" and "x_sm".
            // ImageOverlayHelper.selectSide receives these names.
            primaryMuscleName = c.getString(4) + "_pm";
            secondaryMuscleName = c.getString(5) + "_sm";

            // Animation aus den Resourcen holen und als drawable vorbereiten
            if (c.getString(7).equals("camera")) {
                animation1.setImageResource(R.drawable.image_camera);
                imagePath = "camera";
            } else {

                // A value above 0 in column 10 selects frames from bundled drawables. In that case
                // column 7 is only the name key and imagePath becomes "".
                if (c.getInt(10) > 0 || c.getString(7).equals("camera")) {
                    imagePath = "";
                    String ordner = "";
                    int image = 1;
                    int i = 1;
                    // Frame names run image_<key>, image2_<key>, image3_<key> and so on, with no
                    // "image1_". For key "abc", i=1 looks up image_abc and i=2 looks up
                    // image2_abc. The first missing name ends the search, and at most 99 frames
                    // are collected. If no name matches, imageArray stays empty and the animation
                    // has no frames.
                    while (image != 0 && i < 100) {
                        if (i > 1) {
                            ordner = "" + i;
                        }
                        image = resources.getIdentifier("image" + ordner + "_" + c.getString(7).toLowerCase(Locale.ENGLISH), "drawable", currentPackage);
                        if (image == 0) break;

                        imageArray.add(image);

                        i++;
                    }
                } else imagePath = c.getString(7);

                if (!imagePath.equals("camera")) {
                    // Wenn imagePath leer also kein Bild aus camera
                    if (imagePath.equals("")) {
                        // Each frame shows for 800 ms and the animation loops (setOneShot false).
                        // If a frame runs out of memory, it is decoded again with inSampleSize 4
                        // in RGB_565: a quarter of each side and 2 bytes per pixel. For example,
                        // 800x800 ARGB_8888 is 2,560,000 bytes, while 200x200 RGB_565 is 80,000
                        // bytes, before density scaling.
                        animation = new AnimationDrawable();
                        for (int j = 0; j < imageArray.size(); j++) {
                            try {
                                animation.addFrame(getResources().getDrawable(imageArray.get(j)), 800);
                            } catch (OutOfMemoryError err) {
                                // Wenn es Probleme bei initialisierung der Bilder gibt (out of memory error) kompremieren wir die Bilder stärker
                                // um Arbeitsspeicher zu sparen von Android
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bilder werden komplett geladen
                                options.inJustDecodeBounds = false;
                                // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                                options.inDither = true;
                                // Pixel-Dichte wird komplett skaliert
                                options.inScaled = true;
                                // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                                options.inSampleSize = 4;
                                BitmapDrawable animationFrame = new BitmapDrawable(resources, BitmapFactory.decodeResource(getResources(), imageArray.get(j), options));
                                animation.addFrame(animationFrame, 800);
                            } catch (Resources.NotFoundException err) {
                                animation1.setImageResource(R.drawable.image_camera);
                            }
                        }
                        animation.setOneShot(false);
                        animation1.setImageDrawable(this.animation);
                        // Wenn camera
                    } else {
                        // BitmapFactory returns null when the bytes are not a decodable image, and
                        // setImageBitmap(null) then leaves the view empty.
                        byte[] decodedString = Base64.decode(imagePath, Base64.DEFAULT);
                        Bitmap decodedByte = null;
                        try {
                            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        } catch (OutOfMemoryError err) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bilder werden komplett geladen
                            options.inJustDecodeBounds = false;
                            // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                            options.inDither = true;
                            // Pixel-Dichte wird komplett skaliert
                            options.inScaled = true;
                            // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                            options.inSampleSize = 4;
                            int width = animation1.getWidth();
                            int height = animation1.getHeight();
                            decodedByte = decodeByteArray(decodedString, width, height);
                            err.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            animation1.setImageBitmap(decodedByte);
                        } catch (OutOfMemoryError err) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bilder werden komplett geladen
                            options.inJustDecodeBounds = false;
                            // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                            options.inDither = true;
                            // Pixel-Dichte wird komplett skaliert
                            options.inScaled = true;
                            // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                            options.inSampleSize = 4;
                            Bitmap decodedByteTry2 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                            animation1.setImageBitmap(decodedByteTry2);
                        }
                    }
                }
            }

            // name and muscleGroup are kept for "add to workout" and getMuscleGroup. Column 3
            // names a string resource, and getString throws Resources.NotFoundException if
            // getIdentifier finds none (returns 0).
            exerciseName.setText(c.getString(2));
            name = c.getString(2);
            muscleGroup = getString(resources.getIdentifier(c.getString(3), "string", currentPackage));
            muscleText.setText(getString(resources.getIdentifier(c.getString(3), "string", currentPackage)));

            List<Integer> musclesPM = new ArrayList<>();
            List<Integer> musclesSM = new ArrayList<>();

            ImageOverlayHelper ih = new ImageOverlayHelper(getActivity(), currentPackage);
            // Nur überprüfen ob Primärer Muskel vorne oder hinten ist, wenn mindesten ein Primärer Muskel muss 1 Muskel existieren
            ih.selectSide(c.getString(4), primaryMuscleName, musclesPM, musclesSM);
            if (musclesPM.size() != 0) {
                ih.mergeImagesFront(muscleImage, musclesPM);
                musclesPM.clear();
            } else {
                // Wenn Primärer Muskel (welche in musclesSM am index 0 gespeichert sind) erstmal hinten dann, hinten setzen
                if (musclesSM.size() != 0) {
                    ih.mergeImagesBack(muscleImage, musclesSM);
                    musclesSM.clear();
                }
            }
            // Da die ArrayLists immer gelöscht werden können wir dies für Sekundäre Muskeln auch ausführen
            ih.selectSide(c.getString(5), secondaryMuscleName, musclesPM, musclesSM);
            if (musclesPM.size() != 0) {
                ih.mergeImagesFront(muscleImage2, musclesPM);
                musclesPM.clear();
            } else {
                // Wenn Sekundärer Muskel hinten, dann hinten setzen
                if (musclesSM.size() != 0) {
                    ih.mergeImagesBack(muscleImage2, musclesSM);
                    musclesSM.clear();
                }
            }

            // The "(TimeBased)" marker is removed only from the displayed text. descriptionText
            // keeps the raw column value.
            description.setText(c.getString(9).replace("(TimeBased)", ""));
            descriptionText = c.getString(9);
            c.close();
            myAdapter.close();

        // Called after editing has been confirmed
        } else {

            myAdapter.open();
            Cursor c = myAdapter.getExerciseRow(id);
            c.moveToFirst();
            ArrayList<Integer> imageArray = new ArrayList<>();

            primaryMuscleName = c.getString(4) + "_pm";
            secondaryMuscleName = c.getString(5) + "_sm";

            // Animation aus den Resourcen oder Datenbank holen und als drawable vorbereiten
            if (c.getString(7).equals("camera")) {
                animation1.setImageResource(R.drawable.image_camera);

                imagePath= "camera";
            } else {

                if (c.getInt(10) > 0 || c.getString(7).equals("camera")) {
                    imagePath = "";

                    String ordner = "";
                    int image = 1;
                    int i = 1;
                    while (image != 0 && i < 100) {
                        if (i > 1) {
                            ordner = "" + i;
                        }
                        image = resources.getIdentifier("image" + ordner + "_" + c.getString(7).toLowerCase(Locale.ENGLISH), "drawable", currentPackage);
                        if (image == 0) break;

                        imageArray.add(image);

                        i++;
                    }
                } else imagePath = c.getString(7);

                if (!imagePath.equals("camera")) {
                    // Wenn imagePath leer dann ist nicht aus camera
                    if (imagePath.equals("")) {
                        animation = new AnimationDrawable();
                        for (int j = 0; j < imageArray.size(); j++) {
                            try {
                                animation.addFrame(getResources().getDrawable(imageArray.get(j)), 800);
                            } catch (OutOfMemoryError err) {
                                // Wenn es Probleme bei initialisierung der Bilder gibt (out of memory error) kompremieren wir die Bilder stärker
                                // um Arbeitsspeicher zu sparen von Android
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Bilder werden komplett geladen
                                options.inJustDecodeBounds = false;
                                // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                                options.inDither = true;
                                // Pixel-Dichte wird komplett skaliert
                                options.inScaled = true;
                                // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                                options.inSampleSize = 4;
                                BitmapDrawable animationFrame = new BitmapDrawable(resources, BitmapFactory.decodeResource(getResources(), imageArray.get(j), options));
                                animation.addFrame(animationFrame, 800);
                            } catch (Resources.NotFoundException err) {
                                animation1.setImageResource(R.drawable.image_camera);
                            }
                        }
                        animation.setOneShot(false);
                        animation1.setImageDrawable(this.animation);
                        // Wenn camera
                    } else {
                        byte[] decodedString = Base64.decode(imagePath, Base64.DEFAULT);
                        Bitmap decodedByte = null;
                        try {
                            decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                        } catch (OutOfMemoryError err) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bilder werden komplett geladen
                            options.inJustDecodeBounds = false;
                            // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                            options.inDither = true;
                            // Pixel-Dichte wird komplett skaliert
                            options.inScaled = true;
                            // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                            options.inSampleSize = 4;
                            int width = animation1.getWidth();
                            int height = animation1.getHeight();
                            decodedByte = decodeByteArray(decodedString, width, height);
                            err.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            animation1.setImageBitmap(decodedByte);
                        } catch (OutOfMemoryError err) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Bilder werden komplett geladen
                            options.inJustDecodeBounds = false;
                            // Bild-Qualität wird auf minimum gesetzt damit wenig Arbeitsspeicher verbraucht wird
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            // Aktiviert das Dithering, wird benötigt um keine verrauschten Bilder zu bekommen
                            options.inDither = true;
                            // Pixel-Dichte wird komplett skaliert
                            options.inScaled = true;
                            // Speicherverbrauch für komprimierungen wird angepasst, 4 für stärkere Komprimierung, 1 für normale
                            options.inSampleSize = 4;
                            Bitmap decodedByteTry2 = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length, options);
                            animation1.setImageBitmap(decodedByteTry2);
                        }
                    }
                }
            }

            exerciseName.setText(c.getString(2));
            name = c.getString(2);
            muscleGroup = getString(resources.getIdentifier(c.getString(3), "string", currentPackage));
            muscleText.setText(getString(resources.getIdentifier(c.getString(3), "string", currentPackage)));

            List<Integer> musclesPM = new ArrayList<>();
            List<Integer> musclesSM = new ArrayList<>();

            ImageOverlayHelper ih = new ImageOverlayHelper(getActivity(), currentPackage);
            // Nur überprüfen ob Primärer Muskel vorne oder hinten ist, wenn mindesten ein Primärer Muskel muss 1 Muskel existieren
            ih.selectSide(c.getString(4), primaryMuscleName, musclesPM, musclesSM);
            if (musclesPM.size() != 0) {
                // Wenn Primärer Muskel (welche in musclesPM am index 0 gespeichert sind) vorne, dann vorne setzen
                ih.mergeImagesFront(muscleImage, musclesPM);
                musclesPM.clear();
            } else {
                // Wenn Primärer Muskel (welche in musclesSM am index 0 gespeichert sind) erstmal hinten dann, hinten setzen
                if (musclesSM.size() != 0) {
                    ih.mergeImagesBack(muscleImage, musclesSM);
                    musclesSM.clear();
                }
            }
            // Da die ArrayLists immer gelöscht werden können wir dies für Sekundäre Muskeln auch ausführen
            ih.selectSide(c.getString(5), secondaryMuscleName, musclesPM, musclesSM);
            if (musclesPM.size() != 0) {
                ih.mergeImagesFront(muscleImage2, musclesPM);
                musclesPM.clear();
            } else {
                // Wenn Sekundärer Muskel hinten, dann hinten setzen
                if (musclesSM.size() != 0) {
                    ih.mergeImagesBack(muscleImage2, musclesSM);
                    musclesSM.clear();
                }
            }

            description.setText(c.getString(9).replace("(TimeBased)", ""));
            descriptionText = c.getString(9);

            c.close();
            myAdapter.close();

        }
    }
    //endregion

    //region Bitmap decode and scale methods
    public static Bitmap decodeFile(String src, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(src, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        return BitmapFactory.decodeFile(src, options);
    }

    public static Bitmap decodeByteArray(byte[] src, int targetWidth, int targetHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(src, 0, src.length, options);

        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateInSampleSize(options, targetWidth, targetHeight);
        return BitmapFactory.decodeByteArray(src, 0, src.length, options);
    }

    /**
     * Returns a power-of-two sample size that keeps both decoded sides larger than the targets. If
     * the image already fits both targets, it returns 1. For example, a 4000x3000 image with a
     * 500x500 target gives halves 2000 and 1500. Size 2 still leaves 1000 and 750 above 500, size
     * 4 gives 375, which is not, so 4 is returned and the decode is 1000x750.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
        int inSampleSize;
        final int height = options.outHeight;
        final int width = options.outWidth;

        //No Scaling
        if (height <= targetHeight && width <= targetWidth) return 1;

        final int halfHeight = height / 2;
        final int halfWidth = width / 2;
        for (inSampleSize = 1; halfHeight / inSampleSize > targetHeight && halfWidth / inSampleSize > targetWidth; inSampleSize *= 2) ;

        return inSampleSize;
    }

    /**
     * Note that height comes before width. The source is scaled by the larger of the two ratios so
     * it covers the whole target, then centered, and the overflow is cut off. For example, 400x200
     * into 100x100 gives scale max(0.25, 0.5) = 0.5, so the image becomes 200x100 at left -50,
     * losing 50 px on each side. The result uses the source's config, and the source is left
     * untouched.
     */
    public static Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // Compute the scaling factors to fit the new height and width, respectively.
        // To cover the final image, the final scaling will be the bigger
        // of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        float scale = Math.max(xScale, yScale);

        // Now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // Let's find out the upper left coordinates if the scaled bitmap
        // should be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // Finally, we create a new bitmap of the specified size and draw our new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(left, top);
        canvas.drawBitmap(source, matrix, null);

        return dest;
    }
    //endregion

    @Override
    public void performSaveClick() {

        // Gehe zurück zu WorkoutsExercisesv View
        mainActivity.onBackPressed();

    }

    //region onOptionsItemSelected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // This marks the graph as opened from the menu, so the orientation handling can tell
            // it apart from a rotation.
            case R.id.miDetailGraph: {
                // setzt auf true damit wenn ich aus der GraphView zurückkomme mir onConfigurationChanged die richtige GraphViewActivity startet
                Preferences.putBoolean("GRAPH_ENTERED_THROUGH_MENU", true);
                showGraphActivity();
                return true;
            }
            case R.id.miDetailAddLog: {
                addLogs();
                return true;
            }
            // In Workout hinzufügen
            case R.id.miDetailAddToWorkout: {
                // On tablets the values come from the detail fragment of the current tab, not from
                // this instance. The cast requires that fragment to be an ExerciseDetailView.
                String exerciseName = name;
                String exerciseMuscleGroup = muscleGroup;
                long exerciseId = id;

                // Wenn Tablet dann Ist der Exercise Name, exercise muscle group und exercise id je nach Fragment verschieden
                if (ScreenUtils.isTablet(getActivity())) {

                    if(mainActivity.getCurrentTab() == 1) {
                        exerciseName = ((ExerciseDetailView)mainActivity.getCurrentDetails(1)).getExerciseName();
                        exerciseMuscleGroup = ((ExerciseDetailView)mainActivity.getCurrentDetails(1)).getMuscleGroup();
                        exerciseId = ((ExerciseDetailView)mainActivity.getCurrentDetails(1)).getExerciseId();
                    } else if(mainActivity.getCurrentTab() == 0) {
                        exerciseName = ((ExerciseDetailView)mainActivity.getCurrentDetails(0)).getExerciseName();
                        exerciseMuscleGroup = ((ExerciseDetailView)mainActivity.getCurrentDetails(0)).getMuscleGroup();
                        exerciseId = ((ExerciseDetailView)mainActivity.getCurrentDetails(0)).getExerciseId();
                    }
                }

                Logging.debug("TEST_WO", "Starting with name " + exerciseName);
                // Single quotes are doubled, as for a quote inside an SQL string literal. Tab 0
                // gets the Workouts picker, and any other tab gets the tablet variant on stack
                // "1".
                Workouts workouts = Workouts.newInstance(exerciseName.replace("'", "''"), true, exerciseMuscleGroup, exerciseId);
                if (mainActivity.getCurrentTab() == 0) {
                    mainActivity.pushFragments("0", workouts, true, true, "addExerciseToWorkoutFeragment", "");
                } else {
                    AddToWorkoutTablet tablet = AddToWorkoutTablet.newInstance(exerciseName.replace("'", "''"), true, exerciseMuscleGroup, exerciseId);
                    mainActivity.pushFragments("1", tablet, true, true, "addExerciseToWorkoutFeragment", "");
                }

                return true;
            }
            // Bearbeiten
            case R.id.miDetailEdit: {

                // The edit screen goes onto the stack this detail came from: "0" for the exercise
                // list, "1" for workout exercises.
                ExerciseAddEditView f = ExerciseAddEditView.newInstance(id, getArguments().getStringArray("exerciseNames"));
                if (!fromWorkoutExercises)
                    mainActivity.pushFragments("0", f, true, true, "eaevFragment", "");
                else
                    mainActivity.pushFragments("1", f, true, true, "eaevFragment", "");

                backFromEdit = true;

                return true;
            }
            case R.id.miDetailQuit:
                mainActivity.screenshotViewAndSend(animation1, "Screenshot test");
                return true;
            case R.id.miDetailHelp: {
                if (mainActivity.getCurrentTab() == 0)
                    mainActivity.pushFragments("0", HelpFragment.newInstance("exerciseDetail"), true, true, "WorkoutsExercisesHelp", getString(R.string.Help));
                else
                    mainActivity.pushFragments("1", HelpFragment.newInstance("exerciseDetail"), true, true, "WorkoutsExercisesHelp", getString(R.string.Help));
                return true;
            }
        }

        return super.onOptionsItemSelected(item);

    }
    //endregion

    private void showGraphActivity() {
        // The graph is opened for the name currently shown. Tablets use GraphViewTablet, phones
        // use GraphView.
        String eName = exerciseName.getText().toString();
        String packageName = mainActivity.getPassedPackageName();
        boolean showGraphsThroughMenu = true;
        if (ScreenUtils.isTablet(getActivity())) {
            GraphViewTablet.start(getActivity(), eName, packageName, showGraphsThroughMenu);
        } else {
            GraphView.start(getActivity(), eName, packageName, showGraphsThroughMenu);
        }
    }

    //region Getters
    public long getWorkoutId() {
        return workoutId;
    }

    public String getExerciseName() {
        return exerciseName.getText().toString();
    }

    public long getExerciseId() {
        return id;
    }

    public String getMuscleGroup() {
        return muscleGroup;
    }

    //endregion

    //region Add logs

    private void addLogs() {
        // On tablets, both the exercise name and the workout id are taken from the current tab's
        // detail fragment.
        String exName = exerciseName.getText().toString();
        if (ScreenUtils.isTablet(getActivity())) {

            if(mainActivity.getCurrentTab() == 1) {
                exName = ((ExerciseDetailView)mainActivity.getCurrentDetails(1)).getExerciseName();
            } else if(mainActivity.getCurrentTab() == 0) {
                exName = ((ExerciseDetailView)mainActivity.getCurrentDetails(0)).getExerciseName();

            }
        }

        DateFormat df = new DateFormat();
        String today = "" + df.format("yyyy-MM-dd-HH:mm:ss.sss", new Date());
        LogView targetClass;

        myAdapter.open();
        long workoutId = this.workoutId;

        if (ScreenUtils.isTablet(getActivity())) {

            if(mainActivity.getCurrentTab() == 1) {
                workoutId = ((ExerciseDetailView)mainActivity.getCurrentDetails(1)).getWorkoutId();
            } else if(mainActivity.getCurrentTab() == 0) {
                workoutId = ((ExerciseDetailView)mainActivity.getCurrentDetails(0)).getWorkoutId();
            }
        }

        Cursor workoutRow = myAdapter.getWorkoutRow(workoutId);
        String wName = "";
        // If no workout row exists, for example with workoutId 0, the log is created under a fixed
        // placeholder workout name.
        if (workoutRow.moveToFirst()) {
            Logging.debug("TEST", "Found workout row with workout name " + workoutRow.getString(3));
            wName = workoutRow.getString(3);
        } else {
            Logging.debug("TEST", "No workout rows with id " + getArguments().getLong("workoutId") + " found");
            wName = "workoutThatWillNotAppearInLogs";
        }
        if (workoutRow != null) workoutRow.close();
        myAdapter.close();

        // Fragment für LogView erzeugen
        targetClass = LogView.newInstance(wName, id, exName, 0, true, today, id, workoutId, false, true, false);
        // On tablets the log view opens as a dialog registered with the activity. On phones it is
        // pushed onto stack "0" or "1" by origin.
        if (ScreenUtils.isTablet(getActivity())) {
            LogsDialog dialog = new LogsDialog(targetClass, 50000f, 0f, exName, mainActivity);
            dialog.show(getChildFragmentManager(), "");
            mainActivity.setCurrentLogsDialog(dialog);
        }
        else if (!fromWorkoutExercises)
            mainActivity.pushFragments("0", targetClass, true, true, "exercisesLogView", getString(R.string.LOGS));
        else
            mainActivity.pushFragments("1", targetClass, true, true, "workoutExercisesLogView", exName);
    }
    //endregion

    private void setupRadioListener() {
        // Tab positions are 0 for image or animation, 1 for muscles and 2 for description, and
        // exactly one container is visible at a time. The animation runs only while tab 0 shows,
        // so it does not cycle frames out of sight.
        tabs.setOnTabSelectedListener(new SimpleOnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final int checkedId = tab.getPosition();
                // check if the animation from the resources is used
                boolean isImage = imagePath.equals("");
                switch (checkedId) {
                    case 0:
                        muscleContainer.setVisibility(View.GONE);
                        descriptionContainer.setVisibility(View.GONE);
                        animation1.setVisibility(View.VISIBLE);
                        if (isImage) {
                            animation.start();
                        }
                        break;

                    case 1:
                        animation1.setVisibility(View.GONE);
                        descriptionContainer.setVisibility(View.GONE);
                        if (isImage) {
                            animation.stop();
                        }
                        muscleContainer.setVisibility(View.VISIBLE);
                        break;

                    case 2:
                        animation1.setVisibility(View.GONE);
                        muscleContainer.setVisibility(View.GONE);
                        if (isImage) {
                            animation.stop();
                        }
                        descriptionContainer.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }
}
