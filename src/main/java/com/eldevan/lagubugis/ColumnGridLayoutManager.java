package com.eldevan.lagubugis;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This is a GridLayoutManager whose span count is adjusted in landscape so that item widths stay
 * close to those of the portrait layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{

  protected int columnCount;
  protected WeakReference<RecyclerView> recyclerViewRef=new WeakReference<RecyclerView>(null);

  /**
   * This listener is single use. It removes itself on the first layout callback, then recalculates
   * spans once the width is known.
   */
  protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
  {
    private RecyclerView recyclerView;

    public SpanCountUpdater(RecyclerView recyclerView)
    {
      this.recyclerView=recyclerView;
    }

    /**
     * Callback method to be invoked when the global layout state or the visibility of views
     * within the view tree changes
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onGlobalLayout()
    {
      //Remove listener
      // removeOnGlobalLayoutListener exists only from API 16. Older devices need the deprecated
      // name.
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN)
      {
        recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
      }
      else
      {
        recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
      }

      //Now update span count according to current width
      ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
    }
  }

  public ColumnGridLayoutManager(Context context, int columnCount)
  {
    // columnCount stays 0 until setSpanCount runs. The super constructor is expected to call
    // setSpanCount through the override, which fills it in.
    super(context,columnCount);
  }

  /**
   * Returns initialSpanCount unchanged when there is no attached view, or when the width is still
   * 0. In the zero-width case, it also schedules a recalculation.
   */
  protected final int calculateSpanCount(int initialSpanCount)
  {
    int spanCount=initialSpanCount;
    RecyclerView recyclerView=recyclerViewRef.get();
    if(recyclerView==null)
    {
      return(spanCount);
    }
    int recyclerViewWidth=recyclerView.getWidth();
    if(recyclerViewWidth==0)
    {
      //The recyclerView hasn't been layed out yet. Set an OnLayoutListener
      //to change the span count as soon as we can get the width.
      recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
    }
    else
    {
      Context context=recyclerView.getContext();
      if(DisplayUtils.isLandscape(context))
      {
        //If in landscape mode, then depending on the number of collumns (spanCount),
        //the width might be scaled up or down so the actual number of columns will
        //be slightly different. Loop through the next few spans and see which of
        //them gives a width best matching the portrait mode layout.
        int targetItemWidth=DisplayUtils.getPortraitWidth(context)/spanCount;
        int bestSpanCount=spanCount;
        int bestWidthDelta=Integer.MAX_VALUE;
        int prevWidthDelta=Integer.MAX_VALUE;
        int step=0;
        // At most 9 counts are tried, from spanCount to spanCount+8. spanCount must be above 0, or
        // the divisions fail.
        int maxStep=9;
        while(step<maxStep)
        {
          int stepSpanCount=spanCount+step;
          int itemWidth=recyclerViewWidth/stepSpanCount;
          int stepWidthDelta=Math.abs(itemWidth-targetItemWidth);
          if(stepWidthDelta<bestWidthDelta)
          {
            bestSpanCount=stepSpanCount;
            bestWidthDelta=stepWidthDelta;
          }
          else if(stepWidthDelta>prevWidthDelta)
          {
            //Widths are now diverging
            break;
          }
          prevWidthDelta=stepWidthDelta;
          step++;
        }
        spanCount=bestSpanCount;
      }
      else
      {
        //If in portrait mode, then use the given spanCount
      }
    }
    return(spanCount);
  }

  @Override
  public void onAttachedToWindow(RecyclerView recyclerView)
  {
    super.onAttachedToWindow(recyclerView);
    recyclerViewRef=new WeakReference<RecyclerView>(recyclerView);
    super.setSpanCount(calculateSpanCount(columnCount));
  }

  @Override
  public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
  {
    super.onDetachedFromWindow(recyclerView,recycler);
    recyclerViewRef=new WeakReference<RecyclerView>(null);
  }

  @Override
  public void setSpanCount(int spanCount)
  {
    super.setSpanCount(spanCount);
    // The count given here is the column count that each calculation starts from; the adjusted
    // counts are applied with super.setSpanCount, so reattaching does not start from them.
    columnCount=spanCount;
  }
}
