package com.velrero.parse.tasks;

import android.os.AsyncTask;

/**
 * Background task that reports its start and its {@link BaseResult} to an {@link AsyncTaskCallback}.
 */
public abstract class BaseTask extends AsyncTask<Void, Void, BaseResult> {

	private final AsyncTaskCallback mTaskCaller;

	public BaseTask(AsyncTaskCallback taskCaller) {
		mTaskCaller = taskCaller;
	}

	@Override
	protected void onPreExecute() {
		if (mTaskCaller != null) {
			mTaskCaller.onPreExecute();
		}
	}

	@Override
	protected void onPostExecute(BaseResult result) {
		if (mTaskCaller != null) {
			mTaskCaller.onPostExecute(result);
		}
	}
}
