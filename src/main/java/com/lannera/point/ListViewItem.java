/*
 * One field set shared by many list adapters. Each constructor fills the fields one list reads and
 * leaves the rest at their defaults: empty strings, zero numbers and false flags. Several
 * constructors take the same leading types and are told apart only by a parameter whose value is
 * ignored. A few setters let adapters change log, workout and set values after construction. The
 * nested Builder fills a bare item made through the private constructor.
 */
package com.lannera.point;

/**
 * One row of the app's lists: workouts, workout exercises, logs, body measurements, extras,
 * settings and friends. Each constructor fills the fields its list reads.
 */
public class ListViewItem {

    private long id;
    private long exerciseId;
    private long updateId;
    private long workoutId;
    private long workoutTime;
    /**
     * String fields start as empty strings, so a getter returns "" for any field its constructor
     * skipped; a null passed in as an argument is kept as null.
     */
    private String text = "";
    private String info = "";
    private String description = "";
    private String uuid = "";
    private String date = "";
    private String workoutName = "";
    private String exerciseName = "";
    private String type = "";
    private String muscleGroup = "";
    private String muscle = "";
    private String secondaryMuscle = "";
    private String exerciseDescription = "";
    private String imagePath = "";
    private String iconInfo = "";
    private String targetSets = "";
    private String targetReps = "";
    private String breakTimer = "";
    private String sku = "";
    private String price = "";
    private String avatar = "";
    private String status = "";
    private String token = "";
    private int iconId1;
    private int imageId;
    private int secondImageId;
    private int thirdImageId;
    /**
     * An int rather than a boolean; only the workout exercise row constructor sets it.
     */
    private int isSeparator;
    private int setNr;
    private int percent;
    /**
     * Set only by the settings row constructor and by Builder.
     */
    private int index;
    private float value;
    /**
     * A float, though the log constructors take calories as int, which widens on assignment.
     */
    private float calories;
    private float weight;
    private float repsCardio;
    /**
     * Set by several unrelated constructors; what it means depends on which list built the item.
     */
    private boolean isBoolSep;
    private boolean isExercise;
    private boolean isLastTraining;
    private boolean superset;
    private boolean timeBased;
    private boolean hasLogsToday;
    private boolean hasPurchase;
    private boolean arrowVisible;
    private boolean infoVisible;
    private boolean verVisible;
    private boolean hideAll;

    /**
     * Private: only Builder creates an item this way, with every field starting at its default.
     */
    private ListViewItem() {
    }

    // Logs day list: the whole-day entry
    public ListViewItem(String workoutName) {
        // Only workoutName is set; every other field keeps its default.
        this.workoutName = workoutName;
    }

    // Log id and its updated_at, sorted after a pull
    public ListViewItem(long id, String text) {
        this.id = id;
        this.text = text;
    }

    // Logs day list: a workout with its start and end time
    public ListViewItem(String workoutName, String info, int unused) {
        // The int parameter is ignored; its type only separates this overload from the one taking
        // three Strings.
        this.workoutName = workoutName;
        this.info = info;
    }

    // Units dialog row
    public ListViewItem(String text, String info, String unused) {
        // The third String is ignored; it exists so the signature differs from the two-String
        // constructor.
        this.text = text;
        this.info = info;
    }

    // Body tracker row
    public ListViewItem(int iconId1, String text, String info, boolean isBoolSep) {
        // Differs from the workout row constructor only in its first parameter being an int.
        this.iconId1 = iconId1;
        this.text = text;
        this.info = info;
        this.isBoolSep = isBoolSep;
    }

    // Friend or question row with an avatar
    public ListViewItem(String text, String avatar, String info, int iconId1) {
        // Argument order differs from the other rows: avatar comes second and info third.
        this.text = text;
        this.avatar = avatar;
        this.info = info;
        this.iconId1 = iconId1;
    }

    // Pulled log whose set order is checked after a sync
    public ListViewItem(String date, String exerciseName, String workoutName, String info) {
        this.date = date;
        this.exerciseName = exerciseName;
        this.workoutName = workoutName;
        this.info = info;
    }

