/*
 * Unchecked counterpart of NetException with the same five constructors, each passing its
 * arguments straight to RuntimeException, so it can be thrown without a throws clause.
 */
package com.quatetix.net;

/**
 * A network communication runtime exception.
 * 
 */
public class NetRuntimeException extends RuntimeException{
  public NetRuntimeException()
  {
  }

  public NetRuntimeException(String message)
  {
    super(message);
  }

  public NetRuntimeException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public NetRuntimeException(Throwable cause)
  {
    super(cause);
  }

  public NetRuntimeException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace)
  {
    super(message, cause, enableSuppression, writableStackTrace);
  }
}
