package com.lannera.point;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The phone graph screen. GraphViewTablet draws the phone layouts itself, so this class only
 * starts it under the phone action. Intents that name this class and pass only versionId and
 * exerciseName (LogView.openGraph, the low-dp starts) open the log graph of that exercise.
 */
public class GraphView extends GraphViewTablet {

	public static void start(Activity activity, String exerciseName, String appPackageName, boolean isLogsGraph) {
		Intent intent = new Intent("com.lannera.point.GRAPHVIEW");
		intent.setClassName(appPackageName, "com.lannera.point.GraphView");
		intent.putExtra("isLogsGraph", isLogsGraph);
		intent.putExtra(EXERCISE_NAME, exerciseName);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage(activity.getPackageName());

		activity.startActivityForResult(intent, 6662);
	}

	public static void start(Activity activity, String packageName, int sensorType, String bodyPart, int versionId, float startValue) {
		Intent intent = new Intent("com.lannera.point.GRAPHVIEW");
		intent.setClassName(packageName, "com.lannera.point.GraphView");
		intent.putExtra("index", sensorType);
		intent.putExtra("versionId", versionId);
		intent.putExtra("bodyPart", bodyPart);
		intent.putExtra("value", startValue);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setPackage(activity.getPackageName());

		activity.startActivityForResult(intent, 6662);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Started by name with an exercise name and no isLogsGraph: a log graph.
		if (!getIntent().hasExtra("isLogsGraph")) {
			getIntent().putExtra("isLogsGraph", getIntent().hasExtra(EXERCISE_NAME));
		}
		super.onCreate(savedInstanceState);
	}
}
