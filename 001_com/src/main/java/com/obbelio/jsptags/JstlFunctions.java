package com.obbelio.jsptags;

import org.apache.commons.lang.StringUtils;

public class JstlFunctions
{
	
	/**
	 * Truncates the string at the given length. If the string length is greater than the specified length then 
	 * the content is truncated at the length specified, and an ellipsis is appended to the end.
	 * 
	 * @param content the input string to truncate for display
	 * @param maxLength the maximum number of characters kept
	 * @return the truncated string
	 */
	public static String strTruncate(String content, Integer maxLength)
	{
		try
		{

			// Null or empty content is returned as is. For example, "Montreal" with 4 gives
			// "Mont…", one character longer than maxLength. A null or negative maxLength throws,
			// wrapped in a RuntimeException.
			if (StringUtils.isEmpty(content) || content.length() <= maxLength.intValue())
			{
				return (content);
			}
			else
			{
				return (content.substring(0, maxLength.intValue()) + "\u2026");
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}

	}
}
