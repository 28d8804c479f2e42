/*
 * Checked exception primaryService throws when repairing a socket fails; socketCommunication
 * catches it, sets that socket's status to 1 and tries the next session.
 */
package com.quatetix.net;

/**
 * SocketRepairException.
 * 
 */
public class SocketRepairException extends Exception
{
  private static final long serialVersionUID   = 1L;

  public SocketRepairException()
  {
  }

  public SocketRepairException(String msg)
  {
    super(msg);
  }

  public SocketRepairException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public SocketRepairException(Throwable cause)
  {
    super(cause);
  }
}
