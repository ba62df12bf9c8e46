package com.obbelio.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Rewrites a statement held in a StatementParsingBuffer in successive passes. Literals and
 * function calls are replaced by numbered markers, and their text is kept in the buffer's maps.
 */
public class StatementParsing
{
  public static final String       STATEMENT_PARSER_COTE_MARKER          = "_StatmentParser_Cote_Marker";
  public static final String       STATEMENT_PARSER_STR_LITTERAL_MARKER  = "_StatmentParser_String_Litteral_Marker";
  public static final String       STATEMENT_PARSER_FUNCTION_MARKER      = "_StatmentParser_Function_Marker";


  private StatementParsing()
  {
    super();
  }

  /**
   * Normalise les espaces d'une statement.
   *
   * @param statmentParserBuffer the statment parser buffer
   */
  public static void normalizeSpaceChars (StatementParsingBuffer statmentParserBuffer)
  {
    // Each whitespace character becomes one space; runs are not collapsed, so "a\t\nb" becomes "a
    // b".
    statmentParserBuffer.setStatement(statmentParserBuffer.getStatement().replaceAll("\\s", " "));
  }

  /**
   * Normalise les mots d'une statement.
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param normalizeData the normalize data
   */
  public static void normalizeWords(StatementParsingBuffer statmentParserBuffer, NormalizeData normalizeData)
  {
    for (Map.Entry<String, String> entry : normalizeData.getWordsMap().entrySet())
    {
      // replaceChars maps character by character, not by word. Key "ab" with value "xy" turns each
      // 'a' into 'x' and each 'b' into 'y'; key characters beyond the value's length are deleted.
      // The order of entries follows the map's own iteration order.
      statmentParserBuffer.setStatement(StringUtils.replaceChars(statmentParserBuffer.getStatement(), entry.getKey(), entry.getValue()));
    }
  }

  /**
   * Normalize all.
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param normalizeData the normalize data
   */
  public static void normalizeAll(StatementParsingBuffer statmentParserBuffer, NormalizeData normalizeData)
  {
    normalizeSpaceChars(statmentParserBuffer);
    normalizeWords(statmentParserBuffer, normalizeData);
  }

  /**
   * Recupere les litteraux de la statement.
   * <br>Les littereaux sont remplacer dans la statement par STATEMENT_PARSER_STR_LITTERAL_MARKER + index (le compteur).
   * <br>La valeur des litteraux sont accessible via la methode statmentParserBuffer.getStringLitterals().
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param coteChar the cote char
   */
  public static void retreiveStringLittral(StatementParsingBuffer statmentParserBuffer, String coteChar)
  {
    // Escaped quotes are hidden first so the literal pattern does not stop at them. Stored
    // literals keep the marker text in their place.
    statmentParserBuffer.setStatement(StringUtils.replace(statmentParserBuffer.getStatement(), "\\"+coteChar, STATEMENT_PARSER_COTE_MARKER));

    // Always matches double-quoted text, whatever coteChar is. The lazy quantifier pairs quotes in
    // order of appearance.
    String regex = "\".*?\"";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(statmentParserBuffer.getStatement());

    int cpt = 1;
    // The matcher scans the statement as it was before this loop. StringUtils.replace rewrites
    // every copy of a literal, so identical literals share the first marker, while later marker
    // numbers are still recorded with that same text.
    while(matcher.find())
    {
      String litteral = matcher.group();
      statmentParserBuffer.setStatement(StringUtils.replace(statmentParserBuffer.getStatement(), litteral, STATEMENT_PARSER_STR_LITTERAL_MARKER + cpt));
      statmentParserBuffer.addStringLitteral(STATEMENT_PARSER_STR_LITTERAL_MARKER + cpt, litteral);
      cpt++;
    }
  }

  /**
   * Recupere les fonctions avec parametres de la statement.
   * <br>Les fonctions sont remplacer dans la statement par STATEMENT_PARSER_FUNCTION_MARKER + index (le compteur).
   * <br>La valeur des fonctions sont accessible via la methode statmentParserBuffer.getFuncMap().
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param names the names
   */
  public static void retreiveFuncExpr(StatementParsingBuffer statmentParserBuffer, String[] names)
  {
    boolean stop = false;

    // Only calls whose parentheses contain no nested parentheses match, so inner calls are
    // replaced first. The loop then re-scans the rewritten statement. Example with names MAX and
    // ABS: "MAX(ABS(x))" becomes "MAX(marker1)" and then "marker2".
    String regex =  getNamesRegEx(names) + "\\s*\\([\\w\\s\\p{Punct}&&[^\\(\\)]]*\\)";

    Pattern pattern = Pattern.compile(regex);

    int cpt = 1;
    while(!stop)
    {
      Matcher matcher = pattern.matcher(statmentParserBuffer.getStatement());

      stop = !matcher.find();

      if (!stop)
      {
        String expression = matcher.group();

        statmentParserBuffer.addFunctionExp(STATEMENT_PARSER_FUNCTION_MARKER + cpt, expression);

        statmentParserBuffer.setStatement(StringUtils.replace(statmentParserBuffer.getStatement(), expression, STATEMENT_PARSER_FUNCTION_MARKER + cpt));

        cpt++;
      }
    }
  }

