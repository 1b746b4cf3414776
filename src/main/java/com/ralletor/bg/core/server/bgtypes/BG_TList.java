package com.ralletor.bg.core.server.bgtypes;

import java.util.ArrayList;

/**
 * A serializable list, such as the key names of a tree node.
 */
public class BG_TList extends ArrayList<Object>
{
  private static final long serialVersionUID = 1L;
}
