/*
 * Prepares a style override for one feature layer and sends the browser, by redirect, to the
 * success forward with a resume URL attached. It resolves the map for mapInstanceKey against the
 * session and takes the session's current rendition, or builds a default one. It fills in any
 * missing style parts and stores the parts that suit the layer's geometry under session keys built
 * from mapInstanceKey plus layerID. The redirect passes that key as sequenceid, so the follow-up
 * ResumeStyleOverride request can find the stored parts.
 */
package com.obbelio.map.tools.layers;

import com.obbelio.map.auth.UnauthorizedException;
import com.obbelio.map.om.Brush;
import com.obbelio.map.om.Line;
import com.obbelio.map.om.Pen;
import com.obbelio.map.om.Symbol;
import com.obbelio.map.om.VisualDescription;
import com.obbelio.map.server.MapStore;
import com.obbelio.map.server.MapWrapper;
import com.obbelio.map.server.ServerProtocolString;
import com.obbelio.map.util.MapJUtil;
import com.obbelio.map.util.RenditionsCacheUtil;
import com.zalberio.dp.Geometry;
import com.zalberio.mapj.FeatureLayer;
import com.zalberio.mapj.Layers;
import com.zalberio.mapj.MapJ;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ModifyStyleOverrideAction extends Action implements
																										 ServerProtocolString
{
	private static final Log log = LogFactory.getLog( ModifyStyleOverrideAction.class );

	public ActionForward execute(ActionMapping mapping, 
															 ActionForm form, 
															 HttpServletRequest request, 
															 HttpServletResponse response
															 ) throws IOException,ServletException
	{
		String mapInstanceKey = request.getParameter( "mapInstanceKey" );
		MapWrapper mapWrapper = null;
		try {
			// MapStore checks the key against this session, and an UnauthorizedException becomes a
			// ServletException before any map work runs.
			mapWrapper = MapStore.getMapWrapper( mapInstanceKey,
																					 request.getSession() );
			request.getSession().setAttribute( "styleOverrideSet", "true" );
		} catch( UnauthorizedException ue ) {
			throw new ServletException( ue );
		}

		try {
			ActionForward actionForward;
			HttpSession session = request.getSession();
			String layerID= request.getParameter( "layerID" );
			VisualDescription vd;
			MapJ mapJ = mapWrapper.getMapJ();
			Layers layers = mapJ.getLayers();
			// If the layer is missing or is not a FeatureLayer, the Throwable handler below
			// catches the failure and rethrows it as a ServletException.
			FeatureLayer layer = (FeatureLayer)layers.get( layerID );
			int geometryType = MapJUtil.getGeometryType( layer );
			String renditionIdString = ( String )session.
				getAttribute( "renditionId" );
			vd = RenditionsCacheUtil.getVisualDescription( request.getSession(),
																										 renditionIdString );
			if( vd == null ) {
				vd = new VisualDescription();
				vd.setPen( new Pen( 1, //line style
														2, //line width
														0x00000000 ) );//line color
				vd.setBrush( new Brush( 2, //fill pattern
																0x00FFFFFF, //color of fillstyle
																0x00FFFFFF ) );//color of background
				vd.setLine( new Line( 1, //line style
															2, //line width
															0x00000000 ) );//line color
				vd.setSymbol( new Symbol( 35, //symbol style
																	0x00000000, //symbol color
																	12 ) );// symbol size
			} 
			// A cached description may lack parts, so each missing one takes the library default
			// before the geometry branches read them.
			if( vd.getSymbol() == null )
				vd.setSymbol( Symbol.getDefaultSymbol() );
			if( vd.getBrush() == null )
				vd.setBrush( Brush.getDefaultBrush() );
			if( vd.getPen() == null )
				vd.setPen( Pen.getDefaultPen() );
			if( vd.getLine() == null )
				vd.setLine( Line.getDefaultLine() );

			// The two values are joined with no separator: mapInstanceKey "m1" and layerID "7"
			// give "m17", so the attributes are "m17_pen", "m17_brush" and "m17_symbol".
			String key = mapInstanceKey + layerID;
			try {
				// Parts left by an earlier override of the same layer are dropped first, and a
				// failed removal does not stop the other two.
				session.removeAttribute( key + "_pen" );
			} catch( Exception e ) {
			}
			try {
				session.removeAttribute( key + "_brush" );
			} catch( Exception e ) {
			}
			try {
				session.removeAttribute( key + "_symbol" );
			} catch( Exception e ) {
			}
			// 2 = line geometry, 1 = point geometry, anything else is a region
			if( geometryType == Geometry.TYPE_LINE ) {
				// For lines the Line object, not a Pen, goes under the _pen key.
				if( ( vd.getLine() != null ) && 
					( session.getAttribute( key + "_pen" ) == null ) ) {
					session.setAttribute( key + "_pen", vd.getLine() );
				}
			}else if( geometryType == Geometry.TYPE_POINT ) {
				if( ( vd.getSymbol() != null ) && 
					( session.getAttribute( key + "_symbol" ) == null ) ) {
					session.setAttribute( key + "_symbol", vd.getSymbol() );
				}
			} else {
				if( ( vd.getPen() != null ) && 
					( session.getAttribute( key + "_pen" ) == null ) ) {
					session.setAttribute( key + "_pen", vd.getPen() );
				}
				if( ( vd.getBrush() != null ) && 
					( session.getAttribute( key + "_brush" ) == null ) ) {
					session.setAttribute( key + "_brush", vd.getBrush() );
				}
			}
			String base = request.getScheme() + "://"
				+ request.getHeader( "HOST" ) + request.getContextPath();
			String path = mapping.findForward( "map.tools.layers.ModifyStyleOverride.success" ).getPath();
			// The whole action value is URL-encoded so its own ?, & and = stay inside one
			// parameter; for key "m17" it decodes to
			// "/map.tools.layers.ResumeStyleOverride.do?sequenceid=m17&" plus this request's query
			// string.
			path = base + path + "?sequenceid=" + key + "&action=" + 
				URLEncoder.encode( "/" + "map.tools.layers.ResumeStyleOverride" + 
							".do?sequenceid=" + key + "&" + request.getQueryString(),"utf-8" )
				+ "&target=_self"
			  + "&mapInstanceKey=" + mapInstanceKey;
			// true makes Struts redirect the client to this absolute URL instead of forwarding
			// inside the server.
			actionForward = new ActionForward( path, true );
			if( request.getSession().getAttribute( "styleOverride" ) != null )
				request.getSession().removeAttribute( "styleOverride" );

			return actionForward;
		} catch( Throwable e ) {
			log.error(e);
			throw new ServletException( e );
		} finally {
		}
	}
}
