package com.dorviza.server.diagnostics.clienttests;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.server.diagnostics.sharedtests.DI_TDirectInternetTest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * Test-suite in charge of verifying the network connection
 * between this client and the master server.
 * </p>
 * This includes checks on :
 * - the existence of the server, and whether it is ready to serve.
 * - on failure: the DNS look up of this computer and of the server,
 *   the reachability of a few ports on the server and the hosts file.
 * - the network latency between the client and the server
 * - direct internet access
 */
public class DI_TNetworkTestSuite implements DI_ITestSuite
{
  /**
   * Milliseconds; used for the BGMD connection and for each port probe below.
   */
  private static final int CONNECT_TIMEOUT = 15000;

  private String mHost = "AESERVER";

  /**
   * Host precedence: the first argument, then BG_SERVER, then the "AESERVER" default.
   */
  public static void main(String[] args)
  {
    DI_TNetworkTestSuite suite = new DI_TNetworkTestSuite();
    String bgServer = System.getenv("BG_SERVER");
    if (bgServer != null)
    {
      suite.setHost(bgServer);
    }

    if (args.length > 0)
    {
      suite.setHost(args[0]);
    }
    DI_ITest[] tests = suite.getTests();
    for (DI_ITest test : tests)
    {
      DI_IResult result = test.execute();
      // Tests that return null are not printed.
      if (result != null)
      {
        System.out.print(result.getStatus().toString() + " " + test.getName() + " " + result.getDetails().toString());
        if (result.getMessages() != null)
        {
          for (String message : result.getMessages())
          {
            System.out.print("; " + message);
          }
        }
        System.out.println();
        if (result.getException() != null)
        {
          result.getException().printStackTrace();
        }
      }
    }
  }

  /**
   * Allows setting which host should be tested.
   *
   * @param aHost the name of the host
   */
  public void setHost(String aHost)
  {
    mHost = aHost;
  }

  @Override
  public String getName()
  {
    return "ae_test_suite_001.Network";
  }

  @Override
  public DI_ITest[] getTests()
  {
    // Order of execution when run from main.
    List<DI_ITest> tests = new ArrayList<>();
    tests.add(new ServerConfigurationTest(this, mHost));
    tests.add(new NetworkConnectionTest(this, mHost));
    tests.add(new DI_TDirectInternetTest(this));
    return tests.toArray(new DI_ITest[tests.size()]);
  }

  /**
   * This test checks that the BGMD on the host is ready and runs as a licensed, active master server.
   * <p>
   * When the server cannot be contacted, the DNS resolution, a few ports and the hosts file
   * are examined to find the likely cause.
   */
  private static class ServerConfigurationTest extends DI_TAbstractTest
  {
    private String mHost;

    public ServerConfigurationTest(DI_ITestSuite aSuite, String aHost)
    {
      super("BgmdTest", new DI_TLocalizedString("clienttests.name.BGMD"),
        new DI_TLocalizedString("clienttests.desc.BGMD"), aSuite);

      mHost = aHost;
    }

