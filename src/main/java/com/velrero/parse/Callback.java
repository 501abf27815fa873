/*
 * Abstract callback with an optional no-op onStart and required argument-less onSuccess and
 * onError.
 */
package com.velrero.parse;

public abstract class Callback {

	public void onStart() {
	}

	public abstract void onSuccess();
	
	public abstract void onError();



}
