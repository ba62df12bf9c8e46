/*
 * Moves one layer or theme a step up or down in two parallel orders: the workspace Geoset, which
 * holds layers together with their ThemeLayer entries, and the MapJ render order, which is either
 * its Layers list or a parent FeatureLayer's ThemeList. process reads layerID and action and
 * dispatches through moveUp or moveDown to one of six movers. The mover is chosen by whether the
 * entry has its own MapJ layer and whether it is a ThemeLayer. Each mover picks a target slot,
 * skipping entries that ToolConfig reports as hidden, and moves the entry first in the Geoset and
 * then in the MapJ list. After a move, process returns a script that refreshes the map and reloads
 * the layer control.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.om.Geoset;
import com.obbelio.map.om.LayerInterface;
import com.obbelio.map.om.SymbolTheme;
import com.obbelio.map.om.ThemeLayer;
import com.obbelio.map.om.Workspace;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.tools.MapAction;
import com.obbelio.map.tools.display.ToolConfig;
import com.obbelio.map.tools.layers.client.LayersDialogMapToolInfo;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;
import com.zalberio.theme.OverrideTheme;
import com.zalberio.theme.Theme;
import com.zalberio.theme.ThemeList;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class MoveLayerAction extends MapAction
{
  private static final Log log = LogFactory.getLog( MoveLayerAction.class );
  private MapJ mapJ = null;
  /**
   * Passed to every ToolConfig.isVisible call, so visibility is checked for the layers dialog
   * tool.
   */
  private Class toolInfoClass = LayersDialogMapToolInfo.class;

  public static final String TRANSPARENT_OVERRIDE_THEME = "override0986325";
  public static final String TRANSPARENT_OVERRIDE_THEME_MIN =
    "overrideMin9876352";
  public static final String TRANSPARENT_OVERRIDE_THEME_MAX =
    "overrideMax075423";

  @Override
  public String process( ActionMapping mapping, 
                                   ActionForm form, 
                                   HttpServletRequest request, 
                                   HttpServletResponse response,
                                   MapWrapper mapWrapper ) 
    throws IOException,ServletException
  {
    String baseHREF= request.getScheme()
      + "://"
      + request.getHeader( "HOST" )
      + request.getContextPath()
      + "/";
    StringBuffer sb = new StringBuffer();
    String mapInstanceKey= request.getParameter( "mapInstanceKey" );
    String layer_ID= request.getParameter( "layerID" );
    // These lookups run before the try, so their failures propagate instead of being logged.
    LayerInterface li = mapWrapper.getWorkspace().getGeoset().
      findLayerByID( layer_ID );
    Geoset geoset = mapWrapper.getWorkspace().getGeoset();
    String action = request.getParameter( "action" );
    try {
      boolean refresh = false;
      // action is matched case-insensitively; any other value moves nothing, but the group cleanup
      // below still runs.
      if( "moveUp".equalsIgnoreCase( action ) ) {
        refresh = moveUp( mapWrapper, li );
      } else if( "moveDown".equalsIgnoreCase( action ) ) {
        refresh = moveDown( mapWrapper, li );
      }

      // Rebuilds layers and groups after the reorder; if isLayerContinuity reports a broken group,
      // all groups and the properties selected by a literal ".grouplayer." pattern are removed,
      // and the properties are saved.
      mapWrapper.getWorkspace().getGeoset().getLayersAndGroups( true );
      if( ! geoset.isLayerContinuity() ) {
        geoset.removeGroups();
        Map<String,String> groupProperties = mapWrapper.getWorkspace().getProperties().
          selectProperties( "\\.grouplayer\\." );
        for( String key : groupProperties.keySet() ) {
          mapWrapper.getWorkspace().getProperties().removeProperty( key );
        }
        mapWrapper.getWorkspace().saveProperties();
      }

      if( refresh ) {
        // Values go through escapeJs because they sit inside single-quoted JavaScript strings in
        // an HTML page.
        sb.append( "parent.layersRemoteScript('" + escapeJs( baseHREF +
                   "map.navigator.RefreshMap.do?mapInstanceKey=" +
                   mapInstanceKey ) +
                   "');" );
        sb.append( "layerWindow = window.open('','layer_control');" );
        sb.append( "layerWindow.reloadLayerControl('" + escapeJs( layer_ID ) + "');" );
      }
    } catch( Exception e ) {
      log.error( "", e );
    }
    return sb.toString();
  }

  @Override
  protected  String getHtmlHeader() {
    return "<html>\r\n<head></head>\r\n<body onload='parent.layersScriptLoading=false'>";
  }

  @Override
  protected String getResponseContentType( HttpServletRequest request ) {
    String userAgent= request.getHeader( "User-Agent" );
    String contentType= "text/html; charset=utf-8";
    // Agents that report Mozilla/4. without MSIE get ISO-8859-1 instead of UTF-8.
    if( userAgent != null && userAgent.indexOf( "Mozilla/4." ) != -1 && userAgent.indexOf( "MSIE" ) == -1 ) {
        contentType= "text/html; charset=iso-8859-1";
    }
    return contentType;
  }

  boolean moveUp( MapWrapper mapWrapper, LayerInterface li ) throws Exception
  {
    boolean b = false;

    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    // An entry with no MapJ layer of its own is handled as a theme in its parent's ThemeList, so
    // it must be a ThemeLayer or the cast fails; otherwise the ThemeLayer type picks the mover.
    FeatureLayer layer = ( FeatureLayer )layers.get( li.getLayerID() + "" );
    if( layer == null ) {
      b = moveThematicThemeUp( mapWrapper, ( ThemeLayer )li );
    } else if( ( layer != null ) &&
              ( li instanceof ThemeLayer ) ) {
      b = moveThematicLayerUp( mapWrapper, ( ThemeLayer )li );
    } else {
      b = moveLayerUp( mapWrapper, li );
    }
    return b;
  }
  
  boolean moveDown( MapWrapper mapWrapper, LayerInterface li ) throws Exception
  {
    boolean b = false;
    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    FeatureLayer layer = ( FeatureLayer )layers.get( li.getLayerID() + "" );
    if( layer == null ) {
      b = moveThematicThemeDown( mapWrapper, ( ThemeLayer )li );
    } else if( ( layer != null ) &&
              ( li instanceof ThemeLayer ) ) {
      b = moveThematicLayerDown( mapWrapper, ( ThemeLayer )li );
    } else {
      b = moveLayerDown( mapWrapper, li );
    }
    return b;
  }

  boolean moveThematicThemeUp( MapWrapper mapWrapper, ThemeLayer theme ) throws Exception
  {
    boolean b = false;
    MapJ mapJ = mapWrapper.getMapJ();
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    Layers layers = mapJ.getLayers();
    // A missing parent layer or an empty ThemeList ends the move with an exception, which process
    // logs.
    FeatureLayer layerParent = ( FeatureLayer )layers.
      get( theme.getParent().getLayerID() + "" );
    if( layerParent == null )
      throw new NullPointerException();
    ThemeList tl = layerParent.getThemeList();
    if( tl.size() == 0 ) {
      throw new Exception( "No thematic on layer" );
    }
    for( int i = 0; i < geoset.size(); i++ ) {
      LayerInterface li = geoset.layerAt( i );
      log.debug( "layer[" + i + "]=" + li.getName() + "," + li.getLayerID() );
    }
    for( int i = 0; i < tl.size(); i++ ) {
      Theme t = tl.elementAt( i );
      log.debug( "t[" + i + "]=" + t.getName() );
    }
    int insertIndex = -1;
    int insertIndexMapJ = -1;
    // Walks the ThemeList toward index 0 and takes the first visible theme, or index 0. Example:
    // for themes [a, b(hidden), c], moving c checks b (hidden), then takes a, so c moves to
    // position 0. A theme already at 0 leaves both indexes at -1, and the method returns false.
    for( int k = indexOfTheme( theme.getLayerID() + "", tl ) - 1;
         k >= 0;
         k-- ){
      Theme t = tl.elementAt( k );
      boolean liVisible = ToolConfig.isVisible( t.getName(), toolInfoClass,
                                                workspace );
      if( liVisible || ( k == 0 ) ) {
        LayerInterface li = geoset.findLayerByID( t.getName() );
        insertIndex = geoset.getIndex( li );
        insertIndexMapJ = indexOfTheme( t.getName(), tl );
        break;
      }
    }
    if( insertIndex == -1 ) {
      return false;
    }
    if( insertIndexMapJ == -1 ) {
      return false;
    }
    
    // The Geoset move happens first, and the ThemeList index is then read again before the second
    // move.
    int oldPosition = geoset.getIndex( theme );
    geoset.move( oldPosition, insertIndex );
    oldPosition = indexOfTheme( theme.getLayerID() + "", tl );
    tl.move( oldPosition, insertIndexMapJ );

    return true;
  }

  boolean moveThematicLayerUp( MapWrapper mapWrapper, ThemeLayer theme ) throws Exception
  {
    boolean b = false;
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    int layerToMoveIndex = geoset.getIndex( theme );
    // A theme layer at the last Geoset index is left in place, and the method returns false.
    if( layerToMoveIndex == geoset.size() -1 )
      return false;
    for( int i = 0; i < geoset.size(); i++ ) {
      LayerInterface li = geoset.layerAt( i );
      log.debug( "layer[" + i + "]=" + li.getName() );
    }
    int insertIndex = -1;
    int insertIndexMapJ = -1;
    // Only the run of ThemeLayers directly before this one is searched; a non-theme entry ends the
    // search with no target, and the method returns false.
    for( int k = layerToMoveIndex -1 ; k >= 0; k-- ) {
      LayerInterface li = geoset.layerAt( k );
      if( !( li instanceof ThemeLayer) ) {
        break;
      }
      boolean liVisible = ToolConfig.isVisible( li.getLayerID(), toolInfoClass,
                                                workspace );
      if( liVisible || ( k == 0 ) ) {
        insertIndex = geoset.getIndex( li );
        insertIndexMapJ = layers.indexOf( li.getLayerID() + "" );
        break;
      }
    }
    
    if( insertIndex == -1 ) {
      return false;
    }
    if( insertIndexMapJ == -1 ) {
      return false;
    }
    
    int oldPosition = geoset.getIndex( theme );
    geoset.move( oldPosition, insertIndex );
    oldPosition = layers.indexOf( theme.getLayerID() + "" );
    layers.move( oldPosition, insertIndexMapJ );
    
    return true;

  }
  
  boolean moveLayerUp( MapWrapper mapWrapper, LayerInterface table ) throws Exception
  {
    boolean b = false;
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    int layerToMoveIndex = geoset.getIndex( table );

    
    // At index 0 there is nothing above to move past.
    if( layerToMoveIndex == 0 )
      return false;
    for( int i = 0; i < geoset.size(); i++ ) {
      LayerInterface li = geoset.layerAt( i );
      log.debug( "layer[" + i + "]=" + li.getName() );
    }
    // The layer moves together with the ThemeLayers directly before it in the Geoset, which are
    // collected nearest first.
    List list = new LinkedList();
    list.add( table );
    for( int i = layerToMoveIndex - 1 ; i >= 0; i-- ) {
      LayerInterface li = geoset.layerAt( i );
      if( !( li instanceof ThemeLayer) ) {
        break;
      }
      list.add( li );
    }

    int insertIndex = -1;
    int insertIndexMapJ = -1;
    // Steps over the layer's own theme run to the entry just above it; if that run reaches index
    // 0, li stays a ThemeLayer and the assertion throws.
    int k = layerToMoveIndex - 1;
    LayerInterface li = geoset.layerAt( k );
    if( li instanceof ThemeLayer ) {
      // Move to top of the theme list.
      k = indexOfTopMostTheme( geoset, k );
      if( k > 0 ) {
        k--;
        li = geoset.layerAt( k );
      }
    }
    assertTrue( !( li instanceof ThemeLayer ) );
    
    // Example: for Geoset [A, tB, B], moving B gives list [B, tB], and k goes from 1 to 0 with li
    // = A. Then indexOfTopMostTheme(geoset, -1) returns -1, so insertIndex is 0 and
    // insertIndexMapJ is A's MapJ index.
    for( ; k >= 0; k-- ) {
      boolean liVisible = ToolConfig.isVisible( li.getLayerID(), toolInfoClass,
                                                workspace );
      if( liVisible || ( k == 0 ) ) {
        // If the chosen layer has ThemeLayers directly above it, the slot goes to the top of that
        // run; a ThemeLayer at the slot is replaced by its parent to find the MapJ index.
        int l = indexOfTopMostTheme( geoset, k - 1 );
        if( l != -1 ) {
          k = l;
        }
        insertIndex = k;
        LayerInterface parent = geoset.layerAt( k );
        if( parent instanceof ThemeLayer )
          parent = ( ( ThemeLayer )parent ).getParent();
        insertIndexMapJ = layers.indexOf( parent.getLayerID() + "" );
        break;
      }
      // Otherwise the next entry up is tested, even a ThemeLayer, whose visibility is looked up by
      // its own ID.
      li = geoset.layerAt( k - 1 );
    }
    
    if( insertIndex == -1 ) {
      return false;
    }
    
    // Every entry goes to the same insertIndex, the layer first and then its themes from nearest
    // to farthest; only entries with their own FeatureLayer also move in MapJ.
    for( int j = 0; j < list.size(); j++ ) {
      LayerInterface layerI = ( LayerInterface )list.get( j );
      int oldPosition = geoset.getIndex( layerI );
      geoset.move( oldPosition, insertIndex );
      FeatureLayer layer = ( FeatureLayer )layers.get( layerI.getLayerID() +
                                                       "" );
      if( layer != null ) {
        oldPosition = layers.indexOf( layerI.getLayerID() + "" );
        layers.move( oldPosition, insertIndexMapJ );
      }
    }
    b = true;
    return b;
  }

  boolean moveThematicThemeDown( MapWrapper mapWrapper, ThemeLayer theme ) throws Exception
  {
    boolean b = false;
    MapJ mapJ = mapWrapper.getMapJ();
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    Layers layers = mapJ.getLayers();
    FeatureLayer layerParent = ( FeatureLayer )layers.
      get( theme.getParent().getLayerID() + "" );
    if( layerParent == null )
      throw new NullPointerException();
    ThemeList tl = layerParent.getThemeList();
    if( tl.size() == 0 ) {
      throw new Exception( "No thematic on layer" );
    }
    for( int i = 0; i < geoset.size(); i++ ) {
      LayerInterface li = geoset.layerAt( i );
      log.debug( "layer[" + i + "]=" + li.getName() + "," + li.getLayerID() );
    }
    for( int i = 0; i < tl.size(); i++ ) {
      Theme t = tl.elementAt( i );
      log.debug( "t[" + i + "]=" + t.getName() );
    }
    int insertIndex = -1;
    int insertIndexMapJ = -1;
    // Walks toward the end of the ThemeList and stops with no target at the first OverrideTheme;
    // otherwise the first visible theme, or the last one, becomes the slot.
    for( int k = indexOfTheme( theme.getLayerID() + "", tl ) + 1;
         k < tl.size();
         k++ ){
      Theme t = tl.elementAt( k );
      if( t instanceof OverrideTheme ) {
        break;
      }
      boolean liVisible = ToolConfig.isVisible( t.getName(), toolInfoClass,
                                                workspace );
      if( liVisible || ( ( k+1 ) == tl.size() ) ) {
        LayerInterface li = geoset.findLayerByID( t.getName() );
        insertIndex = geoset.getIndex( li );
        insertIndexMapJ = indexOfTheme( t.getName(), tl );
        break;
      }
    }
    if( insertIndex == -1 ) {
      return false;
    }
    if( insertIndexMapJ == -1 ) {
      return false;
    }
    
    int oldPosition = geoset.getIndex( theme );
    geoset.move( oldPosition, insertIndex );
    oldPosition = indexOfTheme( theme.getLayerID() + "", tl );
    tl.move( oldPosition, insertIndexMapJ );

    return true;
  }

  /**
   * Compares each theme name with a layer ID and returns the first match; a missing name throws
   * IndexOutOfBoundsException instead of returning -1.
   */
  int indexOfTheme( String layerID, ThemeList list )
  {
    for( int i = 0; i < list.size(); i++ ) {
      if( list.elementAt(i).getName().equals( layerID ) ) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException();
  }

  boolean moveThematicLayerDown( MapWrapper mapWrapper, ThemeLayer theme ) throws Exception
  {
    boolean b = false;
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    int layerToMoveIndex = geoset.getIndex( theme );
    if( layerToMoveIndex == geoset.size() - 1 )
      return false;
    for( int i = 0; i < geoset.size(); i++ ) {
      LayerInterface li = geoset.layerAt( i );
      log.debug( "layer[" + i + "]=" + li.getName() );
    }
    int insertIndex = -1;
    int insertIndexMapJ = -1;
    // Only SymbolTheme entries directly after this one are candidates; any other entry ends the
    // search, and the method returns false.
    for( int k = layerToMoveIndex + 1;
         k < geoset.size();
         k++ ) {
      LayerInterface li = geoset.layerAt( k );
      if( !( li instanceof SymbolTheme ) ) {
        break;
      }
      boolean liVisible = ToolConfig.isVisible( li.getLayerID(), toolInfoClass,
                                                workspace );
      if( liVisible || ( k+1 == geoset.size() ) ) {
        insertIndex = geoset.getIndex( li );
        insertIndexMapJ = layers.indexOf( li.getLayerID() + "" );
        break;
      }
    }
    
    if( insertIndex == -1 ) {
      return false;
    }
    if( insertIndexMapJ == -1 ) {
      return false;
    }
    
    int oldPosition = geoset.getIndex( theme );
    geoset.move( oldPosition, insertIndex );
    oldPosition = layers.indexOf( theme.getLayerID() + "" );
    layers.move( oldPosition, insertIndexMapJ );
    
    return true;
  }
  
  boolean moveLayerDown( MapWrapper mapWrapper, LayerInterface table ) throws Exception
  {
    boolean b = false;
    Workspace workspace = mapWrapper.getWorkspace();
    Geoset geoset = workspace.getGeoset();
    MapJ mapJ = mapWrapper.getMapJ();
    Layers layers = mapJ.getLayers();
    int layerToMoveIndex = geoset.getIndex( table );

    if( layerToMoveIndex == geoset.size() - 1 )
      return false;

    List list = new LinkedList();
    list.add( table );
    // Collects the layer's own ThemeLayers directly before it, as moveLayerUp does.
    for( int i = layerToMoveIndex - 1 ; i >= 0; i-- ) {
      LayerInterface li = geoset.layerAt( i );
      if( !( li instanceof ThemeLayer) ) {
        break;
      }
      list.add( li );
    }

    int insertIndex = -1;
    int insertIndexMapJ = -1;
    int k = layerToMoveIndex + 1;
    LayerInterface li = null;
    // Skips the ThemeLayers that follow; if the Geoset ends inside that run, li is still a
    // ThemeLayer and the assertion throws.
    for( ;
         k < geoset.size();
         k++ ) {
      li = geoset.layerAt( k );
      if( !( li instanceof ThemeLayer ) ) {
        break;
      }
    }
    assertTrue( !( li instanceof ThemeLayer ) );
    // The first visible entry from here on, or the last entry, is the target; a ThemeLayer target
    // is replaced by its parent, whose Geoset and MapJ indexes give the slot.
    while( k < geoset.size() ) {
      li = geoset.layerAt( k );
      boolean liVisible = ToolConfig.isVisible( li.getLayerID(), toolInfoClass,
                                                workspace );
      if( liVisible || ( k+1 == geoset.size() ) ) {
        LayerInterface parent = geoset.layerAt( k );
        if( parent instanceof ThemeLayer )
          parent = ( ( ThemeLayer )parent ).getParent();
        int index = geoset.getIndex( parent );
        insertIndex = index;
        insertIndexMapJ = layers.indexOf( parent.getLayerID() + "" );
        break;
      }
      k++;
    }
    assertTrue( insertIndex != -1 );
    assertTrue( insertIndexMapJ != -1 );
    // Moves the entries in reverse list order, the farthest theme first and the layer last, each
    // to the same insertIndex.
    for( int l = list.size() - 1; l >= 0; l-- ) {
      LayerInterface layerI = ( LayerInterface )list.get( l );
      int oldPosition = geoset.getIndex( layerI );
      geoset.move( oldPosition, insertIndex );
      FeatureLayer layer = ( FeatureLayer )layers.get( layerI.getLayerID() + "" );
      if( layer != null ) {
        oldPosition = layers.indexOf( layerI.getLayerID() + "" );
        layers.move( oldPosition, insertIndexMapJ );
      }
    }
    b = true;
    return b;
  }

  //throws IndexOutOfBoundsException
  int indexOfTopMostTheme( Geoset geoset, int startpos )
  {
    // Returns the index of the first ThemeLayer in the run that contains startpos. It returns 0 if
    // that run reaches the start, -1 if startpos is not a ThemeLayer, and a negative startpos
    // unchanged. Example: for [A, t1, t2, B] with startpos 2, t1 is a theme and A is not, so the
    // result is 1.
    if( startpos < 0 ) {
      return startpos;
    }
    LayerInterface li = geoset.layerAt( startpos );
    if( !( li instanceof ThemeLayer ) ) {
      return -1;
    }
    for( int i = startpos; li instanceof ThemeLayer; i-- ) {
      if( (i-1) < 0 ) {
        return 0;
      }
      li = geoset.layerAt( i - 1 );
      if( !( li instanceof ThemeLayer ) ) {
        return i;
      }
    }
    throw new IndexOutOfBoundsException();
  }
  private static String escapeJs( String s ) {
    String value = String.valueOf( s );
    StringBuilder out = new StringBuilder( value.length() );
    for( int i = 0; i < value.length(); i++ ) {
      char c = value.charAt( i );
      if( c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<' ||
          c == '>' || c == '&' || c == '/' || c == '\u2028' || c == '\u2029' ) {
        out.append( String.format( "\\u%04x", ( int )c ) );
      } else {
        out.append( c );
      }
    }
    return out.toString();
  }

  /**
   * Turns a broken invariant into a RuntimeException, which process catches and logs.
   */
  private void assertTrue( boolean b ) {
    if( !b ) {
      throw new RuntimeException( "Assertion failed" );
    }
  }
}
