/*
 * Draws a bar chart with one integer per slot, numbered from 1 along the bottom, over nine
 * horizontal grid lines with value labels on the left. setData stores the list, finds its maximum
 * and calls invalidate. onDraw then places every element using the size and side margin cached by
 * onSizeChanged. Each bar is a thick vertical line capped with a circle, scaled so the maximum
 * ends one grid step from the top edge.
 */
package com.velrero.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velrero.R;
import com.velrero.ui.twidgets.TTypefaces;

import java.util.ArrayList;
import java.util.List;

public class MonthlyChartView extends View
{
	/**
	 * Reset to 0 on each setData, so it stays 0 when no value is positive.
	 */
	private int mMaxDataValue = 0;

	private Paint mChartLinePaint;
	private Paint mHorLinePaint;
	private Paint mTextPaint;
	private Rect mBoundsNumberText;

	/**
	 * Side margin, 6% of the width; y labels are drawn at its midpoint. For example, width 400
	 * gives 24.
	 */
	private float mLeftRightBorder;
	/**
	 * Held by reference as passed to setData.
	 */
	private List<Integer> mData;
	private int mTotalDataValue;
	private int mAverageDataValue;

	private int mWidth, mHeight;

	public MonthlyChartView(Context context)
	{
		super(context);
		init(context);
	}

	public MonthlyChartView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MonthlyChartView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		Resources r = context.getResources();

		mBoundsNumberText = new Rect();

		// paint
		mHorLinePaint = new Paint();
		mHorLinePaint.setAntiAlias(true);
		mHorLinePaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				r.getDimension(R.dimen.summary_padding_between_panels),
				r.getDisplayMetrics()));
		mHorLinePaint.setColor(r.getColor(R.color.cs_background));

		mChartLinePaint = new Paint();
		mChartLinePaint.setAntiAlias(true);
		mChartLinePaint.setDither(true);
		mChartLinePaint.setStyle(Paint.Style.FILL);
		mChartLinePaint.setColor(r.getColor(R.color.cs_monthly_chart_line));

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				r.getDimension(R.dimen.text_size_summery_monthly_chart_numbers),
				r.getDisplayMetrics()));
		mTextPaint.setTypeface(TTypefaces.get(getContext(), 0));
		mTextPaint.setColor(r.getColor(R.color.cs_secondary_text));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// cache view size
		mHeight = getHeight();
		mWidth = getWidth();

		mLeftRightBorder = (float) (mWidth * 0.06);
	}

	public void setData(List<Integer> data)
	{
		mData = data;
		mMaxDataValue = 0;
		mTotalDataValue = 0;

		for (Integer number : data)
		{
			mTotalDataValue += number;

			if (number > mMaxDataValue)
				mMaxDataValue = number;
		}

		// Integer average, rounded toward zero; an empty list gives 0 instead of dividing by zero.
		mAverageDataValue = data.isEmpty() ? 0 : mTotalDataValue / data.size();

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (mData == null || mData.size() == 0)
		{
			// With an empty list the slot width below is not finite, but the value loop draws
			// nothing, so only the grid lines appear.
			mData = new ArrayList<Integer>(31);
		}

		// draw horizontal lines and texts for y coordinate
		int quantityHorLines = 11;
		// Integer division happens before the float conversion. Height 240 gives a step of 21
		// (240/11) and a first line at 20 (240/12), so nine lines are drawn at 20, 41, ..., 188.
		float stepHorLine = mHeight / quantityHorLines;
		int quantityDrawn = 10;
		float currentHorLine = mHeight / (quantityHorLines + 1);

		for (int index = quantityDrawn - 1; index > 0; index--)
		{
			canvas.drawLine(0, currentHorLine, mWidth, currentHorLine,
					mHorLinePaint);
			currentHorLine += stepHorLine;
		}

		if (mData.size() > 0)
		{
			// draw text for y coordinate
			currentHorLine = mHeight / (quantityHorLines + 1);
			boolean isDrawVertLabel = true;
			int prevValue = -1;
			for (int index = 1; index < quantityDrawn; index++)
			{
				if (isDrawVertLabel)
				{
					// Labels step down from max to 0 in ninths of max; with max 90, index 1 gives
					// 80 and index 9 gives 0. Every other line gets a label, but a value equal to
					// the previous one is skipped and the next line gets the turn.
					int val = mMaxDataValue - mMaxDataValue * index / (quantityDrawn - 1);
					if (val != prevValue)
					{
						canvas.drawText(String.valueOf(val),
								mLeftRightBorder / 2, currentHorLine - 2,
								mTextPaint);
						isDrawVertLabel = false;
						prevValue = val;
					}
				}
				else
				{
					isDrawVertLabel = true;
				}
				currentHorLine += stepHorLine;
			}
		}

		// draw vertical lines and text for x numbers
		float widthOneNumber = (mWidth - (mLeftRightBorder * 2))
				/ mData.size();

		// Each slot is an even share of the inner width, and the bar takes half of it. Width 400,
		// margin 24 and 31 values give slots of about 11.35 and bars about 5.68 wide.
		float vertLineWidth = widthOneNumber * 0.5f;
		float borderInNumber = widthOneNumber - vertLineWidth;
		String numberText;
		float startXLine = mLeftRightBorder;
		float currentX;
		float currentValueH;

		// draw chart
		mChartLinePaint.setStrokeWidth(vertLineWidth);

		// Maps values between the baseline and one step from the top. With height 240 and max 99,
		// each unit is 2 px and 99 ends at y 21.
		float hForOnePoint = (mHeight - stepHorLine * 2) / mMaxDataValue;
		int number = 1;
		currentX = startXLine;
		for (int value : mData)
		{
			// draw text for x coordinate
			numberText = String.valueOf(number);
			mTextPaint.getTextBounds(numberText, 0, numberText.length(),
					mBoundsNumberText);
			// The right edge of the text bounds serves as its width to centre the number in its
			// slot; a wider number starts at the slot's left edge.
			float textLabelWidth = mBoundsNumberText.right;
			float textBorder = 0;
			if (textLabelWidth < widthOneNumber)
				textBorder = (widthOneNumber - textLabelWidth) / 2;
			canvas.drawText(numberText, currentX + textBorder, mHeight,
					mTextPaint);

			// A zero value is shown only as a dot on the baseline.
			if (value == 0)
			{
				canvas.drawCircle(currentX + widthOneNumber / 2, mHeight
						- stepHorLine, vertLineWidth / 2, mChartLinePaint);
			}
			else
			{
				currentValueH = mHeight - (value * hForOnePoint) - stepHorLine;
				// borderInNumber equals half the slot, so start and end x match and the stroke is
				// a vertical bar from the baseline up to the value.
				canvas.drawLine(currentX + borderInNumber, mHeight
						- stepHorLine, currentX + widthOneNumber / 2,
						currentValueH, mChartLinePaint);
				// A circle as wide as the bar rounds off its top end.
				canvas.drawCircle(currentX + widthOneNumber / 2,
						currentValueH, vertLineWidth / 2, mChartLinePaint);
			}

			currentX += widthOneNumber;
			number++;
		}
	}
}
