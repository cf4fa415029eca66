package com.lannera.point.settings_screen.workout;

/**
 * Listener slot of WorkoutSettingsListViewAdapter; the adapter stores it and calls nothing on it.
 */
public interface OnItemCheckChangedListener {
}
