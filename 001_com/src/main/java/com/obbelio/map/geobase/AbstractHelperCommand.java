package com.obbelio.map.geobase;

import com.obbelio.db.SQLParser2;
import com.obbelio.db.SQLUtil;
import com.obbelio.map.loader.IdentityQueryBuilder;
import com.zalberio.coordsys.CoordSys;
import com.zalberio.dp.DataProviderHelper;
import com.zalberio.dp.RenditionType;
import com.zalberio.dp.TableDescHelper;
import com.zalberio.dp.conn.ConnectionFactory;
import com.zalberio.dp.jdbc.DriverType;
import com.zalberio.dp.util.LocalDataProviderRef;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.MapJ;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Classe definissant le comportement de base de toutes les helpers.
 * <p>
 * Chaque classe heriant de celle-ci doit definir ses methodes createDataProviderHelper,
 * createTableDescHelper et getExtraColumns.
 */
public abstract class AbstractHelperCommand implements HelperCommand {

	/** logger */
	private static Log log = LogFactory.getLog(AbstractHelperCommand.class);
	
	/** chaine de quote */
	private static final String QUOTE = "\"";

	protected String accessType;

	/*
	 * internal Data Provider Helper variables
	 */

	protected Properties properties = null;

	protected DataProviderHelper dataProviderHelper = null;

	protected TableDescHelper tableDescHelper = null;

	protected String driverClass = null;

	protected String url = null;

	protected String user = null;

	protected String pwd = null;

	protected String[] idColumns = null;

	protected String xColumn = null;

	protected String yColumn = null;

	protected String renditionColumn = null;

	protected RenditionType renditionType = null;

	protected String labelRenditionColumn = null;

	protected RenditionType labelRenditionType = null;

	protected CoordSys coordSys = null;

	protected String host = null;

	protected int port = -1;

	protected String sid = null;

	protected DriverType driverType = null;

	protected int dimension = -1;

	protected String query = null;

	protected String spatialColumn = null;

	protected FeatureLayer layer = null;

	protected Properties connectionProperties = null;
    
    /** wizard configuration variables */
    protected static ResourceBundle dbmsWizardConf = AddTableWizardUtil.getConfig();
    
    /** internal private reference to the columns presents in the table. */
    protected List columns = null;

    /** internal private reference to the numeric columns presents in the table. */
    protected List numericColumns = null;
    
    /** quote char used for building queries */
    protected String quoteChar = "";

	/**
	 * definir les proprietes de la helper command.
	 * 
	 * @param prop les proprietes
	 */
	public void setProperties(Properties prop) throws Exception {
        
        columns = null;
        numericColumns = null;
            
		properties = prop;

        populateValue();
        
        // setting quote char for postgres calls
        if (driverClass != null && driverClass.indexOf("postgresql") != -1) {
            quoteChar = QUOTE;
        }
	}

	/**
     * methode qui construit une instance de la classe de DataProviderHelper qui est 
     * definit dans le fichier de configuration pour l'acces donnee par <code>accessType</code>.
     * 
     * @return une instance de DataProviderHelper pour l'acces donnee par <code>accessType</code>
     */
	protected abstract DataProviderHelper createDataProviderHelper();

    /**
     * 
     * methode qui construit une instance de la classe de TableDescHelper qui est 
     * definit dans le fichier de configuration pour l'acces donnee par <code>accessType</code>.
     * 
     * @return une instance de TableDescHelper pour l'acces donnee par <code>accessType</code>
     */
	protected abstract TableDescHelper createTableDescHelper();


	/**
	 * Construit la requete SELECT a partir de la requete definie.
	 */
	public String buildSelect() {
		return buildSelect( false);
	}

