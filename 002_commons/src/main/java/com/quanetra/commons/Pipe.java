package com.quanetra.commons;

/**
 * Generic wrapper to hide the details of a client's connection
 * from the internal routing logic.
 */
public interface Pipe {

  /**
   * Dispatch the provided message to the destination specified on the message.
   * @param message The message to be sent.
   */
  void sendMessage(Message message);


  /**
   * Notification that the connection has been interrupted.
   */
  void communicationInterrupted();

  /**
   * Notification that the connection has been interrupted by application code.
   *
   */
  void stop();
  
  /**
   * @return Id of the client side of the pipe.
   */
  ClientId getId();

  /**
   * @return Type of the client side of the pipe.
   */
  String getType();

  /**
   * @return Messages sent/recv by this pipe.
   */
  long getMessages();

  /**
   * @return Messages waiting in queue.
   */
  int getMessagesQueued();

  /**
   * @return Max messages ever in queue
   */
  int getMaxMessagesQueued();
  
  String getConnectionType();

  /** @return int representing the number of seconds the connection has been idle */
  int getIdleSeconds();
}
