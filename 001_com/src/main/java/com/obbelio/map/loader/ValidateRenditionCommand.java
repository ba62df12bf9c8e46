/*
 * Checks whether a rendition string can be read, and reports failure both as a false return and as
 * a Struts ActionMessage. The extended-format check hands the whole string to RenditionValidator.
 * The basic-format check runs the brush, pen, symbol and line parsers inherited from
 * AbstractStatement, each over its own fresh reader of the same string. It accepts the string when
 * no parser throws and at least one returns a result. Errors are keyed to 'renditionColumn' when
 * intType is 0 and to 'manualDefinition' otherwise.
 */
package com.obbelio.map.loader;

import com.obbelio.map.geobase.RenditionValidator;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;

import java.io.BufferedReader;
import java.io.StringReader;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public class ValidateRenditionCommand extends com.obbelio.map.parser.wor.AbstractStatement {

    private static Log log = LogFactory.getLog(ValidateRenditionCommand.class);

    public boolean validateMapExtremeRendtion(int intType, String xmlString, ActionMessages errors) {

        RenditionValidator renditionValidator = new RenditionValidator();

        return renditionValidator.validateString(xmlString);
    }

    /**
     * The first parser that throws ends the method at once, and later parsers are not tried. For
     * example, a string that only parsePen reads sets penOk alone and returns true, provided the
     * other parsers return null instead of throwing.
     */
    public boolean validateMapBasicRendition(int intType, String rendition, ActionMessages errors) {

        boolean brushOK = false;
        boolean penOk = false;
        boolean symbolOk = false;
        boolean lineOk = false;

        StringReader sr = new StringReader(rendition);
        BufferedReader br = new BufferedReader(sr);

        try {
            // The 256-character mark lets reset rewind when the brush parser returns null. If the
            // parser has read past 256 characters, reset throws, and the catch below reports the
            // string as invalid.
            br.mark(256);
            Brush brush = com.obbelio.map.parser.wor.AbstractStatement.parseBrush(br);
            if (brush != null)
                brushOK = true;
            else
                br.reset();

        } catch (Exception e) {
            log.error("", e);

            if (intType == 0) {
                errors.add("renditionColumn", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));

            } else {
                errors.add("manualDefinition", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSax"));
            }

            return false;
        }

        // A new reader is needed because the previous parser has consumed the first one.
        sr = new StringReader(rendition);
        br = new BufferedReader(sr);;
        try {
            br.mark(256);
            Pen pen = super.parsePen(br);
            if (pen != null)
                penOk = true;
            else
                br.reset();

        } catch (Exception e) {
            log.error("", e);

            if (intType == 0) {
                errors.add("renditionColumn", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));

            } else {
                errors.add("manualDefinition", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSax"));
            }
            return false;
        }

        sr = new StringReader(rendition);
        br = new BufferedReader(sr);

        try {
            // There is no mark here because this reader is not reused after the symbol parser,
            // whatever it returns.
            Symbol symbol = com.obbelio.map.parser.wor.AbstractStatement.parseSymbol(br);
            if (symbol != null)
                symbolOk = true;

        } catch (Exception e) {
            log.error("", e);

            if (intType == 0) {
                errors.add("renditionColumn", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));

            } else {
                errors.add("manualDefinition", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSax"));
            }
            return false;
        }

        sr = new StringReader(rendition);
        br = new BufferedReader(sr);;

        try {
            Line line = super.parseLine(br);
            if (line != null)
                lineOk = true;

        } catch (Exception e) {
            log.error("", e);

            if (intType == 0) {
                errors.add("renditionColumn", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));

            } else {
                errors.add("manualDefinition", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSax"));
            }
            return false;
        }

        // Reached only when every parser finished without throwing; if none of them found
        // anything, the same error is added as for a parse failure.
        if (!penOk && !brushOK && !symbolOk && !lineOk) {

            if (intType == 0) {
                errors.add("renditionColumn", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSaxColumn"));

            } else {
                errors.add("manualDefinition", new ActionMessage(
                        "error.com.obbelio.map.geobase.defineRenditionAction.mapBasicOrSax"));
            }
            return false;
        }
        return true;
    }

}
