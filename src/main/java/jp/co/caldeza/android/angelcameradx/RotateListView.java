/*
 * Vertical list of checkable text rows in which tapping a row checks only that row, redraws every
 * check mark and reports the row's index. mList keeps the rows in the order they were added, which
 * is both the order on screen and the index passed to the listener.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 単一選択のリスト
 */
public class RotateListView extends LinearLayout {
	public ArrayList<CheckedTextView> mList = new ArrayList<CheckedTextView>();
	RotateListScrollView.OnSelectChangedListener mListener;

	public RotateListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public void add(String label, boolean checked) {
		final CheckedTextView row = new CheckedTextView(getContext());
		row.setText(label);
		row.setTextColor(Color.WHITE);
		row.setTextSize(18);
		row.setPadding(16, 12, 16, 12);
		// The initial checked state is not exclusive, so several rows can start checked until the
		// first tap.
		row.setChecked(checked);
		setCheckMark(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 選ばれた行だけにチェックを付ける
				for (CheckedTextView r : mList) {
					r.setChecked(r == row);
					setCheckMark(r);
				}
				if (mListener != null) {
					mListener.OnSelectChanged(mList.indexOf(row));
				}
			}
		});
		mList.add(row);
		addView(row);
	}

	private void setCheckMark(CheckedTextView row) {
		// The check mark drawable is swapped by hand to follow the checked state, so it has to be
		// called again after each setChecked.
		row.setCheckMarkDrawable(row.isChecked() ? android.R.drawable.checkbox_on_background
				: android.R.drawable.checkbox_off_background);
	}
}
