package com.ralletor.bg.core.server.bgmware;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.zip.GZIPInputStream;

/**
 * Client of a service of the BGMD server. One socket serves all the calls; the service name is
 * sent once when it opens. Each call sends a BGM_TRequest and reads a flag telling whether the
 * server threw, then the result or the exception, all in Java serialization.
 */
public class BGM_TClient
{
  private static final int PORT = 8088;

  private String iHost;
  private int iPort = PORT;
  private String iService = "BGMD";
  private int iConnectTimeOut = 15000;
  private int iDefaultTimeOut = 15000;
  private Socket iSocket;
  private ObjectOutputStream iOut;
  private ObjectInputStream iIn;

  /**
   * Creates a client with no address; see SetConnectionAddress.
   */
  public BGM_TClient()
  {
  }

  /**
   * Creates a client of the BGMD service; it connects on the first RPC.
   * @param aHost the server host
   * @param aPort the server port
   */
  public BGM_TClient(String aHost, int aPort)
  {
    iHost = aHost;
    iPort = aPort;
  }

  /**
   * Creates a client of a service and connects at once.
   * @param aHost the server host
   * @param aService the service name
   * @throws Exception when the server cannot be contacted
   */
  public BGM_TClient(String aHost, String aService) throws Exception
  {
    SetConnectionAddress(aHost, aService);
    connect();
  }

  /**
   * Sets the address of the service; the client connects on the first RPC.
   * @param aHost the server host
   * @param aService the service name
   */
  public void SetConnectionAddress(String aHost, String aService)
  {
    iHost = aHost;
    iPort = PORT;
    iService = aService;
  }

  /**
   * @param aValue milliseconds to wait for a connection
   */
  public void SetConnectTimeOut(int aValue)
  {
    iConnectTimeOut = aValue;
  }

  /**
   * @param aValue milliseconds to wait for a reply when the request names no timeout
   */
  public void SetDefaultTimeOut(int aValue)
  {
    iDefaultTimeOut = aValue;
  }

  /**
   * @return milliseconds to wait for a reply when the request names no timeout
   */
  public int GetDefaultTimeOut()
  {
    return iDefaultTimeOut;
  }

  /**
   * @return the server host
   */
  public String GetHost()
  {
    return iHost;
  }

  /**
   * Closes the socket; a later RPC connects again.
   */
  public synchronized void CancelConnection()
  {
    try
    {
      if (iSocket != null)
      {
        iSocket.close();
      }
    }
    catch (IOException e)
    {
    }
    iSocket = null;
  }

  /**
   * Calls a method of the service with the default timeout.
   * @param aMethod the method
   * @param aArgs its arguments
   * @return the result
   * @throws Exception the exception the server threw, or a connection failure
   */
  public Object RPC(String aMethod, Object... aArgs) throws Exception
  {
    return RPC(BGM_TRequest.builder().method(aMethod, aArgs).build());
  }

  /**
   * Calls a method of the service.
   * @param aRequest the call
   * @return the result
   * @throws Exception the exception the server threw, or a connection failure
   */
  public synchronized Object RPC(BGM_TRequest aRequest) throws Exception
  {
    if (iSocket == null)
    {
      connect();
    }
    boolean failed;
    Object reply;
    try
    {
      iSocket.setSoTimeout(aRequest.GetTimeOut() > 0 ? aRequest.GetTimeOut() : iDefaultTimeOut);
      iOut.writeObject(aRequest);
      iOut.reset();
      iOut.flush();
      failed = iIn.readBoolean();
      reply = iIn.readObject();
    }
    catch (IOException e)
    {
      // The stream may be out of step with the server: the next call connects again.
      CancelConnection();
      throw e;
    }
    if (failed)
    {
      throw (Exception) reply;
    }
    if (aRequest.IsZipped())
    {
      try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new ByteArrayInputStream((byte[]) reply))))
      {
        reply = in.readObject();
      }
    }
    return reply;
  }

  private void connect() throws IOException
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(iHost, iPort), iConnectTimeOut);
      socket.setTcpNoDelay(true);
      socket.setSoTimeout(iDefaultTimeOut);
      iOut = new ObjectOutputStream(socket.getOutputStream());
      iOut.writeObject(iService);
      iOut.flush();
      iIn = new ObjectInputStream(socket.getInputStream());
    }
    catch (IOException e)
    {
      socket.close();
      throw e;
    }
    iSocket = socket;
  }
}
