package com.obbelio.map.geobase;

import com.obbelio.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Block de base initial des writer de table de definition JDBC. Cette classe
 * definit les methodes setProperties et toFile et ecrit les informations qui
 * doivent etre presentes peu importe l'acces.
 * <p>
 * Les classes derivees doivent implementer la sous-methode <code>writeExtraMetaData</code>
 * et peuvent redefinir <code>writeFeatureMetaData</code>.
 */
public abstract class AbstractJDBCTabWriterCommand implements JDBCTabWriterCommand {

    /** store the content of the wizard configuration */
    protected ResourceBundle wizardConf = AddTableWizardUtil.getConfig();

    /** internal properties containing all info */
    protected Properties jdbcTabProperties = new Properties();

    /** printer where we stock the content of the command */
    protected PrintWriter pw = null;

    /**
     * retourner une propriete.
     * 
     * @param key clef de la propriete que l'on recherche
     * 
     * @return la propriete ou null si elle n'existe pas
     */
    protected String getProperty( String key) {
        return jdbcTabProperties.getProperty( key);
    }
    
    /**
     * initialise les proprietes d'un object JDBCTabWriter quelconque.
     * 
     * @param prop les proprietes a utiliser
     */
    public void setProperties( Properties prop) {
        jdbcTabProperties = prop;
    }

    /**
     * creer un fichier qui viendra creer la definition d'une table TAB d'acces JDBC.
     */
    public void toFile( File file) throws Exception {
        if (jdbcTabProperties == null) {
            throw new NullPointerException( "SGBD Table properties does not exist");
        }

        if (jdbcTabProperties.isEmpty()) {
            throw new NullPointerException( "No properties define in object");
        }

        if (file == null) {
            throw new NullPointerException( "file must not be null");
        }

        if (file.exists()) {
            throw new NullPointerException( "Will not overwrite files");
        }

        pw = new PrintWriter( new OutputStreamWriter( new FileOutputStream( file), "Cp1252"));

        try {
            writeTabDef( pw);
            pw.println( "begin_metadata");
            writeStandardMetadata( pw);
            pw.println( "\"\\KOREM\" = \"\"");
            pw.println( "\"\\KOREM\\JDBC\" = \"\"");
            
            String accessType = getProperty( "accessType");
            String loader = wizardConf.getString( "accessType." + accessType + ".loader");
            
            println( "\\KOREM\\JDBC\\Loader", loader);

            String s = getProperty( "driver");
            if (isDefined( s)) {
                println( "\\KOREM\\JDBC\\Driver", s);

                // if the driver is a postgresql one, we set the quotes flag ( indicate to the 
                // runtime loader that quotes should be set in sql strings).
                if (s.indexOf( "postgresql") != -1) {
                    println( "\\KOREM\\JDBC\\Quotes", Boolean.TRUE.toString());
                }
            }
            
            
            s = getProperty( "url");
            if (isDefined( s)) {
                println( "\\KOREM\\JDBC\\URL", s);
            }

            s = getProperty( "user");
            println( "\\KOREM\\JDBC\\User", s);

            s = jdbcTabProperties.getProperty( "password", "");
            if (s.equals("")) {
                println( "\\KOREM\\JDBC\\Password", s);
            }
            else {
                println( "\\KOREM\\JDBC\\Password", StringUtil.encode( s));
            }

            if ( !accessType.equals( "jdbcDesc")) {
                s = getProperty( "query");
                if (isDefined( s)) {
                    println( "\\KOREM\\JDBC\\Query", s);
                }
            }
            else {
                s = getProperty( "table");
                if (isDefined( s)) {
                    println( "\\KOREM\\JDBC\\Table", s);
                }
            }

            String[] ids = (String[]) jdbcTabProperties.get( "idcolumns");
            String concatIds = "";
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    concatIds += ids[i] + ",";
                }

                println( "\\KOREM\\JDBC\\IdColumns", concatIds.substring( 0, concatIds.length() - 1));
            }
            
            writeFeatureMetaData();

            writeExtraMetaData();

            pw.println(
                    "\"\\Identification Information\\Time period of content\\Time period information\\UTC\" = \""
                            + System.currentTimeMillis() + "\"");
            pw.println( "end_metadata");
        }
        finally {
            if (pw != null) {
                pw.close();
            }
        }

    }

    /**
     * methode qui se charge d'ecrire dans le fichier Tab les metainformations qui
     * sont particulieres au type d'access JDBC en question.
     */
    protected abstract void writeExtraMetaData() throws Exception;

    /**
     * ecrire les informations liees a la feature qui ne viennent pas directement
     * de la chaine de requete du fichier.
     */
    protected void writeFeatureMetaData() throws Exception {
        String s = getProperty( "renditionColumn");
        if (isDefined( s)) {
            println( "\\KOREM\\JDBC\\RenditionColumn", s);
            s = getProperty( "renditionType");
            if (isDefined( s)) {
                println( "\\KOREM\\JDBC\\RenditionType", s);
            }
        }

        s = getProperty( "definitionMode");
        if (isDefined( s)) {
            println( "\\KOREM\\JDBC\\DefinitionMode", s);
        }

        s = getProperty( "coordSys");
        if (isDefined( s)) {
            println( "\\KOREM\\JDBC\\CoordSys", s);
        }

        s = getProperty( "queryBuilder");
        if (isDefined( s)) {
            println( "\\KOREM\\JDBC\\QueryBuilder", s);
        }
    }

    /**
     * Definit l'entete du fichier TAB qui amene les information qui laisse reconnaitre
     * le fichier comme une definition de donnees.
     * 
     * @param pw l'object de buffer dans lequel ecrire les informations
     */
    private void writeTabDef( PrintWriter pw) {
        pw.println( "!table");
        pw.println( "!version 500");
        pw.println( "!charset WindowsLatin1");
        pw.println( "");
        pw.println( "Definition Table");
        pw.println( "  Type ODBC");
    }

    /**
     * Definit l'entete de la section metadata du fichier TAB avec les regles qui
     * sont common a toute les ressource.
     * 
     * @param pw l'object de buffer dans lequel ecrire les informations
     */
    private void writeStandardMetadata( PrintWriter pw) {
        pw.println( "\"\\IsReadOnly\" = \"FALSE\"");
        pw.println( "\"\\DATALINK\" = \"\"");
        pw.println( "\"\\DATALINK\\Query\" = \"\"");
        pw.println( "\"\\DATALINK\\ConnectionString\" = \"\"");
        pw.println( "\"\\CACHE\" = \"OFF\"");
        pw.println( "\"\\MBRSEARCH\" = \"ON\"");
    }

    /**
     * ecrire une propriete dans le fichier de definition.
     * 
     * @param key clef de la propriete
     * @param value valeur de la proprietes
     */
    protected void println( String key, String value) {
        pw.println( "\"" + key + "\" = \"" + value + "\"");
    }

    /**
     * verifier si un variable est definit correctement.
     * 
     * @param s chaine de caractere a verifier
     * 
     * @return <code>true</code> si la chaine est definit
     */
    protected boolean isDefined( String s) {
        return s != null && ( !s.equals( ""));
    }
}