    // Muscle group row
    public ListViewItem(String text, String info, int iconId1, int accessoryIconId) {
        // accessoryIconId is ignored. The int in third place separates this from the avatar
        // constructor, whose third parameter is a String.
        this.text = text;
        this.info = info;
        this.iconId1 = iconId1;
    }

    // Workout row
    public ListViewItem(String text, String description, String uuid, boolean isBoolSep) {
        // Sets description and uuid, fields the body tracker row leaves empty.
        this.text = text;
        this.description = description;
        this.uuid = uuid;
        this.isBoolSep = isBoolSep;
    }

    // Body measurement entry
    public ListViewItem(long id, String uuid, String date, float value, String info, String type) {
        // The only constructor that sets value.
        this.id = id;
        this.uuid = uuid;
        this.date = date;
        this.value = value;
        this.info = info;
        this.type = type;
    }

    // Friend or relation row
    public ListViewItem(String text, String info, String uuid, String type, boolean isBoolSep, String status, String token, String avatar) {
        // Sets status and token, which no other constructor fills.
        this.text = text;
        this.info = info;
        this.uuid = uuid;
        this.type = type;
        this.isBoolSep = isBoolSep;
        this.status = status;
        this.token = token;
        this.avatar = avatar;
    }

    // Logs of a day: exercise header
    public ListViewItem(long exerciseId, long updateId, String text, int iconId1, boolean isExercise, String date, long workoutId, String iconInfo) {
        // Sets iconInfo and workoutId along with the exercise header; setNr and weight stay 0.
        this.exerciseId = exerciseId;
        this.updateId = updateId;
        this.text = text;
        this.iconId1 = iconId1;
        this.isExercise = isExercise;
        this.date = date;
        this.workoutId = workoutId;
        this.iconInfo = iconInfo;
    }

    // Extras pack
    public ListViewItem(String sku, String text, String info, int iconId1, int imageId, String price, boolean hasPurchase, int percent, boolean isBoolSep) {
        // The only constructor that sets sku, price, hasPurchase and percent.
        this.sku = sku;
        this.text = text;
        this.info = info;
        this.iconId1 = iconId1;
        this.imageId = imageId;
        this.price = price;
        this.hasPurchase = hasPurchase;
        this.percent = percent;
        this.isBoolSep = isBoolSep;
    }

    // Settings row
    public ListViewItem(int iconId1, String text, String info, boolean isBoolSep, boolean arrowVisible, boolean infoVisible, boolean verVisible, boolean hideAll, int index) {
        // The only constructor that sets the three visibility flags and hideAll; index is also set
        // by Builder.
        this.iconId1 = iconId1;
        this.text = text;
        this.info = info;
        this.isBoolSep = isBoolSep;
        this.arrowVisible = arrowVisible;
        this.infoVisible = infoVisible;
        this.verVisible = verVisible;
        this.hideAll = hideAll;
        this.index = index;
    }

    // Log view: header or spacer row
    public ListViewItem(long id, String info, float repsCardio, float weight, String date, String workoutName, int calories, long workoutTime, boolean isBoolSep, boolean isLastTraining, String uuid) {
        // Delegates to the one-set constructor with setNr 0.
        this(id, 0, info, repsCardio, weight, date, workoutName, calories, workoutTime, isBoolSep, isLastTraining, uuid);
    }

    // Log view: one set
    public ListViewItem(long id, int setNr, String info, float repsCardio, float weight, String date, String workoutName, int calories, long workoutTime, boolean isBoolSep, boolean isLastTraining, String uuid) {
        // exerciseName and exerciseId stay at their defaults here; these rows carry date and
        // workoutName instead.
        this.id = id;
        this.setNr = setNr;
        this.info = info;
        this.repsCardio = repsCardio;
        this.weight = weight;
        this.date = date;
        this.workoutName = workoutName;
        this.calories = calories;
        this.workoutTime = workoutTime;
        this.isBoolSep = isBoolSep;
        this.isLastTraining = isLastTraining;
        this.uuid = uuid;
    }

