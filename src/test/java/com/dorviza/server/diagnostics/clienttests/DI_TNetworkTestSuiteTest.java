/*
 * Runs the three tests of DI_TNetworkTestSuite, chosen by index (0 the BGMD server, 1 the round
 * trip, 2 direct internet access), against a BGM_TStandInServer started from the properties file,
 * plus a local HTTP server for the internet test. The server reads its Properties object again at
 * each call, so a test changes the answers by setting properties on the object it passed in, with
 * no restart.
 */
package com.dorviza.server.diagnostics.clienttests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_IResult.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import stubs.BGM_TStandInServer;

class DI_TNetworkTestSuiteTest
{
  private static Properties settings() throws Exception
  {
    return BGM_TStandInServer.settings("stubs/BGM_TStandInServer.properties");
  }

  /**
   * Builds a new suite for each call, so nothing from an earlier run carries over; aTest indexes
   * the array from getTests.
   */
  private static DI_IResult run(String aHost, int aTest)
  {
    DI_TNetworkTestSuite suite = new DI_TNetworkTestSuite();
    suite.setHost(aHost);
    return suite.getTests()[aTest].execute();
  }

  @Test
  void mainPrintsTheThreeChecks() throws Exception
  {
    // Port 0 lets the system pick a free port; every request gets status 204 with no body (length
    // -1), which the third line reports as "HTTP 204".
    HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    web.createContext("/", aExchange ->
    {
      aExchange.sendResponseHeaders(204, -1);
      aExchange.close();
    });
    web.start();
    String url = "http://127.0.0.1:" + web.getAddress().getPort() + "/";
    // DI_TDirectInternetTest reads this property when it runs; the finally block clears it so
    // other tests use the default URL.
    System.setProperty("di.internet.url", url);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    try (BGM_TStandInServer server = new BGM_TStandInServer(settings()))
    {
      System.setOut(new PrintStream(printed, true));
      DI_TNetworkTestSuite.main(new String[]{ "localhost" });
    }
    finally
    {
      System.setOut(out);
      System.clearProperty("di.internet.url");
      web.stop(0);
    }
    String[] lines = printed.toString().split("\n");
    assertEquals("OK BgmdTest The BGMD server bgserver is ready, version 8.2.1, build 1024.", lines[0]);
    // The round trip time varies, so this line is matched by pattern rather than by exact text.
    assertTrue(lines[1].matches("OK BgmdRtt2Test The round trip time is \\d+ ms\\."), lines[1]);
    assertEquals("OK DirectInternetTest " + url + " answers without a proxy.; HTTP 204", lines[2]);
  }

  @Test
  void serverThatIsNotAReadyMasterIsAnError() throws Exception
  {
    Properties settings = settings();
    Map<String, String> expected = Map.of(
      "RunAsSlave", "The server is not the master server; the master server is bgmaster.",
      "RunAsNoLicense", "The server has no license.",
      "RunAsIdle", "The master server is idle.");
    try (BGM_TStandInServer server = new BGM_TStandInServer(settings))
    {
      for (Map.Entry<String, String> entry : expected.entrySet())
      {
        // Map.of has no fixed iteration order, so each configuration is run and checked on its
        // own.
        settings.setProperty("configuration", entry.getKey());
        DI_IResult result = run("localhost", 0);
        assertEquals(Status.ERROR, result.getStatus());
        assertEquals(entry.getValue(), result.getDetails().toString());
      }
      settings.setProperty("ready", "false");
      assertEquals("The BGMD server is not ready.", run("localhost", 0).getDetails().toString());
    }
  }

  @Test
  void slowRoundTripsWarnThenFail() throws Exception
  {
    Properties settings = settings();
    try (BGM_TStandInServer server = new BGM_TStandInServer(settings))
    {
      // The server sleeps delay.ms before each reply; the suite is expected to warn at 60 ms and
      // to fail with a "too slow" text at 120 ms.
      settings.setProperty("delay.ms", "60");
      assertEquals(Status.WARNING, run("localhost", 1).getStatus());
      settings.setProperty("delay.ms", "120");
      DI_IResult result = run("localhost", 1);
      assertEquals(Status.ERROR, result.getStatus());
      assertTrue(result.getDetails().toString().contains("too slow"));
    }
  }

  @Test
  void roundTripWithNoServerFailsToConnect()
  {
    // No server is started in this test, so the connection to localhost fails and the result
    // carries the exception.
    DI_IResult result = run("localhost", 1);
    assertEquals(Status.ERROR, result.getStatus());
    assertNotNull(result.getException());
    assertEquals("Cannot connect to the BGMD server on localhost.", result.getDetails().toString());
  }

  @Test
  void failureDiagnosisTellsAnUnknownHostFromAHostThatAnswers() throws Exception
  {
    // Names under .invalid never resolve, so this host must be reported as unreachable, not as a
    // host without a BGMD server.
    assertEquals("The host nosuchhost.invalid cannot be reached.",
      run("nosuchhost.invalid", 0).getDetails().toString());
    // 9999 is one of the probed ports; nothing listens on 8088.
    try (ServerSocket probed = new ServerSocket(9999))
    {
      DI_IResult result = run("diaghost", 0);
      assertEquals(Status.ERROR, result.getStatus());
      assertEquals("The host diaghost answers on the network, but its BGMD server cannot be reached.",
        result.getDetails().toString());
    }
  }

  @Test
  void directInternetWithNoAnswerWarns() throws Exception
  {
    int closedPort;
    // Closing the socket at once leaves a port that nothing listens on; the GET fails and
    // DI_TDirectInternetTest turns the exception into a WARNING.
    try (ServerSocket socket = new ServerSocket(0))
    {
      closedPort = socket.getLocalPort();
    }
    System.setProperty("di.internet.url", "http://127.0.0.1:" + closedPort + "/");
    try
    {
      DI_IResult result = run("localhost", 2);
      assertEquals(Status.WARNING, result.getStatus());
      assertNotNull(result.getException());
    }
    finally
    {
      System.clearProperty("di.internet.url");
    }
  }
}
