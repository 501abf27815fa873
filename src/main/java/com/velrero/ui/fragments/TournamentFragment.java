/*
 * Drives a tournament screen that loads the latest tournament from DataManager, shows six
 * statistics and the live-well catches, and lets the user start, stop, resume, clear, keep,
 * release, cull and retag catches. retrieveData and updateActiveData fill the shared fields
 * mTournament, mLiveWellList, mKeepCatch and mKeepAction. updateStatistic, updateLiveWell and
 * updateButtonsAndKeep then read those fields to redraw the views, so data must be refreshed
 * before the views are. Tag choices go through a chooser activity, and onActivityResult applies
 * the result, with mChangedCatch telling a retag apart from a new keep. Changes are written with
 * saveEventually, and a local BLE broadcast triggers a reload while the fragment is resumed.
 */
package com.velrero.ui.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velrero.R;
import com.velrero.ble.BleConnector;
import com.velrero.constants.KeepActionType;
import com.velrero.entity.KeepAction;
import com.velrero.helpers.LocalBroadcastHelper;
import com.velrero.helpers.SharedPrefsHelper;
import com.velrero.models.Catch;
import com.velrero.models.ColorReference;
import com.velrero.models.Settings;
import com.velrero.models.Tournament;
import com.velrero.parse.DataManager;
import com.velrero.parse.NotificationManager;
import com.velrero.ui.activities.choosers.ColorChooserActivity;
import com.velrero.ui.activities.choosers.NumberChooserActivity;
import com.velrero.ui.adapters.LiveWellAdapter;
import com.velrero.ui.adapters.StatisticAdapter;
import com.velrero.ui.custom.GridSpacingItemDecoration;
import com.velrero.ui.custom.RecyclerViewDisabler;
import com.velrero.ui.dialogs.DialogUtils;
import com.velrero.ui.dialogs.YesNoDialog;
import com.velrero.ui.dialogs.YesNoMessageDialog;
import com.velrero.ui.twidgets.TButton;
import com.velrero.ui.twidgets.TTextView;
import com.velrero.utility.TLog;
import com.velrero.utility.UnitsUtils;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TournamentFragment extends BaseFragment
{
	private static final String TAG = TournamentFragment.class.getSimpleName();
	
	/**
	 * Each request code is shared by the keep flow and the live-well retag flow. onActivityResult
	 * tells the two apart by whether mChangedCatch is null.
	 */
	private static final int REQUEST_CODE_KEEP_ADD_COLOR_TAG = 300;
	private static final int REQUEST_CODE_KEEP_ADD_NUMERIC_TAG = 301;

    private TButton mClearResultsButton;
    private RecyclerView mLiveWellView;
	private TTextView mCurrentCatchNumber;
	private TTextView mCurrentCatchWeight;
    private TButton mKeepButton;
    private TButton mStartStopButton;
    private RecyclerView mStatisticView;
    
    private StatisticAdapter mStatisticAdapter;
    private LiveWellAdapter mLiveWellAdapter;
    private List<Catch> mLiveWellList;
    
	/**
	 * Catch waiting for a keep decision. It is null when DataManager reports none for an active
	 * tournament.
	 */
	private Catch mKeepCatch;
	/**
	 * Action DataManager computed for mKeepCatch against the live well. It is only assigned when
	 * mKeepCatch is non-null, and the button handlers read it whenever mKeepCatch is non-null.
	 */
	private KeepAction mKeepAction;
	private Catch mChangedCatch; // catch whose tag is being changed
	private Tournament mTournament;
	private Settings mSettings;
	/**
	 * Time in milliseconds of the last accepted start/stop click. It starts at 0, so the first
	 * click always passes the 2000 ms check.
	 */
	private long mStartStopClickDelay;
	private DataManager mDataManager = DataManager.getInstance();
	
	public boolean mIsOpenAutoChooser = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Settings are read once per view creation, and every later limit, tag type and unit
		// lookup uses this copy.
		mSettings = mDataManager.getSettingsFromLocal();
		mDataManager.mAlertTournamMessage = null;
		
		View v = inflater.inflate(R.layout.fragment_tournament, container, false);
		
		mCurrentCatchNumber = (TTextView) v.findViewById(R.id.tv_current_catch_number);
		mCurrentCatchWeight = (TTextView) v.findViewById(R.id.tv_current_catch_weight);
		
	    mKeepButton = (TButton) v.findViewById(R.id.bt_keep_and_cull);
	    mKeepButton.setOnClickListener(view -> onButtonKeepAndCull());

	    mStartStopButton = (TButton) v.findViewById(R.id.bt_start_stop);
	    mStartStopButton.setOnClickListener(view -> onButtonStartStop());

	    mClearResultsButton = (TButton) v.findViewById(R.id.bt_clear_results);
	    mClearResultsButton.setOnClickListener(view -> onButtonClearResults());

		// One touch-listener instance is shared by both lists.
		RecyclerView.OnItemTouchListener disabler = new RecyclerViewDisabler();

		mLiveWellView = (RecyclerView) v.findViewById(R.id.rv_live_well);
		mLiveWellView.setHasFixedSize(true);
		mLiveWellView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mLiveWellView.addOnItemTouchListener(disabler);

		mLiveWellAdapter = new LiveWellAdapter(getContext());
		mLiveWellAdapter.setItemClickListener(liveWellListener);
		mLiveWellView.setAdapter(mLiveWellAdapter);
		
	    mStatisticView = (RecyclerView) v.findViewById(R.id.rv_stats);
	    mStatisticView.setHasFixedSize(true);
		// The statistics grid has three columns, and updateStatistic always supplies six labels,
		// giving two rows.
		mStatisticView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
		mStatisticView.addItemDecoration(new GridSpacingItemDecoration(3, getResources().getDimensionPixelSize(R.dimen.devider_size), false));
		mStatisticView.addOnItemTouchListener(disabler);

		mStatisticAdapter = new StatisticAdapter(getContext());
	    mStatisticView.setAdapter(mStatisticAdapter);

		return v;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);

        // The statistics height depends on the keep button's width, which is only known after
        // layout. The listener removes itself on its first call, so it resizes the grid only once.
        ViewTreeObserver observer = mKeepButton.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeGlobalOnLayoutListener is the name used before API 16; later versions use
                // removeOnGlobalLayoutListener.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                    mKeepButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mKeepButton.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                
				ViewGroup.LayoutParams lp = mStatisticView.getLayoutParams();
				// Integer division runs before the multiply. For a width of 301 px, 301/3 = 100,
				// then 100*2 = 200 px.
				lp.height = mKeepButton.getWidth()/3*2;
				mStatisticView.setLayoutParams(lp);
            }
        });
	}

    /**
     * A tap on a live-well row opens a chooser to retag that catch. A long press offers to remove
     * the catch from the tournament.
     */
    private LiveWellAdapter.ItemClickListener liveWellListener = new LiveWellAdapter.ItemClickListener()
    {
        @Override
        public void onClick(final Catch catchI)
        {
        	TLog.d(this, "liveWellListener onClick = "+catchI.getCatchNo());
        	
        		// Because mChangedCatch is set here, onActivityResult changes only this catch's
        		// tag and leaves the totals and the keep catch alone.
        		mChangedCatch = catchI;
        		
        		// The color tag type selects color tags. Any other value selects numeric tags,
        		// and the same rule holds wherever the tag type is checked.
        		if (mTournament.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR)
        		{
        			ColorChooserActivity.showForResult(TournamentFragment.this, REQUEST_CODE_KEEP_ADD_COLOR_TAG, getLiveWellTagsId());
        		}
        		else
        		{
        			NumberChooserActivity.showForResult(TournamentFragment.this, REQUEST_CODE_KEEP_ADD_NUMERIC_TAG, getLiveWellTagsId());
        		}
        }

        @Override
        public void onLongClick(final Catch catchI)
        {
        	TLog.d(this, "liveWellListener onLongClick = "+catchI.getCatchNo());

        	// Confirming strips the catch's color tag, numeric tag, catch number and tournament
        	// link, then adjusts the tournament's running totals in place rather than recomputing
        	// them.
        	DialogUtils.showYesNo(getActivity(), R.string.delete, R.string.keep, new YesNoDialog.YesNoDialogListener()
            {
                @Override
                public void onYes()
                {
					catchI.removeColorTagRef();
					catchI.removeNumericTag();
					catchI.removeCatchNo();
					catchI.removeTournamentRef();

					mTournament.setTotalCatches(mTournament.getTotalCatches()-1);
					
					// Total weight is reduced by the catch's weight only while it is positive.
					// Otherwise it is set to 0.0.
					if (mTournament.getTotalWeight() > 0)
					{
						mTournament.setTotalWeight(mTournament.getTotalWeight()-catchI.getWeight());
					}
					else
					{
						mTournament.setTotalWeight(0.0);
					}
					
					mTournament.setLiveWellWeight(mTournament.getLiveWellWeight()-catchI.getWeight());

					if (mTournament.getLiveWellWeight() > 0)
					{
						// mLiveWellList still contains the removed catch here, so size()-1 is the
						// count after removal. For example, catches of 2.0, 3.0 and 4.0 total 9.0;
						// removing 3.0 leaves 6.0 / (3-1) = 3.0.
						mTournament.setAverageWeight(mTournament.getLiveWellWeight() / (mLiveWellList.size() - 1));
					}
					else
					{
						mTournament.setAverageWeight(0.0);
					}
					
					catchI.saveEventually();
					mTournament.saveEventually();

					// Reloading from DataManager before the redraw makes the list and keep action
					// reflect the detached catch.
					updateActiveData();
					updateAllUI();
                }

                @Override
                public void onNo()
                {
                }
            });
        }
    };

	/**
	 * Registered in onResume and unregistered in onPause, so reloads only happen while the
	 * fragment is in the foreground.
	 */
	private BroadcastReceiver mBleReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED.equals(action))
			{
				retrieveData();
				updateAllUI();
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		TLog.d(this, "onActivityResult requestCode = " + requestCode);
		
	    // Results other than RESULT_OK, and a missing choice (-1), change nothing. Only the final
	    // reset of mChangedCatch still runs.
	    switch(requestCode) 
	    { 
	    	case REQUEST_CODE_KEEP_ADD_COLOR_TAG:
	    		if (resultCode == Activity.RESULT_OK) 
	    		{
					TLog.d(this, "onActivityResult COLOR resultCode = " + resultCode);
					
					// KEY_CHOOSED is the extra key the choosers return. -1 means nothing was
					// chosen, so nothing is changed.
					int colorId = data.getIntExtra(ColorChooserActivity.KEY_CHOOSED, -1);
					TLog.d(this, "chosen color colorId = " + colorId);

					if (colorId != -1)
					{
						// An id with no matching reference leaves every tag unchanged, but the
						// data and views are still refreshed.
						ColorReference colorReference = mDataManager.tournament_getColorById(colorId);

						if (colorReference != null)
						{
							// With no retag pending, the choice tags mKeepCatch and so keeps it in
							// the live well.
							if (mChangedCatch == null)
							{
								TLog.d(this, "chosen  FIND colorReference = ");

								mKeepCatch.setColorTagRef(colorReference);
								mKeepCatch.saveEventually();
								
								// The loaded live well does not yet include the keep catch, so
								// size()+1 counts it. For example, 4 catches totalling 10.0 plus a
								// 3.0 keep give 13.0 / 5 = 2.6.
								int totalLiveWell;
								if (mLiveWellList == null)
								{
									totalLiveWell = 0;
								}
								else
								{
									totalLiveWell = mLiveWellList.size()+1;
								}
								
								mTournament.setLiveWellWeight(mTournament.getLiveWellWeight()+mKeepCatch.getWeight());
								mTournament.setAverageWeight(mTournament.getLiveWellWeight()/totalLiveWell);
								
								mTournament.saveEventually();
							}
							else
							{
								TLog.d(this, "CHENGE  FIND colorReference = " + colorId);
								TLog.d(this, "CHENGE  FIND position = " + mChangedCatch);
								
								// A retag only replaces the tag. Live-well weight and average stay
								// as they were.
								mChangedCatch.setColorTagRef(colorReference);
								mChangedCatch.saveEventually();
							}
						}
						else
						{
							TLog.d(this, "chosen  FIND NOOOT colorReference = ");
						}
						
						updateActiveData();
						updateAllUI();
					}
				}
	    		break;
	    		
	    	case REQUEST_CODE_KEEP_ADD_NUMERIC_TAG: 
	    		if (resultCode == Activity.RESULT_OK) 
	    		{
					TLog.d(this, "onActivityResult NUMERIC resultCode = " + resultCode);
					
					// The numeric branch follows the color branch, except the chosen number is
					// stored directly without a lookup.
					int numericTag = data.getIntExtra(NumberChooserActivity.KEY_CHOOSED, -1);
					TLog.d(this, "chosen NUMERIC NUMERIC = " + numericTag);

					if (numericTag != -1)
					{
						if (mChangedCatch == null)
						{
							TLog.d(this, "chosen  FIND colorReference = " + numericTag);

							mKeepCatch.setNumericTag(numericTag);
							mKeepCatch.saveEventually();
							
							int totalLiveWell;
							if (mLiveWellList == null)
							{
								totalLiveWell = 0;
							}
							else
							{
								totalLiveWell = mLiveWellList.size()+1;
							}
							
							mTournament.setLiveWellWeight(mTournament.getLiveWellWeight()+mKeepCatch.getWeight());
							mTournament.setAverageWeight(mTournament.getLiveWellWeight()/totalLiveWell);
							
							mTournament.saveEventually();
						}
						else
						{
							TLog.d(this, "CHENGE  FIND colorReference = " + numericTag);
							TLog.d(this, "CHENGE  FIND position = " + mChangedCatch);
							
							mChangedCatch.setNumericTag(numericTag);
							mChangedCatch.saveEventually();
						}
						
						updateActiveData();
						updateAllUI();
					}
				}
	    		break;
	    } 
	    
	    // This is cleared after every request and result, including cancels, so a later
	    // keep-button choice is not taken for a retag.
	    mChangedCatch = null;
	}

    @Override
    public void onStart() 
    {
       	super.onStart();

    	// Cancels the tournament notification whenever the fragment starts.
    	NotificationManager.cancelNotification(getActivity(), NotificationManager.TOURNAMENT_ID);
    }
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Data is loaded before the redraws because each update method reads mTournament, which
		// retrieveData guarantees is non-null.
		retrieveData();
		
		updateStatistic();
		updateLiveWell();
		updateButtonsAndKeep();
		
		LocalBroadcastHelper.registerReceiver(getBaseActivity(), mBleReceiver, BleConnector.ACTION_NEW_CATCH_WAS_AUTO_RECORDED);
	}

	@Override
	public void onPause()
	{
	    super.onPause();

		LocalBroadcastHelper.unregisterReceiver(getBaseActivity(), mBleReceiver);
	}

    /**
     * The three redraws read only the cached fields, so callers refresh data first whenever the
     * tournament changed.
     */
    private void updateAllUI()
    {
		updateStatistic();
		updateLiveWell();
		updateButtonsAndKeep();
    }
    
    private void retrieveData()
    {
    	TLog.d(this, "retrieveData()");
    	
    	// The last stored tournament is replaced by a fresh, unsaved one when none exists, or when
    	// it is inactive and the results were cleared. Because && binds tighter than ||, the
    	// cleaned flag only matters for an inactive tournament. The fresh tournament copies the
    	// limit and tag type from settings and has an empty live well.
    	mTournament = mDataManager.tournament_getLastTournament();
    	SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getContext());
    	
		if (mTournament == null || !mTournament.isActive() && sharedPrefsHelper.getIsTournamentCleaned())
		{
			mTournament = new Tournament();
			mTournament.setLiveWellLimit(mSettings.getLiveWellLimit());
			mTournament.setLiveWellTagType(mSettings.getLiveWellTagType());
			mTournament.setUser(ParseUser.getCurrentUser());

			mLiveWellList = null;
		}
		else
		{
    		updateActiveData();
		}
    }
    
    /**
     * Drops the cached live well and keep state. Callers then replace mTournament themselves.
     */
    private void cleanData()
    {
		mLiveWellList = null;
		mKeepCatch = null;
		mKeepAction = null;
    }
    
    private void updateActiveData()
    {
		// The live well is always reloaded, but keep data only while the tournament is active. The
		// action is computed against the freshly loaded list.
		mLiveWellList = mDataManager.tournament_getLiveWell(mTournament);
		
		if (mTournament.isActive())
		{
			mKeepCatch = mDataManager.tournament_getCatchForKeep(mTournament);
			
			if (mKeepCatch != null)
			{	
				mKeepAction = mDataManager.tournament_getActionForKeepCatch(mLiveWellList, mKeepCatch);
			}
		}
    }
    
    /**
     * Sets up the screen for one of three states: active, stopped, or neither. Only the stopped
     * state shows the clear-results button, and only the active state can enable the keep button.
     */
    private void updateButtonsAndKeep()
    {
    	if (mTournament.isActive())
    	{
	    	mStartStopButton.setText(R.string.cs_stop);
			mStartStopButton.setBackgroundResource(R.drawable.settings_logout_button_selector);
			mClearResultsButton.setVisibility(View.GONE);

    		if (mKeepCatch != null)
        	{
    			// The tournament's total catch count is shown as the current catch number.
    			mCurrentCatchNumber.setText(R.string.cs_current_catch_with_number, mTournament.getTotalCatches());
    			mCurrentCatchWeight.setText(mKeepCatch.getWeight_forShow(mSettings.getUomWeight(), getContext()));

        		mKeepButton.setEnabled(true);
	
				if (mKeepAction.type == KeepActionType.KEEP_AND_TAG)
				{
					mKeepButton.setText(R.string.cs_keep_and_tag);
				}
				else if (mKeepAction.type == KeepActionType.RELEASE)
				{
					mKeepButton.setText(R.string.cs_release);
				}
				else if (mKeepAction.type == KeepActionType.KEEP_AND_CULL)
	    		{	
	    			if (mTournament.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR)
	    			{
	    				// The cull label names the tag of the live-well catch that would be
	    				// swapped out.
	    				mKeepButton.setText(getString(R.string.cs_keep_and_cull_with_text, mKeepAction.catchForExchange.getColorTagRef().getName()));
	    			}
	    			else
	    			{
	    				mKeepButton.setText(getString(R.string.cs_keep_and_cull_with_number, mKeepAction.catchForExchange.getNumericTag()));
	    			}
	    		}
	    		else 
	    		{
	    			// Any other action type disables the button and leaves its previous text.
	    			mKeepButton.setEnabled(false);
				}
        	}
	    	else
	    	{
	    		mCurrentCatchNumber.setText(R.string.cs_current_catch);
				mCurrentCatchWeight.setText("");

	    		mKeepButton.setText(R.string.cs_keep_and_tag);
	    		mKeepButton.setEnabled(false);
	    	}
    	}
    	else if (mTournament.isStoped())
    	{
    		mCurrentCatchNumber.setText(R.string.cs_current_catch);
			mCurrentCatchWeight.setText("");

    		mKeepButton.setText(R.string.cs_keep_and_tag);
    		mKeepButton.setEnabled(false);
    		
    		mStartStopButton.setText(R.string.cs_start);
    		mStartStopButton.setBackgroundResource(R.drawable.login_button_selector);
    		
    		mClearResultsButton.setVisibility(View.VISIBLE);
    	}
    	else 
    	{
    		mCurrentCatchNumber.setText(R.string.cs_current_catch);
			mCurrentCatchWeight.setText("");

    		mKeepButton.setText(R.string.cs_keep_and_tag);
    		mKeepButton.setEnabled(false);
    		
    		mStartStopButton.setText(R.string.cs_start);
    		mStartStopButton.setBackgroundResource(R.drawable.login_button_selector);
    		
    		mClearResultsButton.setVisibility(View.GONE);
    	}
    }

	private void updateLiveWell()
    {
		if (mLiveWellList != null && mLiveWellList.size() > 0)
		{
			// Each row gets 50 dp, so the list is sized to show every row. For example, four
			// catches make it 200 dp tall, and an empty or null list collapses it to 0.
			mLiveWellView.getLayoutParams().height = (int) (UnitsUtils.convertDpToPx(getContext(), 50) * mLiveWellList.size());
		}
		else
		{
			mLiveWellView.getLayoutParams().height = 0;
		}

		mLiveWellAdapter.addItems(mLiveWellList, mSettings.getUomWeight());
    }
    
    private void updateStatistic()
    {
    	// The six labels are added in a fixed order that fills the three-column grid. Values are
    	// only set for an active or stopped tournament, so a new one shows labels and units
    	// without numbers.
    	List<StatisticAdapter.StatisticLabel> list = new ArrayList<StatisticAdapter.StatisticLabel>();

    	int unitsResId = mSettings.getUnitsWeightShortText();
		int unitsWeightType = mSettings.getUomWeight();
		boolean tournamentIsActiveOrIsStopped = mTournament.isActive() || mTournament.isStoped();
    	
    	StatisticAdapter.StatisticLabel totalCatches = new StatisticAdapter.StatisticLabel(R.string.cs_total_catches);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		totalCatches.setValue(String.valueOf(mTournament.getTotalCatches()));
    	}
    	list.add(totalCatches);
    	
    	StatisticAdapter.StatisticLabel liveWellWeight = new StatisticAdapter.StatisticLabel(R.string.cs_live_well_weight, unitsResId);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		liveWellWeight.setValue(mTournament.getLiveWellWeight_forShowStatistic(unitsWeightType, getContext()));
    	}
    	list.add(liveWellWeight);

    	StatisticAdapter.StatisticLabel averageWeight = new StatisticAdapter.StatisticLabel(R.string.cs_average_weight, unitsResId);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		averageWeight.setValue(mTournament.getAverageWeight_forShowStatistic(unitsWeightType, getContext()));
    	}
    	list.add(averageWeight);

    	StatisticAdapter.StatisticLabel culledCatches = new StatisticAdapter.StatisticLabel(R.string.cs_fishes_culled);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		culledCatches.setValue(String.valueOf(mTournament.getCulledCatches()));
    	}
    	list.add(culledCatches);
    	
    	StatisticAdapter.StatisticLabel culledWeight = new StatisticAdapter.StatisticLabel(R.string.cs_culled_weight, unitsResId);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		culledWeight.setValue(mTournament.getCulledWeight_forShowStatistic(unitsWeightType, getContext()));
    	}
    	list.add(culledWeight);

    	StatisticAdapter.StatisticLabel totalWeight = new StatisticAdapter.StatisticLabel(R.string.cs_total_weight, unitsResId);
    	if (tournamentIsActiveOrIsStopped)
    	{
    		totalWeight.setValue(mTournament.getTotalWeight_forShowStatistic(unitsWeightType, getContext()));
    	}
    	list.add(totalWeight);

    	mStatisticAdapter.addItems(list);
    }
    
    private void onButtonKeepAndCull()
    {
		// Does nothing when there is no keep catch. Otherwise it acts on the type of mKeepAction.
		if (mKeepCatch != null)
		{
			// Clearing any pending retag makes the chooser result count as a new keep.
			mChangedCatch = null;
			
			if (mKeepAction.type == KeepActionType.KEEP_AND_TAG)
			{
				if (mTournament.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR)
				{
					ColorChooserActivity.showForResult(TournamentFragment.this, REQUEST_CODE_KEEP_ADD_COLOR_TAG, getLiveWellTagsId());
				}
				else
				{
					NumberChooserActivity.showForResult(TournamentFragment.this, REQUEST_CODE_KEEP_ADD_NUMERIC_TAG, getLiveWellTagsId());
				}
			}
			else if (mKeepAction.type == KeepActionType.RELEASE)
    		{
    			// A release detaches the catch from the tournament without touching any totals.
    			// Only the buttons are redrawn, since the live well is unchanged.
    			mKeepCatch.setReleased(true);
				mKeepCatch.removeTournamentRef();
    			mKeepCatch.saveEventually();

				mKeepCatch = null;
    			mKeepAction = null;
    			
    			updateButtonsAndKeep();
    		}
			else if (mKeepAction.type == KeepActionType.KEEP_AND_CULL)
    		{
    			// A cull moves the exchanged catch's tag onto the keep catch. The exchanged catch
    			// then loses both its tags.
    			if (mTournament.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR)
    			{
    				mKeepCatch.setColorTagRef(mKeepAction.catchForExchange.getColorTagRef());
    			}
    			else
    			{
    				mKeepCatch.setNumericTag(mKeepAction.catchForExchange.getNumericTag());
    			}

    			mKeepCatch.saveEventually();

    			mKeepAction.catchForExchange.removeColorTagRef();
    			mKeepAction.catchForExchange.removeNumericTag();
    			mKeepAction.catchForExchange.saveEventually();

    			// One catch goes out and one comes in, so the live-well size stays the same. For
    			// example, 5 catches at 12.0, culling 1.5 for 2.5, give 13.0, an average of 13.0/5
    			// = 2.6, and one more culled catch with 1.5 more culled weight.
    			mTournament.setCulledWeight(mTournament.getCulledWeight()+mKeepAction.catchForExchange.getWeight());
    			mTournament.setCulledCatches(mTournament.getCulledCatches()+1);
    			
    			mTournament.setLiveWellWeight(mTournament.getLiveWellWeight()-mKeepAction.catchForExchange.getWeight()+mKeepCatch.getWeight());
    			mTournament.setAverageWeight(mTournament.getLiveWellWeight()/mLiveWellList.size());
    			
    			mTournament.saveEventually();

    			mKeepCatch = null;
    			mKeepAction = null;
    			
    			updateActiveData();
    			updateAllUI();
    		}
		}
    }
    
    private void onButtonStartStop()
    {
		// Clicks within 2000 ms of the last accepted click are ignored.
		if (mStartStopClickDelay + 2000 <= System.currentTimeMillis())
		{
			mStartStopClickDelay = System.currentTimeMillis();

			// Stopping an active tournament only sets its end date.
			if (mTournament.isActive())
			{
				mTournament.setEndDate(new Date());
				mTournament.saveEventually();
				
				updateAllUI();
			}
			else if (mSettings.getLiveWellLimit() == 0 || mSettings.getLiveWellTagType() == 0)
			{
				DialogUtils.showError(getContext(), R.string.cs_make_sure_tournament_settings_correct);
			}
			else if (mTournament.isNewAndNotStarted())
    		{
    			// Starting requires a BLE connection. Resetting the cleaned flag lets retrieveData
    			// keep this tournament on the next resume.
    			if (!mDataManager.isBleConnected)
				{
					DialogUtils.showError(getContext(), R.string.cs_please_connect_cs_to_use_it);
				}
				else
				{
					SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getContext());
					sharedPrefsHelper.putIsTournamentCleaned(false);
					
					mTournament.setStartDate(new Date());
					try
					{
						// pin stores the tournament in the Parse local datastore. A failure is
						// only printed, and the save below still runs.
						mTournament.pin();
					}
					catch (ParseException e)
					{
						e.printStackTrace();
					}
					mTournament.saveEventually();

					updateAllUI();
				}
    		}
    		else
    		{
    			// For a stopped tournament, the first choice resumes it by removing its end date.
    			// The second starts a new one from the current settings, and that also needs a BLE
    			// connection.
    			DialogUtils.showYesNoMessage(getContext(), R.string.cs_are_you_sure_you_want_start_tournament, R.string.cs_resume_current, R.string.cs_start_new, new YesNoMessageDialog.YesNoMessageDialogListener()
				{
					@Override
					public void onOk()
					{
						SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getContext());
						sharedPrefsHelper.putIsTournamentCleaned(false);
						
						mTournament.removeEndDate();
						mTournament.saveEventually();

						updateAllUI();
					}

					@Override
					public void onCancel()
					{
						if (!mDataManager.isBleConnected)
						{
							DialogUtils.showError(getContext(), R.string.cs_please_connect_cs_to_use_it);
						}
						else
						{
							// Cached live-well and keep data belong to the old tournament, so they
							// are dropped before it is replaced.
							cleanData();
							
							SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getContext());
							sharedPrefsHelper.putIsTournamentCleaned(false);
							
							mTournament = new Tournament();
							mTournament.setStartDate(new Date());
							mTournament.setLiveWellLimit(mSettings.getLiveWellLimit());
							mTournament.setLiveWellTagType(mSettings.getLiveWellTagType());
							mTournament.setUser(ParseUser.getCurrentUser());
							
							try
							{
								mTournament.pin();
							}
							catch (ParseException e)
							{
								e.printStackTrace();
							}
							mTournament.saveEventually();
							
							updateAllUI();
						}
					}
				});
    		}
		}
    }
    
    private void onButtonClearResults()
    {
    	DialogUtils.showYesNoMessage(getContext(), R.string.cs_confirm_clear_result, new YesNoMessageDialog.YesNoMessageDialogListener()
		{
			@Override
			public void onOk()
			{
				// Replaces the tournament with a fresh unsaved one without deleting anything here.
				// The cleaned flag makes retrieveData also substitute a fresh tournament on later
				// resumes instead of the stopped one.
				cleanData();
				
				SharedPrefsHelper sharedPrefsHelper = new SharedPrefsHelper(getContext());
				sharedPrefsHelper.putIsTournamentCleaned(true);
				
				mTournament = new Tournament();
				mTournament.setLiveWellLimit(mSettings.getLiveWellLimit());
				mTournament.setLiveWellTagType(mSettings.getLiveWellTagType());
				mTournament.setUser(ParseUser.getCurrentUser());

				updateAllUI();
			}

			@Override
			public void onCancel()
			{
			}
		});
    }

    /**
     * Builds one entry per live-well catch in list order: color reference ids for color tagging,
     * otherwise numeric tags. For example, numeric tags 1, 4 and 7 give [1, 4, 7].
     */
    private ArrayList<Integer> getLiveWellTagsId()
    {
    	ArrayList<Integer> tags = new ArrayList<Integer>();

    	if (mTournament.getLiveWellTagType() == Settings.LIVE_WELL_TAG_TYPE_COLOR)
    	{
	    	for (Catch tCatch : mLiveWellList)
			{
	    		tags.add(tCatch.getColorTagRef().getId());
			}
    	}
    	else
    	{
    		for (Catch tCatch : mLiveWellList)
			{
    			tags.add(tCatch.getNumericTag());
			}
    	}
    	
    	return tags;
    }

	/**
	 * Returns the class's simple name.
	 */
	@Override
	public String getFragmentTag()
	{
		return TAG;
	}
}