    /**
     * Construit la requete SELECT a partir de la requete definie.
     */
    public String buildSelect(boolean bSelectAll) {
        
        StringBuffer sb = new StringBuffer();

        String queryBuilder = properties.getProperty( "queryBuilder");
        if (queryBuilder == null) {
            try {
                queryBuilder = dbmsWizardConf.getString( "accessType." + accessType + ".queryBuilder");    
            } catch (Exception e) {
                log.info( "no query builder define");
                log.error( "", e);
            }
        }
        
        if (queryBuilder != null) {
            properties.put( "queryBuilder", queryBuilder);
        }
        
        SQLParser2 parser = new SQLParser2( query);
        parser.parse();
        String sqlTemp = "";

        String[] items = (String[]) properties.get("selectedFields");
        
        if (items == null) {
            items = parser.getSelectItems();
        }

        // set all fields if only a "*"
        for (int i = 0; i < items.length; i++) {
            if (items[i].equals("*")) {
                bSelectAll = true;
                break;
            }
        }

        sb.append("SELECT ");
        
        // all items then put a star as a fields list
        if (bSelectAll) {
            sb.append(" * ");
        }
        

        for (int i = 0; i < items.length; i++) {
            if (items[i].indexOf("REND_VAL_ALIAS") == -1) {
                if (bSelectAll)
                    continue;

                sb.append((sb.toString().equals("SELECT ") ? "" : ",")
                        + quoteChar + items[i] + quoteChar);
            } else {
                String def = parser.buildAliasMapping().getProperty(
                        "REND_VAL_ALIAS".toLowerCase());
                if (def != null) {
                    properties.put("definitionMode", "1");
                    properties.put("manualDefinition", def.substring(1, def
                            .length() - 1));
                } else {
                    renditionColumn = null;
                    properties.remove("renditionColumn");
                }
            }
        }

        String[] extraColumns = getExtraColumns();
        List l = Arrays.asList(items);
        for (int i = 0; i < extraColumns.length; i++) {
            if (l.contains(extraColumns[i]))
                continue;
            if (!bSelectAll && !l.contains(QUOTE + extraColumns[i] + QUOTE)) {
                sb.append("," + extraColumns[i]);
            }
        }

        String renditionColumn = properties.getProperty("renditionColumn");

        if (renditionColumn != null) {
            if (sb.indexOf(renditionColumn) == -1) {
                // dont add the renditionColumn if bSelectAll because the * is
                // added already
                if (!bSelectAll) {
                    Properties aliases = parser.buildAliasMapping();
                    String alias = aliases.getProperty(renditionColumn
                            .toLowerCase());

                    if (alias != null) {
                        sb.append(",");
                        sb.append(alias);
                        sb.append(" ");
                        sb.append(renditionColumn);
                    } else {
                        if (!bSelectAll) {
                            sb.append(",");
                            sb.append(renditionColumn);
                        }
                    }
                }
            }
        }

        sb.append(" FROM " + parser.getFromClause());

        if (parser.getWhereClause() != null) {
            sb.append(" WHERE " + parser.getWhereClause());
        }

        return sb.toString();
    }

   
	/**
	 * retourne une instance de la couche si l'acces peu etre fait.
	 */
	public FeatureLayer getLayer() throws Exception {

		LocalDataProviderRef lDPRef = new LocalDataProviderRef(createDataProviderHelper());

		MapJ mapj = new MapJ();
		mapj.getLayers().addLayer(lDPRef, createTableDescHelper(), "layer");
		
		layer = (FeatureLayer) mapj.getLayers().get("layer");
		
        layer.setQueryBuilder( new IdentityQueryBuilder());
		
		layer = (FeatureLayer) mapj.getLayers().get("layer");
		mapj.getLayers().removeAll();

		return layer;
	}

	/**
	 * teste si l'acces a la couche peut etre fait.
	 */
	public void testLayer() throws Exception {
		getLayer();
	}

	protected void populateValue() throws Exception {
		// variables initialisation
		accessType = properties.getProperty("accessType");

		url = properties.getProperty("url");

        // if no url is defined then we calculte an url from the various parameters
		if (url == null) {
			url = createURLString( properties);
		}

		query = properties.getProperty("query");        

		idColumns = (String[])properties.get("idcolumns");

		renditionColumn = null;

		renditionType = RenditionType.none;

		labelRenditionColumn = null;

		labelRenditionType = RenditionType.none;

		coordSys = CoordSys.longLatDatumless;

		dimension = 2;

		user = properties.getProperty("user");

		pwd = properties.getProperty("password");

		connectionProperties = new Properties();
		
		if (user != null) {
			connectionProperties.put("user", user);
		}

		if (pwd != null) {
			connectionProperties.put("password", pwd);
		}
		
		driverClass = properties.getProperty("driver");
	}

	/**
     * construit l'url de connexion a la ressource.
     */
	public String createURLString() {
		return createURLString( properties);
	}
	
