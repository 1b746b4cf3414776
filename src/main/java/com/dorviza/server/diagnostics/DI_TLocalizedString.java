package com.dorviza.server.diagnostics;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * A text of the DI_Messages bundle, given by its key and formatted with its arguments.
 */
public class DI_TLocalizedString
{
  private final String mKey;
  private final Object[] mArgs;

  /**
   * @param aKey the key of the text
   */
  public DI_TLocalizedString(String aKey)
  {
    this(aKey, new Object[0]);
  }

  /**
   * @param aKey the key of the text
   * @param aArgs the arguments put in the text
   */
  public DI_TLocalizedString(String aKey, Object[] aArgs)
  {
    mKey = aKey;
    mArgs = aArgs;
  }

  /**
   * @return the text of the key, formatted with the arguments
   */
  @Override
  public String toString()
  {
    return MessageFormat.format(ResourceBundle.getBundle("com.dorviza.server.diagnostics.DI_Messages").getString(mKey),
      mArgs);
  }
}