  /**
   * Recupere ce qui est entre start et la premiere occurence de l'un des ends.
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param start the start
   * @param ends the ends
   */
  public static void getBetweenForwardChaining(StatementParsingBuffer statmentParserBuffer, String start, String[] ends)
  {
    // Uses the last occurrence of start. If start is absent or nothing follows it, the statement
    // is left unchanged.
    String subStatement = StringUtils.substringAfterLast(statmentParserBuffer.getStatement(), start);

    if (StringUtils.isEmpty(subStatement))
    {
      return;
    }
    else
    {
      // The cut is made at the earliest position of any of the ends.
      int end = StringUtils.indexOfAny(subStatement, ends);

      if (end == -1)
      {
        statmentParserBuffer.setStatement(subStatement);
      }
      else
      {
        statmentParserBuffer.setStatement(subStatement.substring(0, end));
      }
    }
  }

  /**
   * Recupere ce qui est entre la premiere occurence de start et la premiere occurence de l'un des ends.
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param start the start
   * @param ends the ends
   */
  public static void getBetweenBackwardChaining(StatementParsingBuffer statmentParserBuffer, String start, String[] ends)
  {
    // If start is absent, substringAfter yields an empty string and the statement becomes empty.
    String subStatement = StringUtils.substringAfter(statmentParserBuffer.getStatement(), start);

    int end = StringUtils.indexOfAny(subStatement, ends);

    if (end == -1)
      statmentParserBuffer.setStatement(subStatement);
    else
      statmentParserBuffer.setStatement(subStatement.substring(0, end));

  }


  /**
   * Gets the instruction list.
   *
   * @param statmentParserBuffer the statment parser buffer
   * @param regex the reg ex
   * @param ends the ends
   */
  public static void getInstructionList(StatementParsingBuffer statmentParserBuffer, String regex, String[] ends)
  {
    // Keywords are collected in order of appearance. Each keyword's body runs from its first
    // occurrence to the next keyword, or for the last one to the first of ends. Bodies are not
    // trimmed, and a repeated keyword overwrites its earlier entry. Example: regex "Pen|Brush",
    // ends {";"}, "Pen (1) Brush (2);" gives Pen=" (1) ", Brush=" (2)".
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(statmentParserBuffer.statement);

    List<String> items = new ArrayList<String>();

    while(matcher.find())
    {
      items.add(matcher.group());
    }

    String[] itemsArray = items.toArray(new String[0]);

    for (int i = 0; i < itemsArray.length; i++)
    {
      if (i == itemsArray.length -1)
      {
        String subStatement = StringUtils.substringAfter(statmentParserBuffer.getStatement(), itemsArray[i]);

        int end = StringUtils.indexOfAny(subStatement, ends);

        if (end == -1)
          statmentParserBuffer.addInstruction(itemsArray[i], subStatement);
        else
          statmentParserBuffer.addInstruction(itemsArray[i], subStatement.substring(0, end));
      }
      else
      {
        String subStatement = StringUtils.substringAfter(statmentParserBuffer.getStatement(), itemsArray[i]);

        int end = StringUtils.indexOfAny(subStatement, new String[]{itemsArray[i+1]});

        if (end == -1)
          statmentParserBuffer.addInstruction(itemsArray[i], subStatement);
        else
          statmentParserBuffer.addInstruction(itemsArray[i], subStatement.substring(0, end));
      }
    }
  }

