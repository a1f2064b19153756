package com.welnemex.application.chroma.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnemex.application.chroma.R;

import java.util.Locale;

/**
 * Custom EditText
 * A custom edittext that features controls to increase an decrease input value
 * while accounting for minimum values
 */
public class NumberEditText extends LinearLayout
{

	private TextView mEditText;
	
	private OnValueChangedListener mListener;

	private float mIncrementValue 			= 1f;

	private boolean mAllowNegativeNumbers 	= false;
	
	
	private boolean mRepresentWholeNumbersOnly = true;
	
	/**
	 * The value that the edittext will represent
	 */
	private float mInitialValue = 0f;
	
	public NumberEditText(Context context) 
	{
		super(context);
		init(context, null);
	}
	
	public NumberEditText(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		init(context, attrs);
	}

	public NumberEditText(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	@TargetApi(21)
	public NumberEditText(Context context, AttributeSet attrs, int defStyle, int defStyle2) 
	{
		super(context, attrs, defStyle, defStyle2);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs)
	{
		if(attrs != null)
		{
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.NumberEditText);
			mInitialValue = arr.getFloat(R.styleable.NumberEditText_initialValue, mInitialValue);
			mIncrementValue = arr.getFloat(R.styleable.NumberEditText_incrementValue, mIncrementValue);
			// Whole numbers unless decimalNumbers is a nonzero int. If absent it defaults to 0,
			// meaning whole numbers.
			mRepresentWholeNumbersOnly = !(arr.getInt(R.styleable.NumberEditText_decimalNumbers, 0) != 0); //when true, editText shows whole numbers only else decimal numbers
			arr.recycle();
		}
		
		View root = inflate(context, R.layout.edittext_number, this);

		mEditText = (TextView) root.findViewById(R.id.txtView);
		// In whole-number mode the first text shown is the rounded initial value. In decimal mode the
		// layout's own text is left as is.
		resetEditText();
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setOrientation(HORIZONTAL);
		
		/**add decrement handler**/
		root.findViewById(R.id.btnDecrement)
		.setOnClickListener
		(
			new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					decrementValue();
				}
			}
		);
		
		/**add increment handler**/
		root.findViewById(R.id.btnIncrement)
		.setOnClickListener
		(
			new OnClickListener() 
			{
				
				@Override
				public void onClick(View v) 
				{
					incrementValue();
				}
			}
		);
	}
	
	
	/**
	 * Shows the rounded initial value when representing whole numbers only
	 */
	private void resetEditText()
	{
		if(mRepresentWholeNumbersOnly)
		{
			mEditText.setText(String.valueOf(Math.round(mInitialValue)));
		}
	}
	
	/**
	 * Increments the value displayed in the edittext
	 */
	private void incrementValue()
	{
		Double val = getValue();
		val += mIncrementValue;
		setValue(val);
	}
	
	/**
	 * Decrements the value displayed in the edittext
	 */
	private void decrementValue()
	{
		Double val = getValue();
		// At 0 the step is blocked; without negatives a step past 0 stops at 0.
		if(!mAllowNegativeNumbers && val == 0)
		{
			Log.d("NumberEditText", "Minimum Value Reached");
		}
		else
		{
			val -= mIncrementValue; 
			setValue(mAllowNegativeNumbers ? val : Math.max(val, 0));
		}
	}

	/**
	 * Sets the value of the edit text
	 */
	private void setValue(double val) 
	{
		if(mRepresentWholeNumbersOnly)
		{
			// Display is rounded (2.5 shows "3"), but the listener below still receives the
			// unrounded value.
			mEditText.setText(String.format(Locale.getDefault(), "%d", Math.round(val)));
		}
		else
		{
			mEditText.setText(String.valueOf(val));
		}
		if(mListener != null)
		{
			mListener.onValueChanged(val);
		}
	}
	
	/**
	 * Retrieves the value of the edittext
	 */
	private Double getValue()
	{
		Double d = null;
		try
		{
			d = Double.parseDouble(mEditText.getText().toString());
		}
		catch (NumberFormatException e) 
		{
			// Empty or unparseable text counts as 0, so the next step starts from 0.
			d = 0d;
		}
		return d;
	}
	
	/**
	 * Sets a listener that will be notified when the value of the EditText has changed
	 */
	public void setOnValueChangedListener(OnValueChangedListener ls)
	{
		mListener = ls;
	}
	
	/**
	 * Set this flag to true so that the edittext retrieves on integer values (e.g 1, 2, 3...)
	 * where increment value is 1 and decimal value if false. This requires the 
	 * increment value to be a float (e.g: 1f, 0.1f, etc..)
	 */
	public void isRepresentingWholeNumbersOnly(boolean flag)
	{
		// The current text is not reformatted until the next increment or decrement.
		mRepresentWholeNumbersOnly = flag;
	}
	
	public void setAllowNegativeNumber(boolean allow)
	{
		mAllowNegativeNumbers = allow;
	}
	
	
	/**
	 * Callback that can be invoked when the value displayed in the
	 * NumberEditText is changed by the user via the increment, decrement buttons
	 */
	public interface OnValueChangedListener
	{
		public void onValueChanged(double newValue);
	}
	
}
