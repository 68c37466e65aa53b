/*
 * Builds a toolbar from the view_bar_tool layout with a title, a hidden bold subtitle, three image
 * buttons, a door view and a bottom line, and routes their clicks to one ButtonListener. The
 * buttons report their index 0 to 2 as the tag, while the title, subtitle and door view all report
 * 3. Setters change button images, rotation, padding, visibility and enabled state, plus the title
 * and colors. setOnNotify must be called before clicks reach anyone, since each handler checks for
 * a null listener.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ViewBarTool extends LinearLayout {
	/* UI Global Variables */
	private LinearLayout rootLayout;
	private View bottomLineBar;
	private TextView titleText;
	private ExTextView subText;
	private ImageView[] buttons;
    private boolean[] buttonEnabled;
    private RelativeLayout doorView;
	private int backgroundColor;
	private Context context;
	public interface ButtonListener {
		void onButtonClick(View v, int tag);
		void onButtonLongClick(View v, int tag);
	}
	private ButtonListener listener = null;
	private void log(String str) {
	}
	/**
	 * In the layout editor preview init is skipped, so no child views exist and the setters would
	 * fail there.
	 */
	public ViewBarTool(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(!isInEditMode()){
			init(context);
		}
	}
	/**
	 * tagStatus is only stored and returned here; init sets it to -1.
	 */
	public int getTagStatus() {return tagStatus;}
	public void setTagStatus(int tagStatus) {
		this.tagStatus = tagStatus;
	}
	private int tagStatus;
	private void init(Context context) {
		tagStatus = -1;
		this.context = context;
		// Both arrays are sized for exactly three buttons, matching the 0 to 2 index checks below.
		this.buttons = new ImageView[3];
		this.buttonEnabled = new boolean[3];
		LayoutInflater li=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_bar_tool, this, true);
		rootLayout                      = findViewById(R.id.rootView);
		bottomLineBar                   = findViewById(R.id.bottomLineBar);
		titleText                       = findViewById(R.id.titleText);
		subText                         = findViewById(R.id.subText);
		subText.setTypeface(subText.getTypeface(), Typeface.BOLD);
		subText.setVisibility(GONE);
		buttons[0] 						= findViewById(R.id.button0);
		buttons[1] 						= findViewById(R.id.button1);
		buttons[2] 						= findViewById(R.id.button2);
		doorView 						= findViewById(R.id.doorView);
        // Each button's tag holds its index, which the shared click handlers read back to know
        // which button fired.
        buttons[0].setTag(0);
		buttons[1].setTag(1);
		buttons[2].setTag(2);
        // Setting
		backgroundColor 				= Color.WHITE;
        for(int i = 0; i < 3; i++) {
            buttonEnabled[i] = true;
            // Short clicks arrive through DebouncedClickListener's onSingleClick and are forwarded
            // only while buttonEnabled is true for that index.
            buttons[i].setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onSingleClick(View v) {
					if (listener != null) {
						Integer tag = (Integer) v.getTag();
						if (buttonEnabled[tag])
							listener.onButtonClick(v, tag);
					}
                }
            });
            // Long clicks do not check buttonEnabled, and returning true consumes the event so no
            // short click follows.
            buttons[i].setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
					if (listener != null) {
						Integer tag = (Integer) v.getTag();
						log("onClick::tag=" + tag);
						listener.onButtonLongClick(v, tag);
					}
                    return true;
                }
            });
        }
		titleText.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
				if (listener != null)
					listener.onButtonClick(v, 3);// 3:titleText
            }
        });
		subText.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (listener != null)
					listener.onButtonClick(v, 3);
			}
		});
		doorView.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(View v) {
				if (listener != null)
					listener.onButtonClick(v, 3);
			}
		});
    }
    /* ********************************************************************** *
     * Position Methods for View Interface
     * ********************************************************************** */
	public void setButtonRotation(int id, int rotation) {
		if (id >= 0 && id < 3) {
			buttons[id].setRotation(rotation);
		}
	}
	public void setRootColor(int color) {
		// The color is cached so repeated calls skip the view; because the cache starts at white,
		// a first call with white leaves the layout's own background unchanged.
		if(color != backgroundColor) {
			backgroundColor = color;
			rootLayout.setBackgroundColor(color);
		}
	}

	public void setButtonImage(int id, int resId) {
		if (id >= 0 && id < 3) {
			buttons[id].setImageResource(resId);
		}
	}
    public void setButtonEnabled(int id, boolean value) {
        if (id >= 0 && id < 3) {
            // Disabling also clears clickable and lowers the image alpha from 255 to 128, so the
            // button looks dimmed.
            buttons[id].setClickable(value);
            buttonEnabled[id] = value;
            buttons[id].setImageAlpha(value ? 255 : 128);
        }
    }
	public void setButtonPadding(int id, int value) {
		// This method and setButtonVisible have no range check, so id must be 0 to 2; the value is
		// in dp and converted by ScreenUtil.dpToPx.
		int padding = ScreenUtil.dpToPx(context, value);
		buttons[id].setPadding(padding, padding, padding, padding);
	}
    public void setButtonVisible(int id, boolean visible) {
        // INVISIBLE keeps the button's space in the layout, and clickable is toggled together with
        // visibility.
        if(visible) {
			buttons[id].setClickable(true);
			buttons[id].setVisibility(VISIBLE);
        }
        else {
			buttons[id].setClickable(false);
			buttons[id].setVisibility(INVISIBLE);
        }
    }

    /* ********************************************************************** *
     * UI Methods for Content Interface
     * ********************************************************************** */

    public void setSubTextSize(int textSize) {
		// The size is taken as dp through COMPLEX_UNIT_DIP, as in setTitleTextSize.
		subText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
	}
    public void setTitleTextColor(int color) {
		titleText.setTextColor(color);
	}
	public void setTitleText(String str) {
		titleText.setText(str);
	}
	public void setTitle(String str, int gravity) {
		// Gravity is always applied, while a null string keeps the current text.
		titleText.setGravity(gravity);
		if(str != null) {
			titleText.setText(str);
		}
	}
	public void setTitleTextSize(int size) {
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
	}
	public void setBottomLineVisible(boolean visible) {
		// INVISIBLE keeps the line's space in the layout.
		if(visible) {
			bottomLineBar.setVisibility(VISIBLE);
		}
		else {
			bottomLineBar.setVisibility(INVISIBLE);
		}
	}

    /* ********************************************************************** *
     * Public Methods for Utility
     * ********************************************************************** */
	public void setOnNotify(ButtonListener mListener) {
	    // Replaces the single listener; passing null stops all click forwarding.
	    this.listener = mListener;
	}

}
