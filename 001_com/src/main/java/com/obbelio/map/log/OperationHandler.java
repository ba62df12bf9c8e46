package com.obbelio.map.log;

import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

/**This class is used to parse an operation log file (.log) and returns a list of UserLog objects (TreeMap)
 *
 *
 */
public class OperationHandler implements ContentHandler
{

    // -------------------------------------------------------------------------
    // Components
    // -------------------------------------------------------------------------

    /**
     * The documentLocator is used to tell the application where the error has
     * occured
     */
    private Locator locator;

    // -------------------------------------------------------------------------
    // Static variables
    // -------------------------------------------------------------------------

    /** OPEN_SESSION occurence*/
    public static int OPEN_SESSION = 1;
    /** VIEW_HOTLINK occurence*/
    public static int VIEW_HOTLINK = 2;
    /** VIEW_ATTACHMENT occurence*/
    public static int VIEW_ATTACHMENT = 3;

    // -------------------------------------------------------------------------
    // Attributes
    // -------------------------------------------------------------------------

    private int occurence;
    /** if we get a <Desc> we process the text directed by this desc */
    private boolean process;

    /** this treemap contains a list of the user activities*/
    private TreeMap userLogs;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    /** initializes an OperationHandler */
    public OperationHandler()
    {
        super();
        this.locator = new LocatorImpl();
        this.occurence = 0;
        this.process = false;
        this.userLogs = new TreeMap();
    }

    // -------------------------------------------------------------------------
    // Public Methods
    // -------------------------------------------------------------------------

    // Implementation of org.xml.sax.ContentHandler interface

    /**
     * The Locator is used to tell the application where the error has been
     * found
     */
    public void setDocumentLocator(Locator locator)
    {
        this.locator = locator;
    }

    public void startDocument() throws SAXException
    {

    }

    public void endDocument() throws SAXException
    {

    }

    public void startPrefixMapping(String prefix, String URI)
        throws SAXException
    {
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {

    }

    /**
     * This method is used to process the beginning of an element; a Desc
     * element enables processing of the following text
     */
    public void startElement(
        String nameSpaceURI,
        String localName,
        String rawName,
        Attributes attributs)
        throws SAXException
    {
        if (localName.equals("Desc"))
        {
            process = true;
        }
    }

    public void endElement(String nameSpaceURI, String localName, String rawName)
        throws SAXException
    {

    }

    /**
     * This method is used to process text: an operation name sets the pending
     * occurence, and the next processed text (the caller) is counted for it
     *
     * @param ch
     *            characters from the XML document
     * @param start
     *            start position in the array
     * @param length
     *            number of characters to read from the array
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (process)
        {

            String word = new String(ch, start, length);
            if (occurence > 0)
            {
                if (userLogs.get(word) != null)
                {
                    UserLog userBuffer = (UserLog) userLogs.get(word);
                    userBuffer.addByOccurence(occurence);
                    userLogs.put(word, userBuffer);
                }
                else
                {
                    userLogs.put(word, new UserLog(occurence, word));
                }
                occurence = 0;
                process = false;
            }
            if (word.equals("OpenSession"))
            {
                occurence = OPEN_SESSION;
            }
            else if (word.equals("ViewHotlink"))
            {
                occurence = VIEW_HOTLINK;
            }
            else if (word.equals("ViewAttachment"))
            {
                occurence = VIEW_ATTACHMENT;
            }

        }
    }

    public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
    {

    }

    public void processingInstruction(String target, String data)
        throws SAXException
    {

    }

    public void skippedEntity(String name) throws SAXException
    {
    }

    // -------------------------------------------------------------------------
    // Getter methods
    // -------------------------------------------------------------------------

    /*Returns the list of UserLogs*/
    public TreeMap getUserLogs()
    {
        return userLogs;
    }

}
