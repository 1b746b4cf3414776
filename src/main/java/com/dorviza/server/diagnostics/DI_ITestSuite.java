package com.dorviza.server.diagnostics;

/**
 * A named group of diagnostic tests.
 */
public interface DI_ITestSuite
{
  /**
   * @return the name of the suite
   */
  String getName();

  /**
   * @return the tests of the suite, in their order of execution
   */
  DI_ITest[] getTests();
}
