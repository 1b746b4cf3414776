package stubs;

import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_EValueNotSet;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the BGMD master server, which cannot be had here. It answers the calls of the BGMD
 * service from its settings, and those of the ConfigServer service "CFS" from a tree in memory
 * filled from the settings named cfs.&lt;path&gt;, in the wire format of BGM_TClient, a thread a
 * connection.
 * Start: java -cp target/classes stubs/BGM_TStandInServer.java stubs/BGM_TStandInServer.properties
 */
public class BGM_TStandInServer implements Closeable
{
  private final Properties iSettings;
  private final ServerSocket iServerSocket;
  private final BG_TTree iTree = new BG_TTree();

  /**
   * @param aArgs the settings file
   * @throws Exception when the settings cannot be read or the port is taken
   */
  public static void main(String[] aArgs) throws Exception
  {
    Properties settings = settings(aArgs[0]);
    settings.putAll(System.getProperties());
    new BGM_TStandInServer(settings);
    System.out.println("BGMD stand-in listening on port " + settings.getProperty("port"));
  }

  /**
   * @param aFile a settings file
   * @return its settings
   * @throws IOException when the file cannot be read
   */
  public static Properties settings(String aFile) throws IOException
  {
    Properties settings = new Properties();
    try (FileReader reader = new FileReader(aFile))
    {
      settings.load(reader);
    }
    return settings;
  }

  /**
   * Listens on the port of the settings, which are read again at each call.
   * @param aSettings the settings
   * @throws Exception when the port is taken
   */
  public BGM_TStandInServer(Properties aSettings) throws Exception
  {
    iSettings = aSettings;
    for (String name : new TreeSet<>(aSettings.stringPropertyNames()))
    {
      if (name.startsWith("cfs."))
      {
        walk(parts(name.substring(4)), true, false).SetData(aSettings.getProperty(name));
      }
    }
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
        synchronized (iTree)
        {
          boolean failed = false;
          Object reply;
          try
          {
            reply = "CFS".equals(service) ? cfs(request.GetMethod(), request.GetArgs()) : bgmd(request.GetMethod());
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
    }
    catch (Exception e)
    {
      // The client closed the connection.
    }
  }

  private Object bgmd(String aMethod) throws Exception
  {
    return switch (aMethod)
    {
      case "IsBGMDReady" -> Boolean.valueOf(setting("ready"));
      case "GetServerConfiguration" -> setting("configuration");
      case "MasterServerName" -> setting("master.name");
      case "ServerName" -> setting("server.name");
      case "GetVersionLabel", "GetServerVersion" -> setting("version.label");
      case "GetBuildNumber" -> setting("build.number");
      default -> throw new NoSuchMethodException("BGMD." + aMethod);
    };
  }

  private Object cfs(String aMethod, Object[] aArgs) throws Exception
  {
    String path = aArgs.length > 0 && aArgs[0] instanceof String ? (String) aArgs[0] : "";
    List<String> parts = parts(path);
    List<String> parent = parts.subList(0, Math.max(parts.size() - 1, 0));
    String name = parts.isEmpty() ? "" : parts.get(parts.size() - 1);
    return switch (aMethod)
    {
      case "[]", "Expand" -> aArgs[0] instanceof Vector<?> paths ? values(paths) : value(walk(parts, false, false));
      case "Retrieve" -> value(walk(parts, false, true));
      case "KeysAt" ->
      {
        BG_TList keys = new BG_TList();
        keys.addAll(walk(parts, false, false).GetChildNames());
        yield keys;
      }
      case "KeyInfo" ->
      {
        BG_TTree node = walk(parts, false, false);
        Hashtable<String, Object> info = new Hashtable<>();
        info.put("Name", name);
        info.put("IsLeaf", node.IsLeaf());
        info.put("Children", node.GetChildNames().size());
        yield info;
      }
      case "SetAt", "SetAtNoNotify" ->
      {
        walk(parts, true, false).SetData(aArgs[1]);
        if (aMethod.equals("SetAt"))
        {
          System.out.println("CFS notify: " + path + " changed");
        }
        yield null;
      }
      case "BranchAt" ->
      {
        walk(parent, true, false).SetChild(name, new BG_TTree());
        yield null;
      }
      case "Delete" ->
      {
        if (walk(parent, false, false).RemoveChild(name) == null)
        {
          throw new CFS_EValueNotSet();
        }
        yield null;
      }
      case "ServerTreeName" -> setting("tree.name");
      case "GetRootDirectory" ->
        new BG_TURL(setting("root.directory") + "/" + path + (aArgs.length > 1 ? "/" + aArgs[1] : ""));
      default -> throw new NoSuchMethodException("CFS." + aMethod);
    };
  }

  /**
   * Paths split on '/', empty parts skipped.
   */
  private static List<String> parts(String aPath)
  {
    List<String> parts = new ArrayList<>(Arrays.asList(aPath.split("/")));
    parts.removeIf(String::isEmpty);
    return parts;
  }

  /**
   * The node at aParts, making missing branches when aCreate is set. With aLinks, a node whose
   * data is "@path" is replaced by the node at that path.
   */
  private BG_TTree walk(List<String> aParts, boolean aCreate, boolean aLinks) throws CFS_EValueNotSet
  {
    BG_TTree node = iTree;
    for (String part : aParts)
    {
      BG_TTree child = node.GetChild(part);
      if (child == null && aCreate)
      {
        child = new BG_TTree();
        node.SetChild(part, child);
      }
      if (child == null)
      {
        throw new CFS_EValueNotSet();
      }
      node = child;
      if (aLinks && node.GetData() instanceof String link && link.startsWith("@"))
      {
        node = walk(parts(link.substring(1)), false, true);
      }
    }
    return node;
  }

  /**
   * The data of a leaf, else the branch itself.
   */
  private static Object value(BG_TTree aNode)
  {
    return aNode.IsLeaf() && aNode.GetData() != null ? aNode.GetData() : aNode;
  }

  private Hashtable<String, Object> values(Vector<?> aPaths)
  {
    Hashtable<String, Object> values = new Hashtable<>();
    for (Object path : aPaths)
    {
      try
      {
        values.put((String) path, value(walk(parts((String) path), false, false)));
      }
      catch (CFS_EValueNotSet e)
      {
        // Only the paths that exist are answered.
      }
    }
    return values;
  }
}
