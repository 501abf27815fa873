package com.velrero.parse.tasks;

/**
 * Callback on onPreExecute and onPostExecute tasks<br/>
 * Use {@link BaseTask} for implement executeTask class.
 */

public abstract class AsyncTaskCallback {
	/**
	 * Called before the background task of {@link BaseTask} starts.
	 */
	public abstract void onPreExecute();
	/**
	 * Background task has been completed. We have {@link BaseResult} for return results of executing
	 * 
	 */
	public abstract void onPostExecute(BaseResult result);
}
