/*
 * Holds shared string constants for choosing files and folders: error keys, parameter names, and
 * regular expressions that check and split the text typed as a file name. The patterns accept
 * either one bare name or a list of double-quoted names separated by whitespace, and ban the
 * characters " : * ? < > \ / | anywhere in a name. They are laid out with spaces, line breaks and
 * '#' remarks, which Java only treats as layout under the Pattern.COMMENTS flag; compiled without
 * it, those spaces would have to match literally.
 */
package com.obbelio.servlets.ui.fd;

/**
 * Interface fields are implicitly public static final, so every class that implements or
 * references this interface shares the same values.
 */
public interface Constants {
	/**
	 * Each value is a dotted 'error.' key rather than message text; the node factory in this
	 * package throws the similar key 'error.file_not_found', which is not listed here.
	 */
	String ERROR_CANNOT_LIST_FOLDER                    = "error.cannot_list_folder";
	String ERROR_NO_PERMISSION_TO_LIST_FOLDER          = "error.no_permission_to_list_folder";
	String ERROR_NO_FILE_SELECTED                      = "error.no_file_selected";
	String ERROR_NO_FOLDER_SELECTED                    = "error.no_folder_selected";
	String ERROR_CANNOT_READ_FILE                      = "error.cannot_read_file";
	String ERROR_CANNOT_SELECT_FOLDER                  = "error.cannot_select_folder";
	String ERROR_CANNOT_WRITE_FILE                     = "error.cannot_write_file";
	String ERROR_CANNOT_WRITE_FILE_IN_FOLDER           = "error.cannot_write_file_in_folder";
	String ERROR_ILLEGAL_CHARACTERS                    = "error.illegal_characters";
	String ERROR_CANNOT_WRITE_MULTIPLE_FILES           = "error.cannot_write_multiple_files";
	String ERROR_NOT_MULTI_SELECT_DIALOG               = "error.not_multi_select_dialog";
	String ERROR_CANNOT_WRITE_FILE_ALREADY_EXIST       = "error.cannot_write_file_already_exist";
	String ERROR_CANNOT_USE_FILENAME_FOR_FOLDERNAME    = "error.cannot_use_filename_for_foldername";
	
	/**
	 * The values differ from the constant names in two places: PARAM_RELATIVE_FOLDER_NAME is 'rel'
	 * and PARAM_ABSOLUTE_PATH_NAME is 'pathname', so any lookup has to use the value.
	 */
	String PARAM_HANDLER_ID                  = "handlerId";
	String PARAM_NAME                        = "name";
	String PARAM_NODES                       = "nodes";	
	String PARAM_PARENT_INDEX                = "parentIndex";
	String PARAM_RELATIVE_FOLDER_NAME        = "rel";
	String PARAM_ABSOLUTE_PATH_NAME          = "pathname";
	
	/**
	 * Negative lookahead that fails on any of " : * ? < > \ / |; it consumes nothing and only
	 * vetoes the next character. The patterns below repeat this text literally instead of
	 * referring to the constant, so editing it changes none of them.
	 */
	String BLOCK_CHAR = "(?![\":*?<>\\\\/|])";
	/**
	 * Matches one Unicode letter, symbol, number or punctuation character; whitespace is excluded,
	 * so a name cannot start or end with a space. Like BLOCK_CHAR, it is copied literally into the
	 * patterns below.
	 */
	String ACCEPT_CHAR = "[\\p{L}\\p{S}\\p{N}\\p{P}]";
	/**
	 * One capturing group for a name of at least two characters: an allowed first character and an
	 * allowed last character, with any mix of allowed characters and whitespace between them. For
	 * example, 'my file.txt' fits, but 'a' does not.
	 */
	String FILENAME = 
	"  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?:                                                          \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
    "      )                                                         "+ "\n";

	/**
	 * Whole-input check with two branches. The first takes one unquoted name from ^ to \z; its
	 * middle and last parts are optional, so a one-character name such as 'a' fits, and group 1
	 * holds it. The second needs ^", a quoted name (group 2), then one or more runs of whitespace
	 * each followed by another quoted name, e.g. '"a.txt" "b c.txt"'. The quote character is
	 * banned inside names, so quoted input never fits the first branch, and a lone '"a.txt"' fits
	 * neither. Group 3 keeps only the last repeated name.
	 */
	String REGEX_MATCH_FILE_NAMES = 

	"# case only one file name                                       \n"+
  	" (?:                                                            \n"+ 
  	"  ^                                                             \n"+ 
  	"  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?: (?:                                                      \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  ) )?                                                          \n"+
    "      )                                                         \n"+
    " \\z)                                                           \n"+
  	"|                                                               \n"+
  	"# case multiple file name                                       \n"+
  	" # first file name                                              \n"+
  	" (?: ^\")                                                       \n"+ 
  	"  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?:                                                          \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
    "      )                                                         \n"+
    "(?: \")                                                         \n"+
    " # others files names                                           \n"+
    " (?:                                                            \n"+
    "  (?: \\s+)                                                     \n"+
    "  (?: \")                                                       \n"+
    "  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?:                                                          \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
    "      )                                                         \n"+
    "  (?: \")                                                       \n"+
    " )+\\z                                                          \n"+
    "";

	/**
	 * Built for repeated find() calls rather than one full match. The first branch is the same
	 * anchored single-name case, in group 1. The second has no anchors and uses a lookbehind and a
	 * lookahead on '"', so group 2 returns each quoted name without its quotes. In '"a.txt"
	 * "b.txt"' it finds 'a.txt' and then 'b.txt'; the space between the quotes cannot start a name
	 * because whitespace is not an allowed first character. Quoted names here need at least two
	 * characters.
	 */
	String REGEX_FIND_FILE_NAME = 
	
	"^                                                               \n"+ 
  	"  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?: (?:                                                      \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  ) )?                                                          \n"+
    "      )                                                         \n"+
    "\\z                                                             \n"+
    "                                                                \n"+
  	"| # multiple file case                                          \n"+
  	"(?<= \")                                                        \n"+ 
  	"  (    #file name                                               \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]                                                                \n"+ 
    "   (?:                                                          \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  | \\s )*                                                      \n"+
    "  (?:                                                           \n"+
    "(?![\":*?<>\\\\/|])[\\p{L}\\p{S}\\p{N}\\p{P}]  )                                                             \n"+
    "      )                                                         \n"+
    "(?= \")                                                         \n"+
    "                                                                \n"+
    		"";	
}
