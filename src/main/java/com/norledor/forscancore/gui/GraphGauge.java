/*
 * Draws a scrolling line graph of one PID value from the model's sample buffer, one sample per
 * pixel, built from 64-pixel GraphView columns placed side by side in this frame. setSeries must
 * run first: it binds the item, model and color, finds the labels and computes the scale. Each
 * refresh compares the buffer's last line with the last line drawn. It then redraws a full screen,
 * appends new samples at the right, or prepends older ones at the left. Columns that scroll out of
 * view go back to a pool. A sample that sets a new minimum or maximum changes the scale, so
 * refresh returns true and the caller repeats it until it returns false.
 */
package com.norledor.forscancore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.norledor.forscancore.R;
import com.norledor.forscancore.model.BufferModel;
import com.norledor.forscancore.model.PidModel;

import java.util.ArrayList;

public class GraphGauge extends FrameLayout {

	protected GraphBack background = null;
	protected TextLabel valueLabel = null;
	protected TextLabel maxLabel = null;
	protected TextLabel minLabel = null;
	protected int gaugeWidth;
	
	protected PidModel.PidItem item;
	protected PidModel model;
	/**
	 * Columns on screen, ordered left to right; the last one takes appended samples and the first
	 * one takes prepended ones.
	 */
	ArrayList<GraphView> visibleColumns = new ArrayList<GraphView>();
	/**
	 * Hidden columns that obtainColumn reuses instead of adding new child views.
	 */
	ArrayList<GraphView> recycledColumns = new ArrayList<GraphView>();
	/**
	 * Static, so the latest setSeries on any gauge sets it for every gauge.
	 */
	protected static float density;
	float strokeWidth;
	protected int topOffset;
	protected int labelHeight;
	protected int padding;
	/**
	 * Pixel span that the value range is mapped onto: gaugeWidth times density.
	 */
	float fullWidth;
	/**
	 * Sample index at the left edge of the first column; rises by 64 when a left column is dropped
	 * and falls when columns are prepended.
	 */
	long scrollPosition;
	/**
	 * Index of the last sample drawn; -1 after reset.
	 */
	long sampleIndex;
	int lineColor;
	boolean needsRebuild;
	protected BufferModel lastStore;
	/**
	 * Last buffer line that refresh handled; -1 after reset, so the next refresh redraws.
	 */
	long lastSeenIndex;
	
	/**
	 * valueIndex saved by setSeries for the deferred rebuild in dispatchDraw.
	 */
	int pendingIndex=-1;
	
	/**
	 * Output of fetchValues: the scaled samples, which of them are active, whether the limits
	 * moved, and where the trailing invalid samples begin (-1 for none).
	 */
	class FillResult {
		int firstIndex;
		boolean extremaChanged;
		float [] values;
		boolean [] valid;
	}
	
