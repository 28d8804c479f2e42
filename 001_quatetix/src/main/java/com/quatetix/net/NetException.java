/*
 * Checked exception for communication failures, thrown when no device can serve a request or a
 * device answers with an error; the constructors only forward their arguments to Exception.
 */
package com.quatetix.net;

/**
 * A network communication exception.
 * 
 */
public class NetException extends Exception
{
 public NetException()
  {
  }

  public NetException(String message)
  {
    super(message);
  }

  public NetException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public NetException(Throwable cause)
  {
    super(cause);
  }

  public NetException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
  {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
