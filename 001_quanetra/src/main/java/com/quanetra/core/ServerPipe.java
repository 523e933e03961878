package com.quanetra.core;

import com.quanetra.commons.Message;
import com.quanetra.commons.Pipe;

/* Server side of a pipe: messages for the client go out through
 * sendMessage, messages from the client are handed to the
 * MessageRouter through sendToRouter.  stop() closes the connection.
 */
public interface ServerPipe extends Pipe
{
  public void sendToRouter(Message msg);
  
  public void stop();
  
  public void sendMessage(Message msg);
  
  public String getConnectionType();
}