    // Logs of a day: summary placeholder
    public ListViewItem(long id, long exerciseId, int setNr, String exerciseName, boolean isExercise, String date, float weight, float repsCardio, String text, String info, long updateId, long workoutTime, int calories, long workoutId) {
        // Delegates with superset and timeBased false and workoutName empty.
        this(id, exerciseId, setNr, exerciseName, isExercise, date, weight, repsCardio, text, info, updateId, workoutTime, calories, workoutId, false, false, "");
    }

    // Logs of a day: one set
    public ListViewItem(long id, long exerciseId, int setNr, String exerciseName, boolean isExercise, String date, float weight, float repsCardio, String text, String info, long updateId, long workoutTime, int calories, long workoutId, boolean superset, boolean timeBased, String workoutName) {
        // Both the set rows and the summary rows of a logs day end in this constructor.
        this.id = id;
        this.exerciseId = exerciseId;
        this.setNr = setNr;
        this.exerciseName = exerciseName;
        this.isExercise = isExercise;
        this.date = date;
        this.weight = weight;
        this.repsCardio = repsCardio;
        this.text = text;
        this.info = info;
        this.updateId = updateId;
        this.workoutTime = workoutTime;
        this.calories = calories;
        this.workoutId = workoutId;
        this.superset = superset;
        this.timeBased = timeBased;
        this.workoutName = workoutName;
    }

    // Workout exercise or label row
    public ListViewItem(long id, String workoutName, String text, String info, int iconId1, int isSeparator, boolean timeBased, String muscleGroup, String muscle, String secondaryMuscle, int imageId, int secondImageId, int thirdImageId, String exerciseDescription, long exerciseId, String imagePath, String targetSets, String targetReps, boolean hasLogsToday, long workoutId, String iconInfo, boolean superset, String breakTimer, String uuid) {
        // The widest constructor, setting 24 fields. It is the only constructor that sets
        // muscleGroup, muscle, secondaryMuscle, secondImageId, thirdImageId, exerciseDescription,
        // imagePath, targetSets, targetReps, breakTimer and hasLogsToday.
        this.id = id;
        this.workoutName = workoutName;
        this.text = text;
        this.info = info;
        this.iconId1 = iconId1;
        this.isSeparator = isSeparator;
        this.timeBased = timeBased;
        this.muscleGroup = muscleGroup;
        this.muscle = muscle;
        this.secondaryMuscle = secondaryMuscle;
        this.imageId = imageId;
        this.secondImageId = secondImageId;
        this.thirdImageId = thirdImageId;
        this.exerciseDescription = exerciseDescription;
        this.exerciseId = exerciseId;
        this.imagePath = imagePath;
        this.targetSets = targetSets;
        this.targetReps = targetReps;
        this.hasLogsToday = hasLogsToday;
        this.workoutId = workoutId;
        this.iconInfo = iconInfo;
        this.superset = superset;
        this.breakTimer = breakTimer;
        this.uuid = uuid;
    }

    public long getId() {
        return id;
    }

    public long getExerciseId() {
        return exerciseId;
    }

    public long getUpdateId() {
        return updateId;
    }

    public long getWorkoutId() {
        return workoutId;
    }

    public long getWorkoutTime() {
        return workoutTime;
    }

