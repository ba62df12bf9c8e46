package com.obbelio.map.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A Utility class for common label expression operations
 *
 */
public class LabelExpressionUtils
{
	/**
	 * Logger for this class.
	 */
	private static final Log log = LogFactory.getLog(LabelExpressionUtils.class);

	/**
	 * Checks if label expression is supported by MapXtreme.
	 *
	 * @param lblExpression			Label Expression string.
	 *
	 * @return <code>true</code> if the label expression is supported by mapx. <code>false</code> otherwise.
	 */
	public static boolean isExpressionSupportedByMapXTreme(String lblExpression)
	{
		log.debug("Validating label expression ... : " + lblExpression);

		// A null expression counts as supported; it is logged before the check, as "null".
		if (lblExpression == null)
			return true;

		boolean ret_type = true;

		// Replace quoted strings and Chr$(13) / Chr$(10) with a placeholder.
		String stripped = lblExpression.replaceAll("(\".*?\")|([Cc][Hh][Rr][$][(]((13)|(10))[)])", "flag");

		// Operator characters count only outside quoted strings and Chr$(13)/Chr$(10), because
		// those were replaced first. For example Name + "(a)" passes, but Name + Len(x) fails.
		if ( stripped.contains("(") ||
			 stripped.contains(")") ||
			 stripped.contains("/") ||
			 stripped.contains("*") ||
			 stripped.contains("-") ||
			 stripped.contains("$")||
			 stripped.contains("=") )
		{
			ret_type = false;
		}
		else
		{
			// Any plus-separated term that parses as a number rejects the whole expression. Name +
			// 5 is rejected; Name + "5" is accepted because the quoted term became the
			// placeholder. A bare term spelled "flag" is skipped like the placeholder.
			String[] tokens = stripped.split("[+]");
			for (int i = 0; i < tokens.length; i++)
			{
				String token = tokens[i].trim();
				if (token.length() > 0 && !token.equals("flag"))
				{
					try
					{
						Double.parseDouble(token);
						ret_type = false;
						break;
					} catch (NumberFormatException nbe) { // Ignore.
					}
				}
			}
		}

		if (!ret_type)
			log.warn("Ignoring unsupported label expression: " + lblExpression);

		return ret_type;
	}

	/**
	 * Converts the Map Basic style expression to equivalent
	 * MapX expression.
	 *
	 * @param expr	Expression string.
	 *
	 * @return MapX Expression.
	 */
	public static String convertToMapXTremeLabelExpression(String expr)
	{
		if (null == expr)
		{
			return "";
		} else {
			// Chr$(13) and Chr$(10), matched case-insensitively on "Chr", both become a quoted
			// literal backslash-n.
			expr = expr.replaceAll("[Cc][Hh][Rr]\\$\\(13\\)", "\"\\\\n\"")
						.replaceAll("[Cc][Hh][Rr]\\$\\(10\\)", "\"\\\\n\"");
		}

		return expr;
	}

   /**
    * Checks if the label expression contains operators or spaces, i.e. is more than a plain column name.
    */
   public static boolean isExpressionColumn(String lblExpression)
   {
	   // A null expression returns false; any listed character, including a space, returns true.
	   if(null == lblExpression)
		   return false;
	   
	   if(  (lblExpression.indexOf(" ") != -1) ||
			   (lblExpression.indexOf("(") != -1) ||
			   (lblExpression.indexOf(")") != -1) ||
			   (lblExpression.indexOf("/") != -1) ||
			   (lblExpression.indexOf("*") != -1) ||
			   (lblExpression.indexOf("+") != -1) ||
			   (lblExpression.indexOf("-") != -1) ||
			   (lblExpression.indexOf("$") != -1) ||
			   (lblExpression.indexOf("=") != -1) )
	   {
		   return true;
	   }
	   else
		   return false;
   }
}
