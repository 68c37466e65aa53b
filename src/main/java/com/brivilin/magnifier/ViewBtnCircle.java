/*
 * Shows one round button from the view_btn_circle layout with an icon and an optional label, and
 * reports presses to a single ItemListener. Both short and long presses call onItemClick with the
 * item id, the current label text and a longClick flag. Short presses pass only while enabled is
 * true, and either kind vibrates for 30 ms when hapticOnPress is set. setItem assigns the id, icon
 * and label, and the other setters size, pad and color the parts in dp.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewBtnCircle extends LinearLayout {
	private Context context;
	private RelativeLayout itemView;
	private ImageView iconView;
	private TextView labelView;
	private boolean enabled;
	private int itemId;
	private boolean hapticOnPress;

	public interface ItemListener {
		void onItemClick(View v, int itemId, String title, boolean longClick);
	}
	private ItemListener listener = null;
    public ViewBtnCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
		init(context);
    }
    
	private void init(Context context) {
		hapticOnPress = false;
		this.context = context;
		// itemId stays -1 until setItem runs, so clicks before that report -1.
		itemId 			= -1;
		enabled = true;
		LayoutInflater li=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_btn_circle, this, true);
		
		itemView		= findViewById(R.id.item);
		iconView		= findViewById(R.id.icon);
		labelView		= findViewById(R.id.label);
        itemView.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (enabled) {
					if (listener != null) {
						if (hapticOnPress) {
							VibratorHelper.vibrate(context, 30);
						}
						listener.onItemClick(v, itemId, labelView.getText().toString(), false);
					}
                }
            }
        });
		// Long presses skip the enabled check, and returning true consumes the event so no short
		// click follows.
		itemView.setOnLongClickListener(v -> onItemLongClick(v));
	}
	private boolean onItemLongClick(View v) {
		if (listener != null) {
			if (hapticOnPress) {
				VibratorHelper.vibrate(context, 30);
			}
			listener.onItemClick(v, itemId, labelView.getText().toString(), true);
		}
		return true;
	}
	void setIconRotation(int rotation) {
		if (iconView != null)
			iconView.setRotation(rotation);
	}
	void setIconResource(int resId) {
		iconView.setImageResource(resId);
	}

	void setItem(int id, int icon, String text) {
    	itemId = id;
		iconView.setImageResource(icon);
		labelView.setText(text);
    	// A null label is hidden with GONE, and clicks then report an empty string as the title.
    	labelView.setVisibility(text == null ? GONE : VISIBLE);
	}
	
	void setIconMargin(int value) {
		int margin = ScreenUtil.dpToPx(context,value);
		// The cast needs the parent layout to give the icon margin-capable layout params;
		// otherwise it throws ClassCastException.
		MarginLayoutParams params = (MarginLayoutParams) iconView.getLayoutParams();
		params.setMargins(margin, margin, margin, margin);
		iconView.setLayoutParams(params);
		iconView.requestLayout();
	}

	void setIconPadding(int value) {
		int padding = ScreenUtil.dpToPx(context,value);
		iconView.setPadding(padding, padding, padding, padding);
	}

	void setItemBackground(int resId) {
		if (itemView != null)
			itemView.setBackgroundResource(resId );
	}

	void setIconBackground(int resId) {
		if (iconView!=null)
		iconView.setBackgroundResource(resId );
	}

	void setItemSize(int dpSize) {
		if (itemView!=null) {
			ViewGroup.LayoutParams lp=itemView.getLayoutParams();
			lp.width =ScreenUtil.dpToPx(context,dpSize);
			// Width and height get the same converted value, so the item is square.
			lp.height=ScreenUtil.dpToPx(context,dpSize);
			itemView.setLayoutParams(lp);
		}
	}
	void setLabelColor(int color) {
		if (labelView!=null)
		labelView.setTextColor(color);
	}
	void setLabelTextSize(int size) {
		if (labelView!=null)
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}

	public void setOnNotifyViewBtnCircle(ItemListener mListener) {
	    this.listener = mListener;
	}
}
