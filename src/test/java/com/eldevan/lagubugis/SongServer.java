/*
 * Runs a loopback HTTP server for tests: the constructor binds a free port and starts serving, url
 * builds addresses on that port, body gives the bytes expected for a path, and close stops it.
 */
package com.eldevan.lagubugis;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/**
 * The song server of the tests, on loopback: a path ending in .html answers text/html, one
 * starting with /missing 404, one starting with /slow a long body sent slowly; any other the song
 * bytes of body(path).
 */
final class SongServer implements AutoCloseable
{
  private final HttpServer server;

  SongServer() throws IOException
  {
    // Port 0 lets the system choose a free port, so url reads the bound port back.
    server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/",exchange->{
      String path=exchange.getRequestURI().getPath();
      try(OutputStream out=exchange.getResponseBody())
      {
        if(path.startsWith("/missing"))
        {
          // Length -1 sends no body.
          exchange.sendResponseHeaders(404,-1);
        }
        else if(path.endsWith(".html"))
        {
          exchange.getResponseHeaders().add("Content-Type","text/html; charset=utf-8");
          // Length 0 selects chunked encoding, so no length is declared.
          exchange.sendResponseHeaders(200,0);
          out.write("<html></html>".getBytes(StandardCharsets.UTF_8));
        }
        else if(path.startsWith("/slow"))
        {
          exchange.getResponseHeaders().add("Content-Type","audio/mpeg");
          // 1000000 bytes equals 1000 writes of 1000 bytes; the 10 ms sleeps stretch the body over
          // at least ten seconds.
          exchange.sendResponseHeaders(200,1000000);
          for(int i=0;i<1000;i++)
          {
            out.write(new byte[1000]);
            out.flush();
            Thread.sleep(10);
          }
        }
        else
        {
          exchange.getResponseHeaders().add("Content-Type","audio/mpeg");
          byte[] body=body(path);
          exchange.sendResponseHeaders(200,body.length);
          out.write(body);
        }
      }
      catch(IOException|InterruptedException e)
      {
        // the client went away
      }
    });
    server.start();
  }

  String url(String path)
  {
    return("http://"+server.getAddress().getHostString()+":"+server.getAddress().getPort()+path);
  }

  static byte[] body(String path)
  {
    return(("ID3 song bytes of "+path).getBytes(StandardCharsets.UTF_8));
  }

  @Override
  public void close()
  {
    server.stop(0);
  }
}