    @Override
    public DI_IResult execute()
    {
      DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
      BGM_TProxy proxy = null;
      try
      {
        // Connects to the BGMD on port 8088, the same port the RTT test uses.
        BGM_TClient client = new BGM_TClient(mHost, 8088);
        client.SetConnectTimeOut(CONNECT_TIMEOUT);
        proxy = new BGM_TProxy(client);
        if (proxy.IsBGMDReady())
        {
          String config = proxy.GetServerConfiguration();
          // Any other configuration string, including null, is reported as OK.
          if ("RunAsSlave".equals(config) || "RunAsSlaveFailSafe".equals(config))
          {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.not_master_server",
              new Object[]{ proxy.MasterServerName() }));
          }
          else if ("RunAsNoLicense".equals(config))
          {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.no_server_license"));
          }
          else if ("RunAsIdle".equals(config))
          {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.master_server_idle"));
          }
          else
          {
            resultBuilder.setStatus(DI_IResult.Status.OK);
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.bgmd_ready",
              new Object[]{ proxy.ServerName(), proxy.GetVersionLabel(), proxy.GetBuildNumber() }));
          }
        }
        else
        {
          resultBuilder.setStatus(DI_IResult.Status.ERROR);
          resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.bgmd_not_ready"));
        }
      }
      catch (Exception e)
      {
        // Contacting the server failed, and the steps below look for a cause. Each runs only while
        // failedDueToHostsTest is false, and a later setDetails replaces an earlier one.
        e.printStackTrace();
        resultBuilder.setStatus(DI_IResult.Status.ERROR);
        resultBuilder.setException(e);
        boolean failedDueToHostsTest = false;

        //look for non loopback results in the dns resolution of this computer
        try
        {
          // An UnknownHostException here is not counted as a failure; the next step still runs.
          InetAddress[] localhostNames = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
          boolean foundRealAddress = false;
          for (InetAddress localhostName : localhostNames)
          {
            // One non-loopback address is enough; only an all-loopback result stops the diagnosis
            // here.
            if (!localhostName.isLoopbackAddress())
            {
              //if we have results that are different from loopback ip addresses
              //then network is fine, test failed for another reason
              foundRealAddress = true;
            }
          }

          //we couldn't find any address for ourselves, network is broken
          if (!foundRealAddress)
          {
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.no_ipv4_results"));
            failedDueToHostsTest = true;
          }
        }
        catch (UnknownHostException unknownHost)
        {
          //our localhost cannot be resolved
          //do not interpret as false, since this can be caused by various configs
          unknownHost.printStackTrace();
        }

        //look for ipv4 results in the dns resolution for the host
        if (!failedDueToHostsTest)
        {
          try
          {
            //check if we can get the results from the network
            InetAddress[] addresses = InetAddress.getAllByName(mHost);
            //count the IPv4 addresses
            int nbOfIpv4 = 0;
            // Only IPv4 counts: a host that resolves to IPv6 addresses alone is reported as having
            // no IPv4 results.
            for (int i = 0; i < addresses.length; i++)
            {
              InetAddress inetAddress = addresses[i];
              if (inetAddress instanceof Inet4Address)
              {
                nbOfIpv4++;
              }
            }
            if (nbOfIpv4 == 0)
            {
              resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.no_server_ipv4_results"));
              failedDueToHostsTest = true;
            }
          }
          catch (UnknownHostException unknownHost)
          {
            //given host cannot be resolved, there is something amiss
            //do not interpret as false, since this can be caused by various configs
            unknownHost.printStackTrace();
          }
        }

        //do a regular socket to verify we can connect on this computer (with a few common ports)
        if (!failedDueToHostsTest)
        {
          //check if we can have access to a few ports where the server may be listening
          int[] portList = { 80, 443, 139, 145, 445, 8080, 8088, 9999 };
          // Stops at the first port that accepts a connection. If every probe times out, this step
          // takes 8 × 15000 ms = 120 s.
          boolean portFound = false;
          for (int i = 0; i < portList.length; i++)
          {
            InetSocketAddress server = new InetSocketAddress(mHost, portList[i]);
            try (Socket s = new Socket())
            {
              s.connect(server, CONNECT_TIMEOUT);
              portFound = true;
              break;
            }
            catch (Exception socketEx)
            {
            }
          }
          // The server host answers on some port, so the network is not the cause and the BGMD
          // access failure is reported.
          if (portFound)
          {
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.access_to_server_failed",
              new Object[]{ mHost }));
            failedDueToHostsTest = true;
          }
        }
        //test whether we can read the system hosts file, and whether the server is explicitly declared there
        if (!failedDueToHostsTest)
        {
          // Default details, kept when the hosts file cannot be read, cannot be parsed or does not
          // name the host.
          resultBuilder.setDetails(new DI_TLocalizedString("clienttests.access_to_system_failed",
            new Object[]{ mHost }));

          final File hosts;
          // SystemRoot is set on Windows, where the hosts file lives below it; otherwise
          // /etc/hosts is used.
          final String systemRoot = System.getenv("SystemRoot");
          if (systemRoot == null || systemRoot.isEmpty())
          {
            hosts = new File("/etc/hosts");
          }
          else
          {
            hosts = new File(systemRoot + "\\system32\\drivers\\etc\\hosts");
          }
          if (hosts.canRead())
          {
            // The host must follow whitespace with no '#' before it on the line, so commented
            // lines and the address column do not match. For "AESERVER", an entry "aeserver" or
            // "AESERVER.local" after the address matches; "AESERVER2" or a line starting with '#'
            // does not.
            Pattern pattern = Pattern.compile("^[^#]*\\s" + Pattern.quote(mHost) + "\\b", Pattern.CASE_INSENSITIVE);

            try (BufferedReader reader = new BufferedReader(new FileReader(hosts)))
            {
              String line = reader.readLine();
              while (line != null)
              {
                if (pattern.matcher(line).find())
                {
                  System.out.println("/etc/hosts contains : " + line);
                  resultBuilder.setDetails(new DI_TLocalizedString("clienttests.warning.server_in_hosts"
                    , new Object[]{ hosts.getPath(), mHost }));
                  // Only the first matching line is reported.
                  break;
                }
                line = reader.readLine();
              }
            }
            catch (Exception ex)
            {
            }
          }
        }
      }
      finally
      {
        // Null when the BGM_TClient constructor threw before the proxy was created.
        if (proxy != null)
        {
          proxy.CancelConnection();
        }
      }

      return resultBuilder.toResult();
    }
  }


  /**
   * This test checks the basic RTT latency between the client and the server.
   */
  private static class NetworkConnectionTest extends DI_TAbstractTest
  {
    private String mHost;

    public NetworkConnectionTest(DI_ITestSuite aSuite, String aHost)
    {
      super("BgmdRtt2Test", new DI_TLocalizedString("clienttests.name.BGMD_RTT2"),
        new DI_TLocalizedString("clienttests.desc.BGMD_RTT2"), aSuite);

      mHost = aHost;
    }

    @Override
    public DI_IResult execute()
    {
      DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
      try
      {
        //measures bgmd RTT for some time
        long minimumRTT = Long.MAX_VALUE;

        BGM_TClient client = new BGM_TClient(mHost, 8088);
        try
        {
          client.SetConnectTimeOut(CONNECT_TIMEOUT);

          // At most 20 calls or 3000 ms, whichever comes first. The first call always happens, and
          // the time limit is checked only between calls, so a slow call can overrun it.
          long maxMeasurements = 20;
          long measurementsTimeLimit = 3000; //ms, give up after that time

          long startMeasurements = System.currentTimeMillis();
          long now = startMeasurements;
          long measured = 0;
          while (measured < maxMeasurements && now - startMeasurements < measurementsTimeLimit)
          {
            long beforeCall = System.currentTimeMillis();
            client.RPC("GetServerVersion");
            // The minimum is kept, so one slow call does not spoil the result; resolution is whole
            // milliseconds.
            minimumRTT = Math.min(minimumRTT, System.currentTimeMillis() - beforeCall);
            now = System.currentTimeMillis();
            measured++;
          }
        }
        finally
        {
          // Runs also when a call throws, before the outer catch reports the failure.
          client.CancelConnection();
        }

        String bgmdRtt = String.valueOf(minimumRTT);
        // Below 50 ms is OK, 50 to 99 ms a warning, 100 ms or more an error. Example: 42 gives OK,
        // 75 a warning, 130 an error.
        if (minimumRTT < 50)
        {
          resultBuilder.setStatus(DI_IResult.Status.OK);
          resultBuilder.setDetails(new DI_TLocalizedString("clienttests.info.connection_good", new Object[]{ bgmdRtt }));
        }
        else if (minimumRTT < 100)
        {
          resultBuilder.setStatus(DI_IResult.Status.WARNING);
          resultBuilder.setDetails(new DI_TLocalizedString("clienttests.warning.connection_slow", new Object[]{ bgmdRtt }));
        }
        else
        {
          resultBuilder.setStatus(DI_IResult.Status.ERROR);
          resultBuilder.setDetails(new DI_TLocalizedString("clienttests.error.connection_too_slow", new Object[]{ bgmdRtt }));
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
        resultBuilder.setStatus(DI_IResult.Status.ERROR);
        resultBuilder.setException(e);
        resultBuilder.setDetails(new DI_TLocalizedString("clienttests.connect_to_server_failed", new Object[]{ mHost }));
      }

      return resultBuilder.toResult();
    }
  }
}
