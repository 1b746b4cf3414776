package stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TRequest;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the BGMD master server, which cannot be had here. It answers the calls of the BGMD
 * service from its settings, in the wire format of BGM_TClient, a thread a connection.
 * Start: java -cp target/classes stubs/BGM_TStandInServer.java stubs/BGM_TStandInServer.properties
 */
public class BGM_TStandInServer implements Closeable
{
  private final Properties iSettings;
  private final ServerSocket iServerSocket;

  /**
   * @param aArgs the settings file
   * @throws Exception when the settings cannot be read or the port is taken
   */
  public static void main(String[] aArgs) throws Exception
  {
    Properties settings = new Properties();
    try (FileReader reader = new FileReader(aArgs[0]))
    {
      settings.load(reader);
    }
    settings.putAll(System.getProperties());
    new BGM_TStandInServer(settings);
    System.out.println("BGMD stand-in listening on port " + settings.getProperty("port"));
  }

  /**
   * Listens on the port of the settings, which are read again at each call.
   * @param aSettings the settings
   * @throws Exception when the port is taken
   */
  public BGM_TStandInServer(Properties aSettings) throws Exception
  {
    iSettings = aSettings;
    iServerSocket = new ServerSocket(Integer.parseInt(setting("port")));
    new Thread(this::accept).start();
  }

  /**
   * Stops listening.
   */
  @Override
  public void close() throws IOException
  {
    iServerSocket.close();
  }

  private String setting(String aName)
  {
    return iSettings.getProperty(aName);
  }

  private void accept()
  {
    try
    {
      while (true)
      {
        Socket socket = iServerSocket.accept();
        Thread thread = new Thread(() -> serve(socket));
        thread.setDaemon(true);
        thread.start();
      }
    }
    catch (IOException e)
    {
      // Closed.
    }
  }

  private void serve(Socket aSocket)
  {
    try (Socket socket = aSocket; ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream()))
    {
      socket.setTcpNoDelay(true);
      out.flush();
      ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
      String service = (String) in.readObject();
      while (true)
      {
        BGM_TRequest request = (BGM_TRequest) in.readObject();
        Thread.sleep(Long.parseLong(setting("delay.ms")));
        boolean failed = false;
        Object reply;
        try
        {
          reply = call(service, request.GetMethod(), request.GetArgs());
          if (request.IsZipped())
          {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream zipped = new ObjectOutputStream(new GZIPOutputStream(bytes)))
            {
              zipped.writeObject(reply);
            }
            reply = bytes.toByteArray();
          }
        }
        catch (Exception e)
        {
          failed = true;
          reply = e;
        }
        out.writeBoolean(failed);
        out.writeObject(reply);
        out.reset();
        out.flush();
      }
    }
    catch (Exception e)
    {
      // The client closed the connection.
    }
  }

  private Object call(String aService, String aMethod, Object[] aArgs) throws Exception
  {
    return switch (aMethod)
    {
      case "IsBGMDReady" -> Boolean.valueOf(setting("ready"));
      case "GetServerConfiguration" -> setting("configuration");
      case "MasterServerName" -> setting("master.name");
      case "ServerName" -> setting("server.name");
      case "GetVersionLabel", "GetServerVersion" -> setting("version.label");
      case "GetBuildNumber" -> setting("build.number");
      default -> throw new NoSuchMethodException(aService + "." + aMethod);
    };
  }
}
