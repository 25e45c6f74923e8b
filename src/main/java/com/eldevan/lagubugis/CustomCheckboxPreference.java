/*
 * A checkbox preference whose title may wrap onto several lines; every constructor only passes its
 * arguments to CheckBoxPreference.
 */
package com.eldevan.lagubugis;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

//Provides multi-line display of the title
public class CustomCheckboxPreference extends CheckBoxPreference
{
  public CustomCheckboxPreference(Context context)
  {
    super(context);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs)
  {
    super(context,attrs);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context,attrs,defStyleAttr);
  }

  public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context,attrs,defStyleAttr,defStyleRes);
  }

  @Override
  public final void onBindViewHolder(PreferenceViewHolder holder)
  {
    super.onBindViewHolder(holder);
    // After the standard binding, finds the title view by the platform id and turns off
    // single-line mode so long titles wrap instead of being cut; the null check skips layouts
    // without such a view.
    TextView titleView=(TextView)holder.findViewById(android.R.id.title);
    if(titleView!=null)
    {
      titleView.setSingleLine(false);
    }
  }
}