	protected String createURLString( Properties properties) {
		if (properties.getProperty("port") != null
				&& properties.getProperty("port").length() > 0) {
			port = (new Integer(properties.getProperty("port"))).intValue();
		}
		sid = properties.getProperty("instance");

		host = properties.getProperty("host");
		
        String driver = properties.getProperty("driver");
        
        return createURLString( driver, host, port+"", sid);
	}
   
    /**
     * construit l'url de connexion a la ressource selon le format configure pour le pilote.
     */
    public static String createURLString( String driver, String host, String port, String instance) {
        String sgbd = dbmsWizardConf.getString( driver + ".sgbd");
        
        String pattern = dbmsWizardConf.getString( "sgbd." + sgbd + ".urlFormat");
            
        MessageFormat format = new MessageFormat(pattern);

        return format.format( new Object[] {host, new Integer( port).toString(), instance});
    }
    

	private void buildColumnsLists(String query)
    throws Exception {
        columns = new LinkedList();
        numericColumns = new LinkedList();
        
        Connection connection = null;
        
        try {
            Class.forName( driverClass);
            if (url.indexOf( "jdbc:mipool:") != -1) {
                connection = ConnectionFactory.getConnection( url, new Properties());
            } else {
                connection = DriverManager.getConnection( url, user, pwd);
            }
            Statement statement = connection.createStatement();
            try {
                ResultSet rs = statement.executeQuery( query);
                try {
                    rs.next();

                    ResultSetMetaData rsmd = rs.getMetaData();
                    int count = rsmd.getColumnCount();
                    columns = new ArrayList( count);
                    for (int i = 0; i < count; i++) {
                        String name = rsmd.getColumnName( i + 1);
                        int type = rsmd.getColumnType( i + 1);
                        columns.add( name);
                        if (SQLUtil.isNumeric( type)) { 
                            numericColumns.add( name);
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                statement.close();
            }
        } catch (Exception e) {
            columns = null;
            numericColumns = null;
            throw e;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

	public List getSelectedColumns()
	throws Exception {

		// get all columns
		List list = new ArrayList( getColumns());
		
		// remove the extra columns that are used internaly
		list.removeAll( Arrays.asList( getExtraColumns()));
		
		SQLParser2 parser = new SQLParser2( query);
		parser.parse();

		// retrieve selected column from the request
		String[] items = (String[]) properties.get("selectedFields");
        
        if (items == null) {
            items = parser.getSelectItems();
        }

		List temp = Arrays.asList( items);
       
        	
		// remove all the columns that are not in the list
		if (temp.contains("*") == false) {
			list.retainAll( temp);
		}

		return list;
	}
    
    /**
     * retourne la liste de toute les colonnes de la requete qui doit etre analisee.
     * 
     * @return la liste de toute les colonnes de la requete qui doit etre analisee
     * 
     * @throws Exception une erreur survient lors de la lecture des colonnes
     */
    public List getColumns() 
    throws Exception {
        if (columns != null) {
            return columns;
        }

        // get all columns
        String query = buildSelect( true);

        buildColumnsLists( query);
        
        return columns;
    }

    /**
     * retourne la liste de toute les colonnes numerique de la requete qui doit etre analisee.
     * 
     * @return la liste de toute les colonnes numerique de la requete qui doit etre analisee
     * 
     * @throws Exception une erreur survient lors de la lecture des colonnes
     */
    public List getNumericColumns() 
    throws Exception {
        if (numericColumns != null) {
            return numericColumns;
        }

        // get all columns
        String query = buildSelect( true);

        buildColumnsLists( query);
        
        return numericColumns;
    }

    /**
     * methode qui recupere toutes les colonnes qui ne font pas partie du modele et 
     * qui pourrait etre ajouters si elle ne sont pas dans la requete.
     * 
     * @return un tableau de chaine de toutes les colonnes qui ne font pas partie du modele mais 
     *         qui peuvent etre utile pour la suite
     */
    protected abstract String[] getExtraColumns();
    
    /**
     * construit la helper command dont la classe est configuree pour le type d'acces donne.
     */
	public static HelperCommand createHelperCommand( String accessType)
	throws Exception {
		ResourceBundle dbmsWizardConf = AddTableWizardUtil.getConfig();
	    String helperClassName = dbmsWizardConf.getString( "accessType." + 
	            accessType + ".data.provider.helper.class");
		Class clazz = AbstractHelperCommand.class.getClassLoader().loadClass( helperClassName);

		return (HelperCommand) clazz.newInstance();
	}
	
}
