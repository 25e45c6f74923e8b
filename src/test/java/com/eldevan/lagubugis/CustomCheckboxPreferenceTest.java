/*
 * Checks that binding a CustomCheckboxPreference turns off single-line mode on the view with id
 * android.R.id.title, so long titles wrap. A view without that id keeps its single-line text
 * untouched. Each test builds a bare LinearLayout holding single-line TextViews and binds it
 * through a PreferenceViewHolder.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest
{
  private final Context context=RuntimeEnvironment.getApplication();

  /**
   * Every helper view starts single-line, so any change seen afterwards was made by binding.
   */
  private TextView singleLineText(LinearLayout parent, int id)
  {
    TextView text=new TextView(context);
    text.setId(id);
    text.setSingleLine(true);
    parent.addView(text);
    return(text);
  }

  @Test
  public void theTitleWrapsOverSeveralLines()
  {
    CustomCheckboxPreference preference=new CustomCheckboxPreference(context);
    preference.setTitle("Download the songs of the playlist only over Wi-Fi");
    LinearLayout view=new LinearLayout(context);
    TextView title=singleLineText(view,android.R.id.title);

    // The holder finds child views by id, so only a child whose id is android.R.id.title is
    // treated as the title.
    preference.onBindViewHolder(new PreferenceViewHolder(view));

    assertEquals("Download the songs of the playlist only over Wi-Fi",title.getText().toString());
    assertFalse(title.isSingleLine());
  }

  @Test
  public void aViewWithoutTitleIsLeftAlone()
  {
    CustomCheckboxPreference preference=new CustomCheckboxPreference(context);
    LinearLayout view=new LinearLayout(context);
    TextView summary=singleLineText(view,android.R.id.summary);

    preference.onBindViewHolder(new PreferenceViewHolder(view));

    // The summary view is not touched by the binding.
    assertTrue(summary.isSingleLine());
  }
}
