/*
 * Gives the tab fragments shared navigation helpers. Each builds an explicit Intent from the host
 * activity to a target activity class, optionally with flags or extras, and starts it from the
 * fragment. A null target class is rejected with IllegalArgumentException before any Intent is
 * built.
 */
package com.velrero.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;

import com.velrero.ui.activities.BaseActivity;

import static android.content.Context.INPUT_METHOD_SERVICE;

/**
 * Base of the main screen's tabs. Results of navigateForResult come back to the fragment's own
 * onActivityResult.
 */
public abstract class BaseFragment extends Fragment {

	public abstract String getFragmentTag();

	protected BaseActivity getBaseActivity() {
		// The cast fails with ClassCastException if the host is any other activity; it yields null
		// while the fragment is detached.
		return (BaseActivity) getActivity();
	}

	protected final void navigateTo(final Class<? extends Activity> activityClass) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		startActivity(new Intent(getActivity(), activityClass));
	}

	protected final void navigateTo(final Class<? extends Activity> activityClass, final int flags) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		Intent intent = new Intent(getActivity(), activityClass);
		// setFlags replaces the Intent's flags rather than adding to them; on a fresh Intent the
		// result is the same.
		intent.setFlags(flags);
		startActivity(intent);
	}

	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		startActivityForResult(new Intent(getActivity(), activityClass), requestCode);
	}

	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode, final Bundle bundle) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		// Unlike the other overloads, a null bundle is rejected instead of being treated as no
		// extras.
		if (bundle == null) {
			throw new IllegalArgumentException("The bundle cannot be null.");
		}
		Intent intent = new Intent(getActivity(), activityClass);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Hides the soft keyboard.
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(INPUT_METHOD_SERVICE);
		// Hiding needs the focused view's window token, so with nothing focused the keyboard is
		// left as it is; getActivity() must be non-null, so this is only for use while attached.
		if (getActivity().getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
