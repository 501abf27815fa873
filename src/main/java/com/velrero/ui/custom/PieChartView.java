package com.velrero.ui.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.velrero.R;
import com.velrero.ui.twidgets.TTypefaces;

import java.util.ArrayList;

/**
 * Pie chart with a leader line, end dot and "LABEL(value)" text per slice. Each slice is widened
 * to at least MIN_DEGREE_SLICE degrees.
 */
public class PieChartView extends View
{
	private static final int MIN_DEGREE_SLICE = 25;

	private int[] mSliceColors;
	private float[] mDataPoints;
	private float[] mScaledValues;
	private String[] mDataLabels;
	private Paint mSlicePaint;
	private Paint mLinePaint;
	private Paint mTextPaint;

	private RectF mRectf;

	private Rect mBoundsNumberText;
	private Rect mBoundsLabelText;

	private int mWidth;
	private int mHeight;
	private int mRadius;
	private float mHeightLines;
	private float mDiameterCircleLine;

	public PieChartView(Context context)
	{
		super(context);
		init(context);
	}

	public PieChartView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public PieChartView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		Resources r = context.getResources();

		mBoundsLabelText = new Rect();
		mBoundsNumberText = new Rect();

		// paint
		mSlicePaint = new Paint();
		mSlicePaint.setAntiAlias(true);
		mSlicePaint.setDither(true);
		mSlicePaint.setStyle(Paint.Style.FILL);

