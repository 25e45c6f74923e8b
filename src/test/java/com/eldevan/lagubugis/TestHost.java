package com.eldevan.lagubugis;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the system's part under Robolectric: keeps one instance of each service, hands it the
 * intents that the code started, runs an IntentService's work, and records local broadcasts.
 */
final class TestHost
{
  final Application application=RuntimeEnvironment.getApplication();
  final List<Intent> broadcasts=new ArrayList<>();
  private final Map<Class<?>,ServiceController<? extends Service>> services=new HashMap<>();
  private final Set<Class<?>> bound=new HashSet<>();
  /**
   * Each delivered start gets the next id, as the system gives each start a new one.
   */
  private int startId;

  TestHost()
  {
    // The broadcast manager is a process-wide singleton: each test starts with a new one, as each
    // test starts with a new application.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class,"mInstance",null);
    // A static value left by an earlier test would otherwise carry over into this one.
    ReflectionHelpers.setStaticField(AudioCacheService.class,"cacheMaps",null);
  }

  /** Records each local broadcast of the given actions. */
  TestHost listen(String... actions)
  {
    IntentFilter filter=new IntentFilter();
    for(String action : actions)
    {
      filter.addAction(action);
    }
    // A category that the filter lacks rejects the intent, so intents carrying the default
    // category need it here.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        broadcasts.add(intent);
      }
    },filter);
    return(this);
  }

  /** The last broadcast of the action, or null. */
  Intent last(String action)
  {
    Intent found=null;
    // The loop goes on after a match so that the last match, not the first, is returned.
    for(Intent intent : broadcasts)
    {
      if(action.equals(intent.getAction()))
      {
        found=intent;
      }
    }
    return(found);
  }

  /** The running instance of the service, created as the system creates it. */
  @SuppressWarnings("unchecked")
  <T extends Service> T service(Class<T> serviceClass)
  {
    ServiceController<? extends Service> controller=services.get(serviceClass);
    if(controller==null)
    {
      // onCreate runs once; later calls reuse the instance until finish destroys it.
      controller=Robolectric.buildService(serviceClass).create();
      services.put(serviceClass,controller);
    }
    return((T)controller.get());
  }

  /** Lets a client's bindService reach the running instance of the service. */
  <T extends Service> T bindable(Class<T> serviceClass)
  {
    T service=service(serviceClass);
    bound.add(serviceClass);
    // bindService is given the binder from this onBind, not a new one.
    shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application,serviceClass),
                                                                     service.onBind(new Intent(application,serviceClass)));
    return(service);
  }

  /** Hands the intent to its service; an IntentService's work is done before this returns. */
  void start(Intent intent)
  {
    finish(deliver(intent));
    idle();
  }

  private Service deliver(Intent intent)
  {
    Class<? extends Service> serviceClass;
    try
    {
      // Only explicit intents are handled: a null component throws.
      serviceClass=Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    }
    catch(ClassNotFoundException e)
    {
      throw new AssertionError(e);
    }
    Service service=service(serviceClass);
    // Robolectric records a bindService among the started services: it is no start.
    if(!(bound.contains(serviceClass)&&intent.filterEquals(new Intent(application,serviceClass))))
    {
      service.onStartCommand(intent,0,++startId);
    }
    return(service);
  }

  /** Waits for an IntentService's work; a service that stopped itself is destroyed. */
  private void finish(Service service)
  {
    if(service instanceof IntentService)
    {
      // The work of an IntentService is queued on its own looper; idling that looper runs it
      // before this method returns.
      Looper looper=ReflectionHelpers.getField(service,"mServiceLooper");
      shadowOf(looper).idle();
    }
    ServiceController<? extends Service> controller=services.get(service.getClass());
    // Only the instance still held is destroyed, so a service that was already removed is never
    // destroyed twice.
    if((controller!=null)&&(controller.get()==service)&&(shadowOf(service).isStoppedBySelf()))
    {
      // Removing the controller makes the next start create a new instance, as the system does.
      services.remove(service.getClass()).destroy();
    }
  }

  /**
   * Hands each intent that the code started to its service, as the system does on the main
   * thread, without waiting for the services' own threads.
   */
  Set<Service> deliverStarted()
  {
    Set<Service> delivered=new LinkedHashSet<>();
    Intent next;
    while((next=shadowOf(application).getNextStartedService())!=null)
    {
      delivered.add(deliver(next));
    }
    return(delivered);
  }

  /** Delivers what waits on the main thread and runs every service that the code started. */
  void idle()
  {
    Set<Service> delivered;
    // Services may post main-thread work or start more services, so passes repeat until one
    // delivers nothing.
    do
    {
      shadowOf(Looper.getMainLooper()).idle();
      delivered=deliverStarted();
      for(Service service : delivered)
      {
        finish(service);
      }
    }
    while(!delivered.isEmpty());
  }

  /** Runs the host until the condition holds; fails after five seconds. */
  void waitFor(BooleanSupplier condition)
  {
    // The limit is wall-clock time: 5000 ms from the first call.
    long end=System.currentTimeMillis()+5000;
    while(true)
    {
      idle();
      if(condition.getAsBoolean())
      {
        return;
      }
      if(System.currentTimeMillis()>end)
      {
        fail("timed out");
      }
      try
      {
        // The pause gives other threads, such as the song server's, time to progress.
        Thread.sleep(10);
      }
      catch(InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }
}
