package com.lannera.point;

import android.os.Bundle;

/**
 * The phone graph screen. GraphViewTablet draws the phone layouts itself, and its start(...) forms
 * serve GraphView.start too. Intents that name this class and pass only versionId and exerciseName
 * (LogView.openGraph, the low-dp starts) open the log graph of that exercise.
 */
public class GraphView extends GraphViewTablet {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Started by name with an exercise name and no isLogsGraph: a log graph.
		if (!getIntent().hasExtra("isLogsGraph")) {
			getIntent().putExtra("isLogsGraph", getIntent().hasExtra(EXERCISE_NAME));
		}
		super.onCreate(savedInstanceState);
	}
}