	public GraphGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	protected void initLayout(Context context) {
		strokeWidth=1.0f;
		gaugeWidth = 107;
		topOffset = 23;
		labelHeight = 19;
		padding = 4;
		// The layout is not inflated in the layout editor preview, so the child labels are absent
		// there.
		if (!this.isInEditMode()) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.graph_gauge, this);
		}
	}

	// Rebuild deferred until the view has a width
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (needsRebuild) {
			reset();
			// Repeats while refresh asks for another pass, as it does after a buffer change or new
			// limits.
			while (refresh(pendingIndex)) {
				;
			}
			needsRebuild = false;
		}
	}

	public void setSeries(PidModel.PidItem item, PidModel model, int color, int valueIndex
			) {
		// Reconfigures only for a different item; repeated calls with the same item keep the graph
		// and ignore color and valueIndex.
		if (this.item==null || item==null || !this.item.equals(item)) {
			this.item = item;
			this.model = model;
			this.lineColor= color;
			this.pendingIndex = valueIndex;
			
			density = getResources().getDisplayMetrics().density;

			if (background == null) {
				background = (GraphBack) this.findViewById(R.id.graph_back);
			}
			String unit = model.getPidUnit(item);
			String title;
			// A unit that is null, empty or a single space is left out of the title.
			if (unit != null && !unit.isEmpty() && !unit.equals(" ")) {
				title = item.name + ", " + unit;
			} else {
				title = item.name;
			}
			background.configure((int) (topOffset * density), (int) (labelHeight * density), padding, title, density);
			background.invalidate();
			
			if (valueLabel == null) {
				valueLabel = (TextLabel) this.findViewById(R.id.graph_value);
			}
			// The value label is restyled for each new item because its color follows the series;
			// the min and max labels get a fixed grey once, when first found.
			valueLabel.setLabelStyle(android.graphics.Color.TRANSPARENT, color, (int)(labelHeight*density), (int)(2 * density));
			if (maxLabel == null) {
				maxLabel = (TextLabel) this.findViewById(R.id.graph_max);
				maxLabel.setLabelStyle(android.graphics.Color.TRANSPARENT, 0xffc7c7cc, (int)(labelHeight*density), (int)(2 * density));
			}
			if (minLabel == null) {
				minLabel = (TextLabel) this.findViewById(R.id.graph_min);
				minLabel.setLabelStyle(android.graphics.Color.TRANSPARENT, 0xffc7c7cc, (int)(labelHeight*density), (int)(2 * density));
			}
			fullWidth = gaugeWidth*density;
			updateScale();
			// Drops any columns drawn for the previous item.
			reset();
		}
	}
	
	/**
	 * Maps a raw value v to v * valueScale + valueOffset, keeping 2*density free at each end of
	 * fullWidth. Example: density 2, gaugeWidth 107, min 0 and max 100 give fullWidth 214,
	 * valueScale 2.06 and valueOffset 4, so 50 maps to 107.
	 */
	void updateScale() {
		valueScale = fullWidth - 4 * density;
		valueOffset = 2 * density;

		final float min = getMin().value;
		// If either limit is unknown, the default scale set above is kept.
		if (min == Float.MAX_VALUE) {
			return;
		}
		final float max = getMax().value;
		if (max == -Float.MAX_VALUE) {
			return;
		}
		// Equal limits use a range of 1, so the division is never by zero.
		float range = (max == min) ? 1 : (max - min);
		valueScale = (fullWidth - 4 * density) / range;
		valueOffset = -Math.round(min * valueScale) + 2 * density;
	}
	
	float valueScale;
	float valueOffset;
	
	/**
	 * Start x for the first column: the right edge w when appending, or one column left of view
	 * (-64) when prepending. Before layout, a width of 300*density is assumed.
	 */
	Point getEdgePoint(boolean end) {
		int w = getWidth();
		if (w==0) {
			w=(int)(300*density);
		}
		return end ? new Point(w, 0) : new Point(-64, 0);
	}
	
	/**
	 * Takes a pooled column, or creates one 64 px wide at full height below the title. It places
	 * the column right after the last one (end) or right before the first, or at the edge point
	 * when none is visible.
	 */
	GraphView addColumn(boolean end) {
		GraphView newColumn= obtainColumn();
		if (newColumn==null) {
		newColumn = new GraphView(getContext());
		newColumn.setup(64, fullWidth, density, strokeWidth);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(64, LayoutParams.MATCH_PARENT);
		params.topMargin = (int) (topOffset * density);
		addView(newColumn, params);
		}
		newColumn.color=lineColor;
		GraphView leftOrRight;
		if (visibleColumns.isEmpty()) {
			leftOrRight = null;
		} else {
			leftOrRight = visibleColumns.get(end ? (visibleColumns.size() - 1) : 0);
		}
		
		if (end) {
			float left = leftOrRight == null ? getEdgePoint(end).x : leftOrRight.getX() + 64;
			newColumn.setX(left);
			visibleColumns.add(newColumn);
			
		} else {
			float right= leftOrRight == null ? getEdgePoint(end).x : leftOrRight.getX() - 64;
			newColumn.setX(right);
			visibleColumns.add(0, newColumn);
		}
		return newColumn;
	}

	/**
	 * Reads count samples starting at buffer index indexOfLastPoint and going up. Each active
	 * sample is converted by the model and then scaled for drawing; inactive samples are marked
	 * invalid and placed at valueOffset.
	 */
	FillResult fetchValues(int count, long indexOfLastPoint, int valueIndex) {
		FillResult result = new FillResult();
		result.extremaChanged = false;
		result.firstIndex = -1; // By default, don't trim
		result.values = new float[count];
		result.valid = new boolean[count];
		boolean validDataSeen = false;

		float min = getMin().value;
		float max = getMax().value;
		
		// The item's seen extrema are first merged into the buffer's stored range, so that range
		// covers them.
		BufferModel.MinMax minMax = model.buffer.getBufferMinMax(valueIndex);
		boolean minMaxChanged = false;
		if (item.minSeen < minMax.min) {
			minMax.min = item.minSeen;
			minMaxChanged = true;
		}
		if (item.maxSeen > minMax.max) {
			minMax.max = item.maxSeen;
			minMaxChanged = true;
		}
		if (minMaxChanged) {
			model.buffer.setBufferMinMax(valueIndex, minMax);
		}
		for (long index = indexOfLastPoint, k = 0; index < indexOfLastPoint + count; ++index, ++k) {
			float value = 0f;
			int stored = model.buffer.getItem(index, valueIndex);
			boolean valid = model.buffer.isActive(stored);
			if (valid) {
				validDataSeen = true;
				result.firstIndex=-1; // Don't trim after highest non empty point
				value = model.calcPidFloat(item, stored);
				if (value < min) {
					minLabel.setText(model.calcPidString(item, stored));
					item.minSeen=stored;
					minMax.min = stored;
					result.extremaChanged = true;
					// Rescaling at once applies the new scale to later samples in this batch but
					// not to earlier ones, which is why callers discard the result when
					// extremaChanged is set.
					updateScale();
					min = value;
				}
				if (value > max) {
					maxLabel.setText(model.calcPidString(item, stored));
					item.maxSeen = stored;
					minMax.max = stored;
					result.extremaChanged = true;
					updateScale();
					max = value;
				}
				if (result.extremaChanged) {
					model.buffer.setBufferMinMax(valueIndex, minMax);
				}
			} else {
				// firstIndex ends as the start of the trailing run of invalid samples. Example:
				// valid, valid, invalid, valid, invalid, invalid gives 4.
				if (result.firstIndex==-1) {
					// Remember the first invalid point
					result.firstIndex = (int)k;
				}
			}
			
			result.values[(int)k] = value * valueScale + valueOffset;
			result.valid[(int)k] = valid;
		}
		// When no sample is active, nothing is trimmed.
		if (!validDataSeen) {
			result.firstIndex = -1;
		}
		return result;
	}

	/**
	 * Shifts the columns left by distance, then feeds samples into the last column; each accepted
	 * sample moves every column one pixel left.
	 */
	void appendValues(int distance, float[] values, boolean[] validMap, int valuesC) {
		shiftColumns(distance);
		int j;
		for (j = 0; j < valuesC;) {
			GraphView active = visibleColumns.get(visibleColumns.size() - 1);
			// appendAll returns how many of the remaining samples fit in the active column.
			int v = active.appendAll(j, values, validMap, valuesC - j);
			if (v>0) {
				active.invalidate();
			}
			shiftColumns(v);
			if (active.isFull()) {
				// A full column makes room: the leftmost column is recycled if it is out of view,
				// and a new one is added at the right.
				trimColumns(true);
				
				active = visibleColumns.get(visibleColumns.size() - 1);
				// Make sure to advance by at last one
				if (v<1) {
					v=1;
				}
				// The last sample taken is repeated as the new column's first point, so the line
				// stays joined across the boundary.
				active.append(values[j + v - 1], validMap[j + v -1]);
				
			}
			j += v;
		}
		// j counts the samples consumed, so sampleIndex ends on the last one drawn.
		sampleIndex += j;
	}
	
	/**
	 * Shifts the columns by distance (negative moves them right), then fills new front columns 64
	 * samples each, working back from the end of values. Each fill gets the first point of the
	 * column to its right so the line joins. Example: valuesC 128 fills offsets 64 then 0 and
	 * lowers scrollPosition by 128.
	 */
	void prependValues(int distance, float[] values, boolean[] validMap, int valuesC) {
		shiftColumns(distance);
		float result = visibleColumns.get(0).getFirstPoint();
		int j;
		for (j = 0; j < valuesC; j += 64) { 
			trimColumns(false);
			GraphView active = visibleColumns.get(0);
			active.setValues(valuesC - 64 - j, values, validMap, result);
			active.invalidate();
			result = active.getFirstPoint();
		}
		scrollPosition -= j;
	}

	void shiftColumns(float xDistance) {
		for (GraphView c : visibleColumns) {
			c.setX(c.getX() - xDistance);
		}
	}
	
	void recycleColumn(GraphView column) {
		if (column==null) {
			return;
		}
		column.reset();
		column.setVisibility(View.INVISIBLE);
		recycledColumns.add(column);
	}

	/**
	 * Drops the column on the far side if it lies outside the drawing rect, then always adds a
	 * column on the given side. front true recycles the leftmost column and adds at the right;
	 * false recycles the rightmost and adds at the left.
	 */
	void trimColumns(boolean front) {
		GraphView startingColumn = visibleColumns.get(0);
		GraphView endingColumn = visibleColumns.get(visibleColumns.size() - 1);
		Rect visibleRect = new Rect();
		getDrawingRect(visibleRect);
		if (front) {
			boolean resetScrollPosition = !startingColumn.intersectBounds(visibleRect);
			if (resetScrollPosition) {
				recycleColumn(startingColumn);
				visibleColumns.remove(0);
				scrollPosition += 64;
			}
		} else {
			boolean resetSampleIndex = !endingColumn.intersectBounds(visibleRect);
			if (resetSampleIndex) {
				// Dropping a full right column removes 64 samples; dropping a partial one rounds
				// sampleIndex down to a multiple of 64, e.g. 200 becomes 192.
				sampleIndex = endingColumn.isFull() ? sampleIndex - 64 : sampleIndex / 64 * 64;
				recycleColumn(endingColumn);
				visibleColumns.remove(visibleColumns.size() - 1);
			}
		}
		addColumn(front);
	}
	
	
	/**
	 * Returns to the empty state; lastSeenIndex -1 makes the next refresh redraw. A first column
	 * is placed only once the view has a width.
	 */
	void reset() {
		scrollPosition = 0;
		lastSeenIndex = -1;
		sampleIndex = -1;
		for (GraphView g : visibleColumns) {
			recycleColumn(g);
		}
		visibleColumns.clear();
		// Add the first column
		if (getWidth() > 0) {
			addColumn(true);
		}
	}
	
	/**
	 * Pops the column pooled most recently and makes it visible; returns null when the pool is
	 * empty.
	 */
	GraphView obtainColumn() {
		if (recycledColumns.isEmpty()) {
			return null;
		} else {
			GraphView result = recycledColumns.get(recycledColumns.size()-1);
			if (result!=null) {
				recycledColumns.remove(recycledColumns.size()-1);
			}
			result.setVisibility(View.VISIBLE);
			return result;
		}
	}
	
	/**
	 * A limit as a float for scaling and as text for a label; label stays null when no limit is
	 * known.
	 */
	class LabeledValue {
		float value;
		String label;
	}

	/**
	 * Tries the seen maximum (Integer.MIN_VALUE means none), then the user maximum, then the
	 * model's raw range. Whichever is chosen is written back to item.maxSeen. -Float.MAX_VALUE
	 * means no limit is known.
	 */
	LabeledValue getMax() {
		LabeledValue result = new LabeledValue();
		int maxSeen = item.maxSeen;
		Integer programMax = model.getUserMax(item);
		float max;
		if (maxSeen > Integer.MIN_VALUE || programMax != null) {
			if (maxSeen == Integer.MIN_VALUE) {
				maxSeen = programMax;
			}
			item.maxSeen = maxSeen;
			result.label = model.calcPidString(item, maxSeen);
			max = model.calcPidFloat(item, maxSeen);
		} else if (model.getRawMin(item) != model.getRawMax(item)) {
			max = model.getRawMax(item);
			// Maps the raw limit back to a stored reading; if one exists, it becomes maxSeen and
			// the value is recomputed from it.
			Integer reverse = model.reversePidValue(item, max);
			if (reverse != null) {
				item.maxSeen = reverse;
				max = model.calcPidFloat(item, item.maxSeen);
			}
			// A limit taken from the raw range is labelled as the value truncated to an integer.
			result.label = String.format("%d", (int) max);
		} else {
			max = -Float.MAX_VALUE;
		}
		result.value = max;
		return result;
	}

	/**
	 * Mirror of getMax for the lower limit: Integer.MAX_VALUE means no minimum has been seen, and
	 * Float.MAX_VALUE means no limit is known.
	 */
	LabeledValue getMin() {
		LabeledValue result = new LabeledValue();
		int minSeen = item.minSeen;
		Integer programMin = model.getUserMin(item);
		float min;
		if (minSeen < Integer.MAX_VALUE || programMin != null) {
			// programMin is non-null here, because with the sentinel the condition above can only
			// hold through it.
			if (minSeen == Integer.MAX_VALUE) {
				minSeen = programMin;
			}
			item.minSeen = minSeen;
			result.label = model.calcPidString(item, minSeen);
			min = model.calcPidFloat(item, minSeen);
		} else if (model.getRawMin(item) != model.getRawMax(item)) {
			min = model.getRawMin(item);
			Integer reverse = model.reversePidValue(item, min);
			if (reverse != null) {
				item.minSeen = reverse;
				min = model.calcPidFloat(item, item.minSeen);
			}
			result.label = String.format("%d", (int) min);
		} else {
			min = Float.MAX_VALUE;
		}
		result.value = min;
		return result;
	}

	/**
	 * 
	 * @param valueIndex - index of the pid Value to refresh
	 * @return True if the graph was reset and needs another pass
	 * 
	 */
	public boolean refresh(Integer valueIndex) {
		// With no buffer, or an empty one, nothing is drawn.
		if (model.buffer==null || model.buffer.getBufferSize()==0) {
			return false;
		}
		needsRebuild=false;
		if (getWidth()==0) {
			// Not laid out yet, rebuild on the next draw
			needsRebuild=true;
			return false;
		}
        // A different buffer object clears the graph, and the true result asks for a second pass
        // against it.
        if (lastStore!= model.buffer) {
            reset();
            lastStore= model.buffer;
            return true;
        }
        long lastLine = model.buffer.lastLine;
        // While measuring, the graph follows the end of the buffer (size - 1) instead of lastLine.
        if (model.isMeasuring()) {
            lastLine = model.buffer.getBufferSize()-1;
        }
        if (lastLine < 0) {
        	return false;
        }
		long dSamples = lastLine - lastSeenIndex;
		// At one pixel per sample, a jump of a full width or more in either direction redraws a
		// whole screen.
		if (Math.abs(dSamples) >= getWidth()) {
			// We can't scroll more than one screen of data.
			// Reset scrollPosition and sampleIndex, then refill.
			reset();
			// Example: width 300 and lastLine 1000 give first 700, aligned down to 640, so 360
			// samples are drawn and sampleIndex starts at 639.
			long first = lastLine - getWidth();
			if (first < 0) {
				first = 0;
			}
			// Align the start to a column boundary
			first = (first / 64) * 64;
			int origLength = (int)(lastLine - first);
			if (origLength < 0) {
				origLength = 0;
			}
			scrollPosition=first;
			sampleIndex=first-1;
			if (origLength<=0) {
				appendValues(0,null, null, 0);
			} else {
				FillResult result = fetchValues(origLength, first, valueIndex);
				// The graph was already reset, so only the scale changes before the next pass.
				if (result.extremaChanged) {
					updateScale();
					return true;
				}
				// Trailing invalid samples are left undrawn.
				int adjustedLength = result.firstIndex>-1 ? result.firstIndex : origLength;
				appendValues(0, result.values, result.valid, adjustedLength);
			}
		} else if (dSamples > 0) {
			// New samples after the last seen one
			int xDist = (int) (sampleIndex - lastSeenIndex);
			if (xDist < 0) {
				xDist = 0;
			}
			if (xDist > (lastLine - lastSeenIndex)) {
				xDist = (int) (lastLine - lastSeenIndex);
			}
			int origLength = (int) lastLine - (int) lastSeenIndex - xDist;
			if (origLength < 0) {
				origLength = 0;
			}
			if (origLength <= 0) {
				appendValues(xDist, null, null, 0);
			} else {
				FillResult result = fetchValues(origLength, sampleIndex + 1, valueIndex);
				// Columns already drawn used the old scale, so they are cleared and the whole
				// graph is redrawn on the next pass.
				if (result.extremaChanged) {
					updateScale();
					reset();
					return true;
				}
				int adjustedLength = result.firstIndex>-1 ? result.firstIndex : origLength;
				appendValues(xDist, result.values, result.valid, adjustedLength);
			}	
		} else if (dSamples < 0) {
			// The buffer end moved back, so older samples from a column-aligned start up to the
			// current left edge are prepended. Example: lastLine 500, width 300 and scrollPosition
			// 256 give start 192 and 64 samples.
			long startIndex = lastLine - getWidth();
			if (startIndex < 0) {
				startIndex = 0;
			}
			// Align the start to a column boundary
			startIndex = (startIndex / 64) * 64;
			int origLength = (int) (scrollPosition - startIndex);
			if (origLength < 0) {
				origLength = 0;
			}
			if (origLength <= 0) {
				prependValues((int) dSamples, null, null, 0);
			} else {
				FillResult result = fetchValues(origLength, startIndex, valueIndex);
				if (result.extremaChanged) {
					updateScale();
					reset();
					return true;
				}
				prependValues((int) dSamples, result.values, result.valid, origLength);
			}
		} else {
			return false;
		}
		// Recorded only after drawing, so a pass that returns early retries the same range.
		this.lastSeenIndex = lastLine;
		return false;
	}
	
	/**
	 * Resets the label text from the current limits; getMin and getMax may write the chosen limit
	 * back to the item.
	 */
	public void updateLimits() {
		LabeledValue v = getMin();
		minLabel.setText(v.label);
		v = getMax();
		maxLabel.setText(v.label);
	}
	
	/**
	 * Formats a reading with the model for the live value label.
	 */
	public void updateValue(Integer reading) {
		if (reading!=null) {
			// A null reading shows a dash.
			String value = model.calcPidString(item, reading);
			valueLabel.setText(value);
		} else {
			valueLabel.setText("-");
		}
	}

}
