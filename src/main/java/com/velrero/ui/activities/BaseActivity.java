/*
 * Common base for the app's screens. It provides checked helpers that start other activities with
 * or without flags, extras or a request code. It also manages a single progress dialog, hides the
 * keyboard, reaches the shared BLE connector, and swaps fragments in the R.id.content container.
 * Subclasses call these helpers instead of building intents or transactions themselves. Each BLE
 * helper first checks BleUtils.isBle; on a device without BLE they leave mBleConnector untouched.
 */
package com.velrero.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.inputmethod.InputMethodManager;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.ble.BleUtils;
import com.velrero.constants.FragmentAnimation;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.ProgressDialog;
import com.velrero.ui.fragments.BaseFragment;
import com.velrero.utility.InternetUtils;

/**
 * This is base activity
 */
public class BaseActivity extends FragmentActivity {

	private ProgressDialog mProgressDialog;
	/**
	 * The field is filled from the connector singleton by startBleService, bindBleService or
	 * unbindBleService. It stays null until one of them runs on a BLE-capable device, and
	 * subclasses use it directly.
	 */
	protected BleConnector mBleConnector;

	/**
	 * Navigate to activity
	 *
	 * @param activityClass destination
	 */
	protected final void navigateTo(final Class<? extends Activity> activityClass) {
		// Every navigateTo and navigateForResult overload rejects a null class with
		// IllegalArgumentException. The overloads that take a bundle also reject a null bundle.
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		startActivity(new Intent(this, activityClass));
	}

	protected final void navigateTo(final Class<? extends Activity> activityClass, final int flags) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		// setFlags replaces any flags the intent already had, so pass the full combination, for
		// example FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TASK.
		intent.setFlags(flags);
		startActivity(intent);
	}

	/**
	 * Navigate to activity with data
	 *
	 * @param activityClass destination
	 * @param bundle        data
	 */
	protected final void navigateTo(final Class<? extends Activity> activityClass, final Bundle bundle) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		if (bundle == null) {
			throw new IllegalArgumentException("The bundle cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected final void navigateTo(final Class<? extends Activity> activityClass, final int flags, final Bundle bundle) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		if (bundle == null) {
			throw new IllegalArgumentException("The bundle cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(flags);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Navigate to activity for result
	 *
	 * @param activityClass   destination
	 * @param requestCode     code for identify result
	 */
	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		// The requestCode comes back in onActivityResult, where callers match results against it.
		// The called screen supplies the data through setResult, as AddLocationActivity does with
		// RESULT_OK and its coordinate extras.
		startActivityForResult(new Intent(this, activityClass), requestCode);
	}

	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode, final int flags) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(flags);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Navigate to activity with data for result
	 *
	 * @param activityClass   destination
	 * @param requestCode     code for identify result
	 * @param bundle          data
	 */
	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode, final Bundle bundle) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		if (bundle == null) {
			throw new IllegalArgumentException("The bundle cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	protected final void navigateForResult(final Class<? extends Activity> activityClass, final int requestCode, final int flags, final Bundle bundle) {
		if (activityClass == null) {
			throw new IllegalArgumentException("The activityClass cannot be null.");
		}
		if (bundle == null) {
			throw new IllegalArgumentException("The bundle cannot be null.");
		}
		Intent intent = new Intent(this, activityClass);
		intent.setFlags(flags);
		intent.putExtras(bundle);
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Hides the soft keyboard.
	 */
	protected void hideSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Without a focused view there is no window token to pass, so nothing is hidden.
		// HIDE_NOT_ALWAYS still leaves a keyboard that was shown with SHOW_FORCED.
		if (getCurrentFocus() != null) {
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public void showProgressDialog() {
		// A new dialog is built only when none is on screen, so repeated calls show just one. A
		// previous instance that was dismissed is simply replaced.
		if (mProgressDialog == null || !mProgressDialog.isShowing()) {
			mProgressDialog = DialogUtils.buildProgress(this);
			mProgressDialog.show();
		}
	}

	public void hideProgressDialog() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			// Dropping the reference lets the next showProgressDialog build a fresh dialog.
			mProgressDialog = null;
		}
	}

	protected boolean isInternetIsNotAvailable() {
		// A true result means offline; InternetUtils.isOnline makes the decision.
		return !InternetUtils.isOnline(this);
	}

	protected BaseActivity getBaseActivity() {
		return this;
	}

	public void startBleService() {
		if (BleUtils.isBle(this)) {
			// This only stores the singleton; unlike bindBleService, it does not bind.
			mBleConnector = BleConnector.getInstance();
		}
	}

	public void stopBleService() {
		if (mBleConnector != null) {
			// Nothing happens if no connector was obtained. After destroy the field still points
			// at the destroyed connector.
			mBleConnector.destroy();
		}
	}

	public void bindBleService() {
		if (BleUtils.isBle(this)) {
			// The singleton is fetched again on each call, so the field holds the current instance
			// before bind runs.
			mBleConnector = BleConnector.getInstance();
			mBleConnector.bind();
		}
	}

	public void unbindBleService() {
		if (BleUtils.isBle(this)) {
			mBleConnector = BleConnector.getInstance();
			mBleConnector.unbind();
		}
	}

	/**
	 * Replaces the content with provided fragment.
	 *
	 * @param newFragment            fragment
	 * @param clearStackAfterReplace clear back stack before replace
	 */
	protected void showFragment(final BaseFragment newFragment, boolean addInBackStack, boolean clearStackAfterReplace, FragmentAnimation animation) {
		// A null fragment is ignored. addInBackStack decides whether Back can undo the replace.
		if (newFragment != null) {

			if (clearStackAfterReplace) {
				// popBackStackImmediate runs each pop synchronously, so the count drops on every
				// pass and the loop ends when the stack is empty.
				while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					getSupportFragmentManager().popBackStackImmediate();
				}
			}

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			// FADE sets no pop animations. Both slide directions also set reversed pop animations,
			// so Back plays the mirrored movement. Any other value, null included, leaves the
			// transaction unanimated.
			if (animation == FragmentAnimation.FADE) {
				transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
			} else if (animation == FragmentAnimation.RIGHT_TO_LEFT) {
				transaction.setCustomAnimations(
						R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_left,
						R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right
						);
			} else if (animation == FragmentAnimation.LEFT_TO_RIGHT) {
				transaction.setCustomAnimations(
						R.anim.fragment_enter_from_left, R.anim.fragment_exit_to_right,
						R.anim.fragment_enter_from_right, R.anim.fragment_exit_to_left
				);
			}
			// The fragment's own tag names both the container entry and the back stack entry, so
			// findFragmentByTag and popBackStack by name can find it.
			transaction.replace(R.id.content, newFragment, newFragment.getFragmentTag());
			if (addInBackStack) {
				transaction.addToBackStack(newFragment.getFragmentTag());
			}
			// This commits even after state has been saved, at the cost that the change can be
			// lost if the activity is recreated.
			transaction.commitAllowingStateLoss();
		}
	}
}
