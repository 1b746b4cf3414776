package com.ralletor.bg.core.server.bgmware;

import java.io.Serializable;

/**
 * A call to a BGMD service: the method, its arguments, a timeout and whether the reply comes zipped.
 */
public class BGM_TRequest implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String iMethod;
  private Object[] iArgs;
  private int iTimeOut;
  private boolean iZipped;

  /**
   * Builds a BGM_TRequest.
   */
  public static class Builder
  {
    private final BGM_TRequest iRequest = new BGM_TRequest();

    /**
     * @param aTimeOut milliseconds to wait for the reply
     * @return this
     */
    public Builder timeout(int aTimeOut)
    {
      iRequest.iTimeOut = aTimeOut;
      return this;
    }

    /**
     * @param aMethod the method to call
     * @param aArgs its arguments
     * @return this
     */
    public Builder method(String aMethod, Object... aArgs)
    {
      iRequest.iMethod = aMethod;
      iRequest.iArgs = aArgs;
      return this;
    }

    /**
     * Asks for the reply compressed with GZIP.
     * @return this
     */
    public Builder zipped()
    {
      iRequest.iZipped = true;
      return this;
    }

    /**
     * @return the request
     */
    public BGM_TRequest build()
    {
      return iRequest;
    }
  }

  /**
   * @return a new builder
   */
  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * @return the method to call
   */
  public String GetMethod()
  {
    return iMethod;
  }

  /**
   * @return the arguments of the method
   */
  public Object[] GetArgs()
  {
    return iArgs;
  }

  /**
   * @return milliseconds to wait for the reply, 0 for the client's default
   */
  public int GetTimeOut()
  {
    return iTimeOut;
  }

  /**
   * @return true when the reply is to be compressed with GZIP
   */
  public boolean IsZipped()
  {
    return iZipped;
  }
}
