import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.util.List;
import java.util.Vector;

/**
 * Writes a few values to the ConfigServer, reads them back and deletes them.
 * Against the stand-in BGMD: java -cp target/classes examples/CFS_TProxyExample.java localhost
 */
public class CFS_TProxyExample
{
  /**
   * @param aArgs the host of the server
   * @throws Exception when a call fails
   */
  public static void main(String[] aArgs) throws Exception
  {
    CFS_TProxy cfs = new CFS_TProxy(aArgs.length > 0 ? aArgs[0] : "localhost");
    cfs.BranchAt("Example").SetAt("Example/Color", "blue").SetAt("Example/Size", 42);
    cfs.SetAt("Example/Favourite", "@Example/Color");
    System.out.println("Get Example/Color: " + cfs.Get("Example/Color"));
    System.out.println("Get Color, Size: " + cfs.Get(new Vector<>(List.of("Example/Color", "Example/Size"))));
    System.out.println("KeysAt Example: " + cfs.KeysAt("Example"));
    System.out.println("Get Example/Favourite: " + cfs.Get("Example/Favourite"));
    System.out.println("Retrieve Example/Favourite: " + cfs.Retrieve("Example/Favourite"));
    cfs.addCacheabledPath("Example");
    System.out.println("Get Example/Size, cached: " + cfs.Get("Example/Size"));
    System.out.println("GetServerTreeName: " + cfs.GetServerTreeName());
    System.out.println("GetRootDirectory: " + cfs.GetRootDirectory("images", "logo.png"));
    System.out.println("getJBossServer: " + cfs.getJBossServer());
    cfs.Delete("Example");
    cfs.CancelConnection();
  }
}
