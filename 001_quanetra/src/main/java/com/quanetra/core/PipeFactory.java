/*
 * Creates client pipes of the direct, socket or HTTP kind. createClientPipe picks the kind from
 * the core.pipe.type system property, while the other methods force one kind; HTTP pipes always
 * take their URL from core.pipe.url.
 */
package com.quanetra.core;

import com.quanetra.commons.ClientPipe;

public class PipeFactory
{
  public final static String DIRECT = "direct";
  public final static String SOCKET = "socket";
  public final static String HTTP = "http";
  
  public static ClientPipe createClientPipe(String type, String id)
  {
    ClientPipe pipe = null;
    // Matching is exact and case-sensitive, so an unset or unrecognised value leaves pipe null and
    // null is returned.
    String core_type = System.getProperty("core.pipe.type");
    
    if (DIRECT.equals(core_type))
      pipe = new DirectClientPipe(type,id);
    else if ( SOCKET.equals(core_type) )
      pipe = new CoreClientSocketPipe(type,id);
    else if ( HTTP.equals(core_type) )
    {
      String url = System.getProperty("core.pipe.url");
      pipe = new CoreClientHttpPipe(url,type,id);
    }
    
    return pipe;
  }
  
  public static ClientPipe createSocketClientPipe(String type, String id)
  {
    return new CoreClientSocketPipe(type,id);
  }
  
  public static ClientPipe createHTTPClientPipe(String type, String id)
  {
    String url = System.getProperty("core.pipe.url");
    return new CoreClientHttpPipe(url,type,id);
  }
  
  public static ClientPipe createDirectClientPipe(String type, String id)
  {
    return new DirectClientPipe(type,id);
  }
}
