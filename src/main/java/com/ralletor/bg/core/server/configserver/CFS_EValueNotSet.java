package com.ralletor.bg.core.server.configserver;

/**
 * Thrown when the ConfigServer holds no value at a path.
 */
public class CFS_EValueNotSet extends Exception
{
  private static final long serialVersionUID = 1L;
}
