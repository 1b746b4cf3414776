package com.dorviza.server.diagnostics;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the parts of a test result.
 */
public class DI_TResultBuilder
{
  private DI_IResult.Status mStatus;
  private DI_TLocalizedString mDetails;
  private List<String> mMessages;
  private Exception mException;

  private record TResult(DI_IResult.Status getStatus, DI_TLocalizedString getDetails, List<String> getMessages,
    Exception getException) implements DI_IResult
  {
  }

  /**
   * @param aStatus the outcome
   */
  public void setStatus(DI_IResult.Status aStatus)
  {
    mStatus = aStatus;
  }

  /**
   * @param aDetails the text that explains the outcome; replaces an earlier one
   */
  public void setDetails(DI_TLocalizedString aDetails)
  {
    mDetails = aDetails;
  }

  /**
   * @param aException the exception that caused the outcome
   */
  public void setException(Exception aException)
  {
    mException = aException;
  }

  /**
   * @param aMessage a further message
   */
  public void addMessage(String aMessage)
  {
    if (mMessages == null)
    {
      mMessages = new ArrayList<>();
    }
    mMessages.add(aMessage);
  }

  /**
   * @return a result holding what was set
   */
  public DI_IResult toResult()
  {
    return new TResult(mStatus, mDetails, mMessages, mException);
  }
}
