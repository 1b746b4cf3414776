package com.dorviza.server.diagnostics;

import java.util.List;

/**
 * The result of a diagnostic test.
 */
public interface DI_IResult
{
  /**
   * The outcome of a test.
   */
  enum Status
  {
    OK, WARNING, ERROR
  }

  /**
   * @return the outcome
   */
  Status getStatus();

  /**
   * @return the text that explains the outcome
   */
  DI_TLocalizedString getDetails();

  /**
   * @return further messages, null when there are none
   */
  List<String> getMessages();

  /**
   * @return the exception that caused the outcome, or null
   */
  Exception getException();
}
