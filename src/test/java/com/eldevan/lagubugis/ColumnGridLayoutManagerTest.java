/*
 * Checks the span count ColumnGridLayoutManager chooses. In portrait it keeps the count it was
 * given. In landscape it picks the count whose item width is nearest the portrait item width, and
 * it waits for a laid-out width if attached earlier.
 */
package com.eldevan.lagubugis;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
  /** A visible activity whose content is a laid-out RecyclerView. */
  private static RecyclerView shownRecyclerView(ColumnGridLayoutManager managerBeforeLayout)
  {
    // Only create() runs here, so the view and an optional manager can be added before the
    // activity is shown and laid out.
    ActivityController<Activity> controller=Robolectric.buildActivity(Activity.class).create();
    RecyclerView recyclerView=new RecyclerView(controller.get());
    if(managerBeforeLayout!=null)
    {
      recyclerView.setLayoutManager(managerBeforeLayout);
    }
    controller.get().setContentView(recyclerView);
    // visible() attaches the window, so the RecyclerView gets the width the span count is computed
    // from.
    controller.start().resume().visible();
    return(recyclerView);
  }

  @Test
  public void portraitKeepsTheGivenSpanCount()
  {
    // Passing null lays the view out first; the manager is attached only once the width is known.
    RecyclerView recyclerView=shownRecyclerView(null);
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(recyclerView.getContext(),3);
    recyclerView.setLayoutManager(manager);
    assertEquals(3,manager.getSpanCount());
  }

  // Screen 470x320 px: the portrait width 320 over 3 columns gives 106 px an item; the nearest
  // in landscape is 470/4 = 117.
  @Test
  @Config(qualifiers="land")
  public void landscapePicksTheCountNearestThePortraitItemWidth()
  {
    RecyclerView recyclerView=shownRecyclerView(null);
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(recyclerView.getContext(),3);
    recyclerView.setLayoutManager(manager);
    assertEquals(4,manager.getSpanCount());
    // Attached again, it counts from the given columns, not from the count it chose.
    recyclerView.setLayoutManager(null);
    recyclerView.setLayoutManager(manager);
    assertEquals(4,manager.getSpanCount());
  }

  @Test
  @Config(qualifiers="land")
  public void attachedBeforeLayoutItWaitsForTheWidth()
  {
    // Built from the application context and attached before any layout, so the manager has no
    // width yet. The count of 4 must appear once the view is shown.
    ColumnGridLayoutManager manager=new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(),3);
    shownRecyclerView(manager);
    assertEquals(4,manager.getSpanCount());
  }
}
