/*
 * TextView that replaces every ordinary space in its text with a no-break space before display, so
 * lines do not wrap at those spaces.
 */
package com.brivilin.magnifier;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

// ==========================================================================================
// Space 문자를 기호화 하는 TextView
//
public class ExTextView extends TextView 
{
	public ExTextView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
		
    @Override
	public void setText(CharSequence text, TextView.BufferType type) 
	{
		// space의 기호화를 처리해야만 한다
		CharSequence newText;
		// Null and empty text pass through unchanged.
		if (text != null && text.length() > 0)
		{
			newText = text.toString().replace(" ", "\u00A0");
		}
		else
		{
			newText = text;
		}
		super.setText(newText, type);
	}

	
}
