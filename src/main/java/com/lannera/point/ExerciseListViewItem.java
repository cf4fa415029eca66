/*
 * Holds one exercise list row; every value is fixed at construction and read back through getters,
 * and there are no setters.
 */
package com.lannera.point;

/**
 * One row of the exercise lists. iconId is a drawable id, or -1 for a custom exercise whose icon
 * is the image at imagePath.
 */
public class ExerciseListViewItem {

    private long id;
    private String name;
    private int iconId;
    private String muscle;
    private long updateId;
    private String imagePath;

    /**
     * Delegates to the full constructor with muscle null.
     */
    public ExerciseListViewItem(long id, String name, int iconId, long updateId, String imagePath) {
        this(id, name, iconId, null, updateId, imagePath);
    }

    public ExerciseListViewItem(long id, String name, int iconId, long updateId) {
        // Delegates with muscle and imagePath both null.
        this(id, name, iconId, null, updateId, null);
    }

    public ExerciseListViewItem(long id, String name, int iconId, String muscle, long updateId, String imagePath) {
        // The only constructor that sets every field; the other two pass through it.
        this.id = id;
        this.name = name;
        this.iconId = iconId;
        this.muscle = muscle;
        this.updateId = updateId;
        this.imagePath = imagePath;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public String getMuscle() {
        return muscle;
    }

    public long getUpdateId() {
        return updateId;
    }

    public String getImagePath() {
        return imagePath;
    }
}
