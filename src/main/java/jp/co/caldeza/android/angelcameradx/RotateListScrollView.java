/*
 * Scroll container that holds one RotateListView. Rows are added through it, and it can be sized
 * in pixels or dp and rotated to match the buttons. It also passes the selection listener down to
 * the inner list.
 */
package jp.co.caldeza.android.angelcameradx;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * 回転するリストを持つスクロールビュー
 */
public class RotateListScrollView extends ScrollView {
	public RotateListView mRotateListView;

	public RotateListScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRotateListView = new RotateListView(context);
		addView(mRotateListView);
	}

	// 行を追加する。外されていたリストは戻す
	public void add(String label, boolean checked) {
		// The inner list is attached again if it was removed, so rows always show.
		if (mRotateListView.getParent() == null) {
			addView(mRotateListView);
		}
		mRotateListView.add(label, checked);
	}

	// dp が true なら w, h を dp として扱う
	public void setSize(int w, int h, boolean dp) {
		// Example: 200 dp at density 2 becomes 400 px; getLayoutParams needs the view to have a
		// parent already.
		float scale = dp ? getResources().getDisplayMetrics().density : 1f;
		ViewGroup.LayoutParams lp = getLayoutParams();
		lp.width = (int) (w * scale);
		lp.height = (int) (h * scale);
		setLayoutParams(lp);
	}

	// 横向きなら 0 度、縦向きならボタンと同じく -90 度
	public void setRotate(boolean horizontal) {
		setRotation(horizontal ? 0 : -90);
	}

	public void setOnSelectChangedListener(OnSelectChangedListener listener) {
		mRotateListView.mListener = listener;
	}

	public interface OnSelectChangedListener {
		public void OnSelectChanged(int position);
	}
}