    public void setWorkoutTime(long workoutTime) {
        // One of the few setters; workoutTime is otherwise fixed by the log constructors.
        this.workoutTime = workoutTime;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getInfo() {
        return info;
    }

    public void setInfor(String info) {
        // Writes info, which getInfo and getFormattedSetRepsTablet both return.
        this.info = info;
    }

    public String getDescription() {
        return description;
    }

    public void setWorkoutDescription(String description) {
        // Writes description, the field getDescription returns and Builder.workoutDescription also
        // sets.
        this.description = description;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDate() {
        return date;
    }

    public String getWorkoutName() {
        return workoutName;
    }

    public String getExerciseName() {
        return exerciseName;
    }

    public String getType() {
        return type;
    }

    public String getMuscleGroup() {
        return muscleGroup;
    }

    public String getMuscle() {
        return muscle;
    }

    public String getSecondaryMuscle() {
        return secondaryMuscle;
    }

    public String getExerciseDescription() {
        return exerciseDescription;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getIconInfo() {
        return iconInfo;
    }

    public String getTargetSets() {
        return targetSets;
    }

    public void setTargetSets(String targetSets) {
        // Changing targetSets or targetReps changes what getFormattedSetReps returns next.
        this.targetSets = targetSets;
    }

    public String getTargetReps() {
        return targetReps;
    }

    public void setTargetReps(String targetReps) {
        this.targetReps = targetReps;
    }

    /**
     * "sets \n reps", the form the log pager splits to find the target sets.
     */
    public String getFormattedSetReps() {
        // Example: targetSets "3" and targetReps "10" give "3", a space, a line break, a space,
        // then "10".
        return targetSets + " \n " + targetReps;
    }

    public String getFormattedSetRepsTablet() {
        // Returns info unchanged. It is not built from targetSets or targetReps, so it shows
        // whatever the constructor or setInfor put there.
        return info;
    }

    public String getBreakTimer() {
        return breakTimer;
    }

    public void setBreakTimer(String breakTimer) {
        this.breakTimer = breakTimer;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public int getIconId1() {
        return iconId1;
    }

    public int getImageId() {
        return imageId;
    }

    public int getSecondImageId() {
        return secondImageId;
    }

    public int getThirdImageId() {
        return thirdImageId;
    }

    public int getIsSeparator() {
        return isSeparator;
    }

    public int getSetNr() {
        return setNr;
    }

    public void setSetNr(int setNr) {
        // Lets a set be renumbered after construction; the header constructor starts it at 0.
        this.setNr = setNr;
    }

    public int getPercent() {
        return percent;
    }

    public int getIndex() {
        // Filled by the settings row or Builder.index; 0 otherwise.
        return index;
    }

    public float getValue() {
        // Set only by the body measurement constructor; 0 for every other row.
        return value;
    }

    public float getCalories() {
        return calories;
    }

    public void setCalories(float calories) {
        this.calories = calories;
    }

    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    public float getRepsCardio() {
        return repsCardio;
    }

    public void setRepsCardio(float repsCardio) {
        this.repsCardio = repsCardio;
    }

    public boolean getisBoolSep() {
        return isBoolSep;
    }

    public boolean getIsExercise() {
        return isExercise;
    }

    public boolean isLastTraining() {
        // Set only by the log view constructors.
        return isLastTraining;
    }

    public boolean isSuperset() {
        return superset;
    }

    public void setSuperset(boolean superset) {
        this.superset = superset;
    }

    public boolean isTimeBased() {
        return timeBased;
    }

    public void setTimeBased(boolean timeBased) {
        this.timeBased = timeBased;
    }

    public boolean hasLogsToday() {
        return hasLogsToday;
    }

    public boolean getHasPurchase() {
        return hasPurchase;
    }

    public void setHasPurchase(boolean hasPurchase) {
        this.hasPurchase = hasPurchase;
    }

    public boolean getArrowVisible() {
        return arrowVisible;
    }

    public boolean getInfoVisible() {
        return infoVisible;
    }

    public boolean getVerVisible() {
        return verVisible;
    }

    public boolean getHideAll() {
        return hideAll;
    }

    /**
     * Builds a workout-settings row. The switch state is read from Preferences by the list, so
     * isActive is not kept.
     */
    public static class Builder {
        /**
         * The one item every Builder setter writes into.
         */
        private final ListViewItem item = new ListViewItem();

        public Builder text(String text) {
            // Each setter returns this Builder, so calls can be chained before build.
            item.text = text;
            return this;
        }

        public Builder workoutDescription(String description) {
            item.description = description;
            return this;
        }

        public Builder index(int index) {
            item.index = index;
            return this;
        }

        public Builder isActive(boolean isActive) {
            return this;
        }

        public Builder iconId1(int iconId1) {
            item.iconId1 = iconId1;
            return this;
        }

        public ListViewItem build() {
            // Returns that same instance each time, not a copy, so later setter calls still change
            // an item that was already built.
            return item;
        }
    }
}
