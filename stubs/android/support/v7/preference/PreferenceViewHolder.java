/*
 * Stand-in for the Support Library's android.support.v7.preference.PreferenceViewHolder
 * (preference-v7 is not served by the registry). Only the members that this project calls.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PreferenceViewHolder extends RecyclerView.ViewHolder
{
  public PreferenceViewHolder(View itemView)
  {
    super(itemView);
  }

  /**
   * Unlike the library's holder, this one caches no found views.
   */
  public View findViewById(int id)
  {
    return(itemView.findViewById(id));
  }
}
