package com.eldevan.lagubugis;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String,Void,Boolean>
{
  public interface DeleteCallback
  {
    void onComplete(boolean done);
  }

  private final DeleteCallback callback;

  public FileDeleteTask(DeleteCallback callback)
  {
    this.callback=callback;
  }

  @Override
  protected Boolean doInBackground(String... paths)
  {
    boolean done=true;
    for(String path : paths)
    {
      // &= rather than a short-circuit test, so every path is tried even after one fails. The
      // result is true only if all deletes succeed. With no paths it is true; a missing file
      // counts as a failure.
      done&=new File(path).delete();
    }
    return(done);
  }

  @Override
  protected void onPostExecute(Boolean done)
  {
    callback.onComplete(done);
  }
}
