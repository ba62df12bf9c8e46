/* Stand-in for the mapping engine: the names under which the XML protocol writes the column types
   of TableInfo (the type codes of Attribute), found by the project through reflection. */
package com.zalberio.xmlprot.mxtj;

public final class Utils
{
	private static final String[] NAMES = { "none", "boolean", "byte", "short", "integer", "float", "double",
			"string", "date" };

	private Utils()
	{
	}

	/** The name of a column type code; the code itself for an unknown one. */
	public static String getTableInfoType(int type)
	{
		return type >= 0 && type < NAMES.length ? NAMES[type] : String.valueOf(type);
	}

	/** The column type code of a name; -1 for an unknown name. */
	public static int getTableInfoType(String name)
	{
		for (int type = 0; type < NAMES.length; type++)
		{
			if (NAMES[type].equalsIgnoreCase(name))
			{
				return type;
			}
		}
		return -1;
	}
}
