/*
 * Stand-in for the Support Library's android.support.v7.preference.CheckBoxPreference
 * (preference-v7 is not served by the registry). Only the members that this project calls;
 * the checkbox, its stored value and the binding of its views are the framework's
 * android.preference.CheckBoxPreference.
 */
package android.support.v7.preference;

import android.content.Context;
import android.util.AttributeSet;

public class CheckBoxPreference extends android.preference.CheckBoxPreference
{
  public CheckBoxPreference(Context context)
  {
    super(context);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs)
  {
    super(context,attrs);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context,attrs,defStyleAttr);
  }

  public CheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
  {
    super(context,attrs,defStyleAttr,defStyleRes);
  }

  /**
   * Binds the preference's title, summary and checkbox to the views of the holder.
   */
  public void onBindViewHolder(PreferenceViewHolder holder)
  {
    onBindView(holder.itemView);
  }
}
