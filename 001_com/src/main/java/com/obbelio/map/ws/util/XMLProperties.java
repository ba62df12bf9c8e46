package com.obbelio.map.ws.util;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.digester.Digester;

/**
 * Reads properties of the form <properties><property key=".." value=".."/></properties> into a map
 * when constructed.
 */
public class XMLProperties {

    /* HashMap que contiendra las informaciones del xml (providedas por la props */
    HashMap properties = null;

    /* Aquí se guarda la porción de xml proveida en el constructor*/
    private String xmlProperties;

    /* Constructeur   */
    public XMLProperties(String xmlProperties) {
        this.xmlProperties = xmlProperties;
        parse();
    }

    /* analiza las props que se proveen en la constuccion  */
    private void parse() {
        // Recoje el xml en StringReader
        StringReader sr = new StringReader(xmlProperties);

        try {
            // digester para analizar la props
            Digester digester = new Digester();
            // External entities and external DTDs are switched off, so parsing never loads files
            // or URLs named in the input.
            digester.setValidating(false);
            digester.setFeature("http://xml.org/sax/features/external-general-entities", false);
            digester.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            digester.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // las etiquetas son común jerarquia para las props
            digester.addObjectCreate("properties", HashMap.class);
            // Each property element becomes put(key, value); a repeated key keeps the last value.
            digester.addCallMethod("properties/property", "put", 2);
            digester.addCallParam("properties/property", 0, "key");
            digester.addCallParam("properties/property", 1, "value");

            properties = (HashMap) digester.parse(sr);

        } catch (Exception e) {
            // Parse errors propagate out of the constructor as RuntimeException.
            throw new RuntimeException(e);
        } finally {
            sr.close();
        }
    }

    /**
     * Retorna el valor de una propiedad
     */
    public String get(String key) {
        Object value = properties.get(key);
        // A missing key returns null.
        return (value == null) ? null : (String) value;
    }

    /**
     * Obtiene todas las claves
     */
    public Set getKeys() {
        return properties.keySet();
    }
}
