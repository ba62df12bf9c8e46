package com.obbelio.map.search.lucene;

import java.io.Reader;
import java.text.Normalizer;

import org.apache.lucene.analysis.ASCIIFoldingFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharTokenizer;
import org.apache.lucene.analysis.LowerCaseFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * The analyzer of the project indexes and of their queries: words of letters and digits (split at
 * spaces, hyphens, apostrophes and other signs, as the searches split their phrases), lower case,
 * accents removed, so that "Île-d'Orléans" is found by "ile", "d" and "orleans".
 */
public class ISOLatinAnalyzer extends Analyzer {

    private String name;

    public ISOLatinAnalyzer(String name) {
        this.name = name;
    }

    public TokenStream tokenStream(String fieldName, Reader reader) {
        TokenStream stream = new CharTokenizer(reader) {
            protected boolean isTokenChar(char c) {
                return Character.isLetterOrDigit(c);
            }
        };
        stream = new LowerCaseFilter(stream);
        return new ASCIIFoldingFilter(stream);
    }

    /**
     * Removes the accents of a text, one character for one: "Québec" gives "Quebec".
     */
    public static String removeAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public String toString() {
        return name;
    }
}
