package com.dorviza.server.diagnostics;

/**
 * A diagnostic test.
 */
public interface DI_ITest
{
  /**
   * @return the name of the test
   */
  String getName();

  /**
   * Runs the test.
   *
   * @return the result, or null when there is nothing to report
   */
  DI_IResult execute();
}
