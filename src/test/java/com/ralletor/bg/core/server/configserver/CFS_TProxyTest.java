/*
 * Checks CFS_TProxy against one BGM_TStandInServer shared by all tests, started before the first
 * and closed after the last. Its tree persists between tests, so each test writes below its own
 * top-level name; JUnit builds mProxy anew for each test, so cacheable paths do not carry over.
 */
package com.ralletor.bg.core.server.configserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.BGM_TStandInServer;

class CFS_TProxyTest
{
  private static BGM_TStandInServer mServer;
  private final CFS_TProxy mProxy = new CFS_TProxy("localhost");

  @BeforeAll
  static void startServer() throws Exception
  {
    mServer = new BGM_TStandInServer(BGM_TStandInServer.settings("stubs/BGM_TStandInServer.properties"));
  }

  @AfterAll
  static void stopServer() throws Exception
  {
    mServer.close();
  }

  @Test
  void readsOnePathAndSeveral() throws Exception
  {
    CFS_TProxy proxy = new CFS_TProxy("localhost", true);
    String path = "FastTrack/Configuration/JBossServer";
    assertEquals("localhost", proxy.Get(path));
    // Only paths that exist come back in the map, so the missing one is absent.
    assertEquals(Map.of(path, "localhost"), proxy.Get(new Vector<>(List.of(path, "FastTrack/Missing"))));
    proxy.CancelConnection();
  }

  @Test
  void writesAndDeletesUntilTheValueIsMissing() throws Exception
  {
    // SetAtNoNotify creates the missing B on the way to C.
    mProxy.BranchAt("Write").SetAt("Write/A", "1").SetAtNoNotify("Write/B/C", 2);
    assertEquals(2, mProxy.Get("Write/B/C"));
    mProxy.Delete("Write/B");
    assertThrows(CFS_EValueNotSet.class, () -> mProxy.Get("Write/B/C"));
    assertThrows(CFS_EValueNotSet.class, () -> mProxy.Delete("Write/B"));
    // BranchAt on an existing branch replaces it with an empty node, so Write/A is gone.
    mProxy.BranchAt("Write");
    assertThrows(CFS_EValueNotSet.class, () -> mProxy.Get("Write/A"));
  }

  @Test
  void keysAndKeyInfo() throws Exception
  {
    mProxy.SetAt("Keys/A", "1").SetAt("Keys/B/C", "2");
    assertEquals(List.of("A", "B"), mProxy.KeysAt("Keys"));
    // Empty parts of a path are skipped, so "/Keys//B" names Keys/B, which has one child, C.
    assertEquals(Map.of("Name", "B", "IsLeaf", false, "Children", 1), mProxy.KeyInfo("/Keys//B"));
  }

  @Test
  void onlyRetrieveFollowsLinks() throws Exception
  {
    // Only Retrieve replaces a node whose data starts with "@" by the node at that path; Get and
    // Expand return the data as it is.
    mProxy.SetAt("Links/Target/Value", "x").SetAt("Links/Link", "@Links/Target");
    assertEquals("x", mProxy.Retrieve("Links/Link/Value"));
    assertEquals("@Links/Target", mProxy.Get("Links/Link"));
    assertEquals("@Links/Target", mProxy.Expand("Links/Link"));
  }

  @Test
  void treeNameAndRootDirectory() throws Exception
  {
    assertEquals("BGTree", mProxy.GetServerTreeName());
    assertEquals("file:/opt/bg/resources/images", mProxy.GetRootDirectory("images").toString());
    assertEquals("file:/opt/bg/resources/images/logo.png", mProxy.GetRootDirectory("images", "logo.png").toString());
  }

  @Test
  void jbossServerLocalhostBecomesTheProxyHost() throws Exception
  {
    // LocalHost in mixed case is expected to become the proxy's own host; the value is set back at
    // the end because readsOnePathAndSeveral expects localhost in the shared tree.
    mProxy.SetAt("FastTrack/Configuration/JBossServer", "LocalHost");
    assertEquals("cfshost", new CFS_TProxy(new BGM_TClient("cfshost", "CFS")).getJBossServer());
    mProxy.SetAt("FastTrack/Configuration/JBossServer", "jboss1");
    assertEquals("jboss1", new CFS_TProxy("cfshost").getJBossServer());
    mProxy.SetAt("FastTrack/Configuration/JBossServer", "localhost");
  }

  @Test
  void pathsBelowACacheablePathAreFetchedOnce() throws Exception
  {
    mProxy.SetAt("Cached/A", "1").SetAt("CachedNot/A", "1");
    // The leading slash makes no difference; CachedNot shares the prefix but is not below Cached,
    // so it is read again.
    mProxy.addCacheabledPath("/Cached");
    assertEquals("1", mProxy.Get("Cached/A"));
    mProxy.SetAt("Cached/A", "2").SetAt("CachedNot/A", "2");
    assertEquals("1", mProxy.Get("/Cached/A"));
    assertEquals("2", mProxy.Get("CachedNot/A"));
  }

  @Test
  void aCacheablePathWithNoValueIsNotAskedAgain() throws Exception
  {
    mProxy.addCacheabledPath("Empty");
    assertThrows(CFS_EValueNotSet.class, () -> mProxy.Get("Empty/A"));
    mProxy.SetAt("Empty/A", "1");
    // A missing value below a cacheable path is remembered, so the later write is not seen.
    assertThrows(CFS_EValueNotSet.class, () -> mProxy.Get("Empty/A"));
  }
}
