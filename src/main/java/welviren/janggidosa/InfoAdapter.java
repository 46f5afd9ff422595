/*
 * Turns a list of InfoEntry label and value pairs into two-line vertical rows. Text size, row
 * height and padding are worked out once in the constructor from the board view's measurements.
 * getView builds a row only when it is given no recycled one, then fills both text views every
 * time.
 */
package welviren.janggidosa;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ShowGiboInfo, built in code: each shows an entry's label in bold above its value, sized
 * from the board's edgeHeight like the other lists.
 */
public class InfoAdapter extends ArrayAdapter<InfoEntry> {
	float textSize;
	int minHeight, padding;

	public InfoAdapter(Context context, ArrayList<InfoEntry> entries) {
		super(context, 0, entries);
		// The context must be an Activity whose application is Dosa, or these casts throw.
		JanggiBoardView boardView = ((Dosa) ((Activity) context).getApplication()).boardView;
		// edgeHeight is in pixels, and dividing by scaledDensity gives sp, setTextSize's default
		// unit: edgeHeight 60 at scaledDensity 3 gives 60 * 0.7 / 3 = 14 sp.
		textSize = boardView.edgeHeight * 0.7f / context.getResources().getDisplayMetrics().scaledDensity;
		minHeight = (int) (boardView.edgeHeight * 2.5f);
		padding = (int) (boardView.viewWidth * 0.02f);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is taken to be a row this adapter built, with the bold label first.
		LinearLayout row = (LinearLayout) convertView;
		if (row == null) {
			row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setMinimumHeight(minHeight);
			row.setPadding(padding, 0, padding, 0);
			for (int i = 0; i < 2; i++) {
				TextView text = new TextView(getContext());
				text.setTextSize(textSize);
				text.setTextColor(Color.BLACK);
				row.addView(text);
			}
			((TextView) row.getChildAt(0)).setTypeface(null, Typeface.BOLD);
		}
		InfoEntry entry = getItem(position);
		((TextView) row.getChildAt(0)).setText(entry.label);
		((TextView) row.getChildAt(1)).setText(entry.value);
		return row;
	}
}
