/*
 * An IntentService that downloads files. onStartCommand runs as each intent arrives and records
 * its URI in queued, or marks it in cancelled when the intent is a cancel. onHandleIntent then
 * takes requests one after another on the worker thread, and download checks cancelled before
 * connecting and again after each read. Every outcome is sent as a local broadcast whose action is
 * BROADCAST plus a state name and whose extras copy the request.
 */
package com.eldevan.lagubugis;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, writing to the path plus
 * AudioCacheMap.TEMP_SUFFIX until the file is complete. Each broadcast carries the extras of its
 * request. CANCEL stops the download of a URI that is running or still queued.
 */
public class FileDownloader extends IntentService
{
  /**
   * A cancel intent still enters the work queue, but onHandleIntent ignores it; its effect happens
   * in onStartCommand.
   */
  public static final String ACTION_CANCEL="com.eldevan.lagubugis.FileDownloader.action.CANCEL";
  private static final String BROADCAST="com.eldevan.lagubugis.FileDownloader.broadcast.";
  private static final String EXTRA="com.eldevan.lagubugis.extra.";
  /**
   * At most one PROGRESS broadcast every 250 ms; the first chunk always sends one because
   * lastProgressTime starts at 0.
   */
  private static final long PROGRESS_INTERVAL_MILLISECS=250;

  /**
   * URIs received but not yet finished, written on the main thread and read on the worker, hence
   * concurrent sets.
   */
  private final Set<String> queued=ConcurrentHashMap.newKeySet();
  private final Set<String> cancelled=ConcurrentHashMap.newKeySet();

  public FileDownloader()
  {
    super("FileDownloader");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent!=null)
    {
      String fromUri=intent.getStringExtra(EXTRA+"FROM_URI");
      if(ACTION_CANCEL.equals(intent.getAction()))
      {
        // A cancel for a URI that is not queued, whether not yet requested or already finished, is
        // dropped and cannot affect a later request.
        if((fromUri!=null)&&(queued.contains(fromUri)))
        {
          cancelled.add(fromUri);
        }
      }
      else if(fromUri!=null)
      {
        queued.add(fromUri);
      }
    }
    // super hands the intent, cancel intents included, to the worker queue.
    return(super.onStartCommand(intent,flags,startId));
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if((intent==null)||(ACTION_CANCEL.equals(intent.getAction())))
    {
      return;
    }
    String fromUri=intent.getStringExtra(EXTRA+"FROM_URI");
    try
    {
      download(intent,fromUri,intent.getStringExtra(EXTRA+"TO_PATH"));
    }
    finally
    {
      // Cleared in finally, even when download throws, so a later request for the same URI starts
      // out not cancelled.
      queued.remove(fromUri);
      cancelled.remove(fromUri);
    }
  }

  private void download(Intent request, String fromUri, String toPath)
  {
    // Cancelled while still waiting: no connection is opened.
    if(cancelled.contains(fromUri))
    {
      broadcast(request,"CANCELLED");
      return;
    }
    File target=new File(toPath);
    // An existing target without OVERWRITE counts as downloaded, with no network use.
    if((target.exists())&&(!request.getBooleanExtra(EXTRA+"OVERWRITE",false)))
    {
      broadcast(request,"DOWNLOADED");
      return;
    }
    broadcast(request,"DOWNLOADING");
    // Writing to the temp file keeps a partial download from ever sitting at toPath.
    File temp=new File(toPath+AudioCacheMap.TEMP_SUFFIX);
    HttpURLConnection connection=null;
    try
    {
      connection=(HttpURLConnection)new URL(fromUri).openConnection();
      String accept=request.getStringExtra(EXTRA+"ACCEPT_HEADER");
      if(accept!=null)
      {
        connection.setRequestProperty("Accept",accept);
      }
      int code=connection.getResponseCode();
      if(code>=400)
      {
        error(request,getString(R.string.download_http_error,fromUri,code));
        return;
      }
      String mimeType=connection.getContentType();
      // For example "Audio/MPEG; charset=x" becomes "audio/mpeg"; a missing header becomes ""
      // before being checked against the list.
      mimeType=(mimeType!=null)?mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT):"";
      List<String> unacceptable=request.getStringArrayListExtra(EXTRA+"UNACCEPTABLE_MIME_TYPES");
      if((unacceptable!=null)&&(unacceptable.contains(mimeType)))
      {
        error(request,getString(R.string.download_unacceptable_type,fromUri,mimeType));
        return;
      }
      // This is -1 when the server sends no length, and it is broadcast as TOTAL_BYTES as it is.
      long total=connection.getContentLengthLong();
      long progress=0;
      long lastProgressTime=0;
      byte[] buffer=new byte[8192];
      try(InputStream in=connection.getInputStream();OutputStream out=new FileOutputStream(temp))
      {
        int count;
        while((count=in.read(buffer))>=0)
        {
          // Checked after the read but before the write, so bytes read after a cancel are never
          // written.
          if(cancelled.contains(fromUri))
          {
            break;
          }
          out.write(buffer,0,count);
          progress+=count;
          long now=System.currentTimeMillis();
          if(now-lastProgressTime>=PROGRESS_INTERVAL_MILLISECS)
          {
            lastProgressTime=now;
            // A copy of the request carries the progress extras, so later broadcasts built from
            // request don't contain them.
            broadcast(new Intent(request).putExtra(EXTRA+"PROGRESS_BYTES",progress).putExtra(EXTRA+"TOTAL_BYTES",total),"PROGRESS");
          }
        }
      }
      if(cancelled.contains(fromUri))
      {
        temp.delete();
        broadcast(request,"CANCELLED");
      }
      else if((target.exists()&&!target.delete())||(!temp.renameTo(target)))
      {
        temp.delete();
        error(request,getString(R.string.download_io_error,fromUri,toPath));
      }
      else
      {
        broadcast(request,"DOWNLOADED");
      }
    }
    catch(IOException e)
    {
      // MalformedURLException is an IOException too, so a bad URI ends here with the temp file
      // removed.
      temp.delete();
      error(request,getString(R.string.download_io_error,fromUri,e.getMessage()));
    }
    finally
    {
      if(connection!=null)
      {
        connection.disconnect();
      }
    }
  }

  private void error(Intent request, String message)
  {
    broadcast(new Intent(request).putExtra(EXTRA+"ERROR_MESSAGE",message),"ERROR");
  }

  private void broadcast(Intent request, String name)
  {
    // For example, the action is BROADCAST plus "DOWNLOADED", and putExtras copies FROM_URI,
    // TO_PATH and the request's other extras so that receivers can match the request.
    Intent intent=new Intent(BROADCAST+name);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtras(request);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
