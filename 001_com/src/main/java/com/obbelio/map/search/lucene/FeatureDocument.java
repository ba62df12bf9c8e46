/*
 * Pairs a Lucene document with its display row from FeatureDocsList.formatDoc and produces
 * highlighted copies of that row. getResultInfo copies the array and checks each search token
 * against the accent-stripped field value at index 2. Where a token is found, makeBold wraps its
 * matches at the start of a word in <b> tags.
 */
package com.obbelio.map.search.lucene;

import com.zalberio.dp.Feature;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.document.Document;

public class FeatureDocument {
    
    private static final Log log = LogFactory.getLog(FeatureDocument.class);

    Document doc;
    String[] resultInfo;
    
    public static FeatureDocument getFeatureDoc (Document doc, String[] resultInfo) {
        return new FeatureDocument(doc, resultInfo);
    }

    /** Creates a new instance of FeatureDocument */
    public FeatureDocument(Document doc) {
        this.doc = doc;
    }
    
    public FeatureDocument(Document doc, String[] resultInfo) {
        this.doc = doc;
        this.resultInfo = resultInfo;
    }

    public Document convertFeature2Doc(Feature feature) {
        
        return new Document();
    }
    
    public String[] getResultInfo(String[] phraseTokens) {
        
        // Copying keeps the stored row unchanged, so repeated calls with different tokens start
        // from the plain value.
        String[] resultFieldValue = new String[resultInfo.length];
        
        for(int count=0; count<resultInfo.length; count++) {
            resultFieldValue[count] = resultInfo[count];
        }
        
        // highlight every non-blank token found in the field value
        for(String phraseToken : phraseTokens) {
            // Tokens are lower-cased but not accent-stripped; only the field value side is folded.
            if("".equals(phraseToken.trim())) {
                continue;
            }
            if(ISOLatinAnalyzer.removeAccents(resultFieldValue[2]).toLowerCase().contains(phraseToken.toLowerCase())) {
                resultFieldValue[2] = makeBold(resultFieldValue[2], phraseToken);
            }
        }
        
        return resultFieldValue;
    }

    public String[] getResultInfo() {
        return resultInfo;
    }
    
    public void setResultInfo(String[] resultInfo) {
        this.resultInfo = resultInfo;
    }

    public Document getDoc() {
        return doc;
    }
    
    /**
     * Bolds occurrences of token that start the string or follow a space. Positions are found in a
     * lower-cased, accent-stripped copy in which apostrophes and hyphens become spaces, and are
     * then used directly on targetString. E.g. "Saint-Jean St" with "jean": the space match at 5
     * becomes 6, giving "Saint-<b>Jean</b> St". A match only inside a word, like "and" in "Grand",
     * returns the string unchanged.
     */
    private String makeBold(String targetString, String token) {
        
        StringBuffer boldTokensBuffer = new StringBuffer();
        
        int fromIndex = 0;
        int tokenIndex = ISOLatinAnalyzer.removeAccents(targetString.toLowerCase()).indexOf(token.toLowerCase(),fromIndex);
        String tempStr = ISOLatinAnalyzer.removeAccents(targetString.toLowerCase());
        
        // apostrophes and hyphens are treated as word delimiters
        tempStr = tempStr.replaceAll("['-]", " ");
        
        // if token is not at the begining of the target string
        if((tokenIndex > 0) &&
                // is not preceeded by a whitespace
                (tokenIndex = tempStr.toLowerCase().indexOf(" " + token.toLowerCase(),fromIndex)) == -1) {
            boldTokensBuffer.append(targetString);
        }
        
        while(tokenIndex>-1) {
            
            // A space match points at the space, so one is added; a match at 0 has no space before
            // it.
            tokenIndex = tokenIndex==0?tokenIndex:tokenIndex+1;

            boldTokensBuffer.append(targetString.substring(fromIndex,tokenIndex))
            .append("<b>")
            .append(targetString.substring(tokenIndex,tokenIndex+token.length()))
            .append("</b>");
            fromIndex=tokenIndex+token.length();
            
            if((tokenIndex = tempStr.indexOf(" " + token.toLowerCase(),fromIndex))<0) {
                boldTokensBuffer.append(targetString.substring(fromIndex));
            }
       }
        
        
        return boldTokensBuffer.toString();
    }
    
}
