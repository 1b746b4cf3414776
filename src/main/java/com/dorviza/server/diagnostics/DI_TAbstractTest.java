package com.dorviza.server.diagnostics;

/**
 * Base of the diagnostic tests: holds the name, the display texts and the suite of a test.
 */
public abstract class DI_TAbstractTest implements DI_ITest
{
  private final String mName;
  protected final DI_TLocalizedString mDisplayName;
  protected final DI_TLocalizedString mDescription;
  protected final DI_ITestSuite mSuite;

  /**
   * @param aName the name of the test
   * @param aDisplayName the name shown to a user
   * @param aDescription what the test checks
   * @param aSuite the suite the test belongs to
   */
  public DI_TAbstractTest(String aName, DI_TLocalizedString aDisplayName, DI_TLocalizedString aDescription,
    DI_ITestSuite aSuite)
  {
    mName = aName;
    mDisplayName = aDisplayName;
    mDescription = aDescription;
    mSuite = aSuite;
  }

  @Override
  public String getName()
  {
    return mName;
  }
}