		// set slice colors
		mSliceColors = new int[9];
		mSliceColors[0] = r.getColor(R.color.cs_pie_chart_1);
		mSliceColors[1] = r.getColor(R.color.cs_pie_chart_2);
		mSliceColors[2] = r.getColor(R.color.cs_pie_chart_3);
		mSliceColors[3] = r.getColor(R.color.cs_pie_chart_4);
		mSliceColors[4] = r.getColor(R.color.cs_pie_chart_5);
		mSliceColors[5] = r.getColor(R.color.cs_pie_chart_6);
		mSliceColors[6] = r.getColor(R.color.cs_pie_chart_7);
		mSliceColors[7] = r.getColor(R.color.cs_pie_chart_8);
		mSliceColors[8] = r.getColor(R.color.cs_pie_chart_9);

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStrokeWidth(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, 4, r.getDisplayMetrics()));
		mLinePaint.setColor(r.getColor(R.color.cs_pie_chart_line));

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(r.getColor(R.color.cs_black));
		mTextPaint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				r.getDimension(R.dimen.text_size_summery_pie_chart_label),
				r.getDisplayMetrics()));
		mTextPaint.setTypeface(TTypefaces.get(getContext(), 0));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		// calculate rectangle for drawing
		mHeight = getHeight();
		mWidth = getWidth();
		// 17% of the height stays free above and below for labels. For example, a height of 300
		// gives a 51 px border and a radius of 99. The rectangle is centred at half width and half
		// height, which the leader lines rely on.
		final int borderTopBottom = (int) (mHeight * 0.17);
		mRadius = (mHeight - borderTopBottom * 2) / 2;

		final int startLeft = mWidth / 2 - mRadius;
		final int endBottom = mHeight - borderTopBottom;
		final int endRight = mWidth / 2 + mRadius;

		mRectf = new RectF(startLeft, // left
				borderTopBottom, // top
				endRight, // right
				endBottom // bottom
		);

		// Leader line length and dot size scale with the radius.
		mHeightLines = mRadius * 0.18f;
		mDiameterCircleLine = mRadius * 0.05f;
	}

	/**
	 * Converts values to degrees of a full circle. It then raises slices under MIN_DEGREE_SLICE to
	 * that size and takes the added degrees evenly from the larger slices.
	 */
	private void scaleDataPoints()
	{
		// make degree only values
		mScaledValues = new float[mDataPoints.length];

		// total sum of all data points
		float total = getTotal();

		float forMinus = 0;
		int countNormal = 0;
		for (int i = 0; i < mDataPoints.length; i++)
		{
			// get relational portion of 360 degrees
			mScaledValues[i] = (mDataPoints[i] / total) * 360f;

			// raise small slices to the minimal degree and remember
			// how much has to be subtracted from the other slices
			if (mScaledValues[i] < MIN_DEGREE_SLICE)
			{
				forMinus += MIN_DEGREE_SLICE - mScaledValues[i];
				mScaledValues[i] = MIN_DEGREE_SLICE;
			}
			else if (mScaledValues[i] != MIN_DEGREE_SLICE)
			{
				countNormal++;
			}
		}

		// No redistribution happens when no slice was raised or no slice is larger than the
		// minimum.
		if (forMinus > 0 && countNormal > 0)
		{
			// A slice that would fall to the minimum or below keeps its size. The share c is then
			// found again over the slices that can give it, until it no longer changes, so the
			// slices still add up to 360 degrees whichever order they come in.
			float c;
			int countGiving = countNormal;
			do
			{
				c = forMinus / countGiving;
				countGiving = 0;
				for (float value : mScaledValues)
				{
					if (value - c > MIN_DEGREE_SLICE)
						countGiving++;
				}
			}
			while (countGiving > 0 && forMinus / countGiving != c);

			for (int i = 0; i < mScaledValues.length; i++)
			{
				if (mScaledValues[i] > MIN_DEGREE_SLICE)
				{
					float newScale = mScaledValues[i] - c;
					if (newScale > MIN_DEGREE_SLICE)
					{
						mScaledValues[i] = newScale;
					}
				}
			}
		}
	}

	private float getTotal()
	{
		float total = 0;
		for (float val : mDataPoints)
		{
			total += val;
		}
		return total;
	}

	/**
	 * Scales at once. Drawing still waits until labels are also set.
	 */
	public void setDataPoints(float[] dataPoints)
	{
		mDataPoints = dataPoints;
		scaleDataPoints();

		invalidate();
	}

	public void setDataLabels(String[] dataLabels)
	{
		mDataLabels = dataLabels;

		invalidate();
	}

	/**
	 * labels needs at least as many entries as data, since labels.get(i) is read for every index.
	 * Extra labels are ignored.
	 */
	public void setData(ArrayList<String> labels, ArrayList<Integer> data)
	{
		mDataPoints = new float[data.size()];
		mDataLabels = new String[data.size()];
		for (int i = 0; i < data.size(); i++)
		{
			mDataPoints[i] = data.get(i);
			mDataLabels[i] = labels.get(i);
		}

		scaleDataPoints();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		// Angle -90 puts the first slice at 12 o'clock. The arcs then run clockwise.
		float sliceStartPoint = -90f;
		String textLabel;
		String textNumber;

		if (mDataPoints == null || mDataLabels == null)
		{
			return;
		}

		// draw pie slice
		for (int i = 0; i < mScaledValues.length; i++)
		{
			// Colours repeat from the first after the ninth slice.
			mSlicePaint.setColor(mSliceColors[i % mSliceColors.length]);

			canvas.drawArc(mRectf, sliceStartPoint, mScaledValues[i], true,
					mSlicePaint);

			sliceStartPoint += mScaledValues[i];
		}

		// draw line and semicircle circle
		int degreeMiddleSlice;
		double degreeLine;
		double radians;
		float lineX, lineY;
		float lineStopX, lineStopY;
		int top;
		int degreeForLine;
		// With sin for x and cos for y of the negated angle, 180 points straight up and larger
		// angles move clockwise. This matches the arcs that start at -90.
		int sum = 180;
		int textLabelHeight;
		int textLabelWidth;
		int textNumberWidth;
		int textDotWidth;
		float availableWText;
		for (int i = 0; i < mScaledValues.length; i++)
		{
			// Slice angles are truncated to int here, so leader lines can drift slightly from the
			// exact slice middles.
			degreeForLine = (int) mScaledValues[i];
			degreeMiddleSlice = degreeForLine / 2 + sum;
			degreeLine = degreeMiddleSlice;
			radians = -degreeLine * Math.PI / 180;

			sum += degreeForLine;

			// circle with center of chart is start point for line
			lineX = (float) (mRadius * Math.sin(radians)) + mWidth / 2;
			lineY = (float) (mRadius * Math.cos(radians)) + mHeight / 2;
			// get second stop point for line
			lineStopX = (float) ((mRadius + mHeightLines) * Math.sin(radians))
					+ mWidth / 2;
			lineStopY = (float) ((mRadius + mHeightLines) * Math.cos(radians))
					+ mHeight / 2;
			canvas.drawLine(lineX, lineY, lineStopX, lineStopY, mLinePaint);
			// end of line
			canvas.drawCircle(lineStopX, lineStopY, mDiameterCircleLine,
					mLinePaint);

			// texts values for chart data
			textLabel = "";
			if (!TextUtils.isEmpty(mDataLabels[i]))
				textLabel = mDataLabels[i].toUpperCase();
			// The value is shown truncated to an int.
			textNumber = "(" + String.valueOf((int) mDataPoints[i]) + ")";

			mTextPaint.getTextBounds(textLabel, 0, textLabel.length(),
					mBoundsLabelText);
			textLabelWidth = mBoundsLabelText.right;
			// The bounds top is negative, so subtracting half of it lowers the baseline to centre
			// the text on the dot.
			textLabelHeight = mBoundsLabelText.top;

			mTextPaint.getTextBounds(textNumber, 0, textNumber.length(),
					mBoundsNumberText);
			textNumberWidth = mBoundsNumberText.right;
			top = mBoundsNumberText.top;

			mTextPaint.getTextBounds("...", 0, "...".length(), mBoundsNumberText);
			textDotWidth = mBoundsNumberText.right;

			// On the right half, text runs rightwards from the dot. On the left half, it is placed
			// to end at the dot.
			if (lineStopX > mWidth / 2)
			{
				availableWText = mWidth - (lineStopX + mHeightLines / 2);
				if (textLabelWidth + textNumberWidth + textDotWidth > availableWText)
				{
					// Drops one character at a time until label, number and "..." fit, or the label
					// is empty. One more character is removed before the ellipsis is appended.
					while (textLabel.length() > 0 && textLabelWidth + textNumberWidth + textDotWidth > availableWText)
					{
						textLabel = textLabel.substring(0, textLabel.length() - 1);
						mTextPaint.getTextBounds(textLabel, 0, textLabel.length(), mBoundsLabelText);
						textLabelWidth = mBoundsLabelText.right;
					}
					textLabel = textLabel.substring(0, Math.max(textLabel.length() - 1, 0));
					textLabel += "...";

					// text will drawing from left to right on right chart side
					canvas.drawText(textLabel + textNumber, lineStopX
							+ mHeightLines / 2, lineStopY - textLabelHeight / 2,
							mTextPaint);
				}
				else
				{
					// text will drawing from left to right on right chart side
					canvas.drawText(textLabel + textNumber, lineStopX
							+ mHeightLines / 2, lineStopY - textLabelHeight / 2,
							mTextPaint);
				}
			}
			else
			{
				availableWText = lineStopX - mHeightLines / 2;
				if (textLabelWidth + textNumberWidth + textDotWidth > availableWText)
				{
					while (textLabel.length() > 0 && textLabelWidth + textNumberWidth + textDotWidth > availableWText)
					{
						textLabel = textLabel.substring(0, textLabel.length() - 1);
						mTextPaint.getTextBounds(textLabel, 0, textLabel.length(), mBoundsLabelText);
						textLabelWidth = mBoundsLabelText.right;
					}
					textLabel = textLabel.substring(0, Math.max(textLabel.length() - 1, 0));
					textLabel += "...";

					// text will drawing from right to left
					canvas.drawText(textLabel + textNumber, lineStopX
							- mHeightLines / 2 - textLabelWidth - textNumberWidth - textDotWidth,
							lineStopY - textLabelHeight / 2, mTextPaint);
				}
				else
				{
					// text will drawing from right to left
					canvas.drawText(textLabel + textNumber, lineStopX
							- mHeightLines / 2 - textLabelWidth - textNumberWidth,
							lineStopY - textLabelHeight / 2, mTextPaint);
				}

			}

		}
	}
}
