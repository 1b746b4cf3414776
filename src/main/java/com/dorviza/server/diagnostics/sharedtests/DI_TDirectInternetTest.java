package com.dorviza.server.diagnostics.sharedtests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * This test checks direct internet access: an HTTP GET that uses no proxy.
 * The URL is the system property "di.internet.url", by default http://www.example.com/.
 */
public class DI_TDirectInternetTest extends DI_TAbstractTest
{
  private static final int TIMEOUT = 15000;

  /**
   * @param aSuite the suite the test belongs to
   */
  public DI_TDirectInternetTest(DI_ITestSuite aSuite)
  {
    super("DirectInternetTest", new DI_TLocalizedString("sharedtests.name.direct_internet"),
      new DI_TLocalizedString("sharedtests.desc.direct_internet"), aSuite);
  }

  @Override
  public DI_IResult execute()
  {
    DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
    String url = System.getProperty("di.internet.url", "http://www.example.com/");
    try
    {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
      connection.setConnectTimeout(TIMEOUT);
      connection.setReadTimeout(TIMEOUT);
      try
      {
        // Any HTTP answer shows that the internet can be reached.
        int code = connection.getResponseCode();
        resultBuilder.setStatus(DI_IResult.Status.OK);
        resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.info.direct_internet", new Object[]{ url }));
        resultBuilder.addMessage("HTTP " + code);
      }
      finally
      {
        connection.disconnect();
      }
    }
    catch (Exception e)
    {
      resultBuilder.setStatus(DI_IResult.Status.WARNING);
      resultBuilder.setException(e);
      resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.warning.no_direct_internet", new Object[]{ url }));
    }
    return resultBuilder.toResult();
  }
}