  /**
   * @param instruction
   *                the instruction to parse
   * @param vars
   *                the var names.
   * @return the var map with the value
   */
  public static Map<String, String> getInstructionVars(String instruction, String[] vars)
  {
    // Each name maps to the trimmed text after its first occurrence, up to the earliest occurrence
    // of any other name. Names match as plain substrings, and a name that is absent maps to an
    // empty value. Example from main: Pen maps to "(1,2,0)".
    Map<String, String> map = new HashMap<String, String>();
    
    List<String> varsList = Arrays.asList(vars);
    
    for (String var : varsList)
    {
      List<String> varsListCopy = new ArrayList<String>(varsList);
      varsListCopy.remove(var);

      String after = StringUtils.substringAfter(instruction, var);
      
      int idx =  StringUtils.indexOfAny(after, varsListCopy.toArray(new String[0]));
      
      if (idx == -1)
      {
        map.put(var, after.trim());
      }
      else
      {
        map.put(var, after.substring(0, idx).trim());
      }
      
    }
    
    return map;
  }

  /**
   * Names go into the alternation unescaped, so regex metacharacters in them keep their meaning.
   * {"MAX","ABS"} gives "(MAX|ABS)". A null or empty array throws.
   */
  private static String getNamesRegEx(String[] names)
  {
    if (names != null && names.length != 0)
    {
      String result = "(" + names[0];

      for (int i = 1; i < names.length; i++)
      {
        result += "|" + names[i];
      }

      return result + ")";
    }
    else
    {
      throw new UnsupportedOperationException("names is empty.");
    }
  }

  public static class NormalizeData
  {
    private Map<String,String> wordsMap;

    public NormalizeData(Map<String, String> wordsMap)
    {
      super();
      // The map is kept by reference, so later changes by the caller are seen here.
      this.wordsMap = wordsMap;
    }
    
    public NormalizeData()
    {
      super();
      this.wordsMap = new HashMap<String, String>();
    }

    public Map<String, String> getWordsMap()
    {
      return this.wordsMap;
    }
  }

  public static class StatementParsingBuffer
  {
    private Map<String, String> stringLitterals  = new HashMap<String, String>();
    private Map<String, String> funcMap          = new HashMap<String, String>();
    private Map<String, String> instructions     = new LinkedHashMap<String, String>();

    private String statement;
    private int iterationCursor = 0;


    public StatementParsingBuffer(String statement)
    {
      super();

      // Copies the text; a null statement throws here.
      this.statement = new String(statement.toCharArray());
    }


    public Map<String, String> getStringLitterals()
    {
      return this.stringLitterals;
    }

    public void addStringLitteral(String key, String value)
    {
      this.stringLitterals.put(key, value);
    }

    public Map<String, String> getFuncMap()
    {
      return this.funcMap;
    }

    public void addFunctionExp(String key, String value)
    {
      this.funcMap.put(key, value);
    }

    public Map<String, String> getInstructions()
    {
      return this.instructions;
    }

    public void addInstruction(String key, String value)
    {
      this.instructions.put(key, value);
    }

    public String getStatement()
    {
      return this.statement;
    }

    public int getIterationCursor()
    {
      return this.iterationCursor;
    }

    public void setIterationCursor(int iterationCursor)
    {
      this.iterationCursor = iterationCursor;
    }

    public void setStatement(String statement)
    {
      this.statement = statement;
    }

    /**
     * The clone gets its own maps, so adding to them leaves this buffer untouched; iterationCursor
     * starts again at 0.
     */
    public StatementParsingBuffer cloneStatementParsingBuffer()
    {
      StatementParsingBuffer statementParsingBuffer = new StatementParsingBuffer(statement);

      for (Map.Entry<String, String> entry : stringLitterals.entrySet())
      {
        statementParsingBuffer.stringLitterals.put(entry.getKey(), new String(entry.getValue().toCharArray()));
      }
      for (Map.Entry<String, String> entry : funcMap.entrySet())
      {
        statementParsingBuffer.funcMap.put(entry.getKey(), new String(entry.getValue().toCharArray()));
      }
      for (Map.Entry<String, String> entry : instructions.entrySet())
      {
        statementParsingBuffer.instructions.put(entry.getKey(), new String(entry.getValue().toCharArray()));
      }
      statementParsingBuffer.iterationCursor = 0;

      return statementParsingBuffer;
    }
  }
  
  /**
   * Prints each style name with its parameter text, in HashMap order.
   */
  public static void main(String[] args)
  {
    String str = "Global Pen (1,2,0) Brush (2,16777215,16777215) Symbol (35,0,12) Line (1,2,0) Font (\"Arial\",0,9,0)";
    
    Map<String, String> map = StatementParsing.getInstructionVars(str, new String[]{"Pen", "Brush", "Symbol", "Line", "Font"});
    
    for (Map.Entry<String, String> entry  : map.entrySet())
    {
      System.out.println(entry.getKey() + "=" + entry.getValue());
    }
  }
}
