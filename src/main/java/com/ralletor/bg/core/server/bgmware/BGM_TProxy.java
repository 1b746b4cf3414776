package com.ralletor.bg.core.server.bgmware;

/**
 * Calls of the BGMD service.
 */
public class BGM_TProxy
{
  private final BGM_TClient iClient;

  /**
   * @param aClient the client connected to the BGMD service
   */
  public BGM_TProxy(BGM_TClient aClient)
  {
    iClient = aClient;
  }

  /**
   * @return true when the BGMD is ready to serve
   * @throws Exception when the call fails
   */
  public boolean IsBGMDReady() throws Exception
  {
    return (Boolean) iClient.RPC("IsBGMDReady");
  }

  /**
   * @return how the server runs, such as "RunAsMaster"
   * @throws Exception when the call fails
   */
  public String GetServerConfiguration() throws Exception
  {
    return (String) iClient.RPC("GetServerConfiguration");
  }

  /**
   * @return the name of the master server
   * @throws Exception when the call fails
   */
  public String MasterServerName() throws Exception
  {
    return (String) iClient.RPC("MasterServerName");
  }

  /**
   * @return the name of the server
   * @throws Exception when the call fails
   */
  public String ServerName() throws Exception
  {
    return (String) iClient.RPC("ServerName");
  }

  /**
   * @return the version label of the server
   * @throws Exception when the call fails
   */
  public String GetVersionLabel() throws Exception
  {
    return (String) iClient.RPC("GetVersionLabel");
  }

  /**
   * @return the build number of the server
   * @throws Exception when the call fails
   */
  public String GetBuildNumber() throws Exception
  {
    return (String) iClient.RPC("GetBuildNumber");
  }

  /**
   * Cancel the connection.
   */
  public void CancelConnection()
  {
    iClient.CancelConnection();
  }
}
