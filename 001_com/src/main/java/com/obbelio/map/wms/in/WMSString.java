package com.obbelio.map.wms.in;

/**
 * Internationalized strings dedicated to wms package.
 */
public interface WMSString {

  String DEFAULT_SERVER_PROPERTY = "wms.in.default_server";

  String DOM_CAPABILITIES = "dom_capabilities";

  String WMS_TABLE_SERVER = "WMSTableServer";

  /**
   * The message key for the MalformedURLException error.
   */
  String MALFORMED_URL_EXCEPTION = "MalformedURLException.error";

  /**
   * The message key for the UnknownHostException error.
   */
  String UNKNOWN_HOST_EXCEPTION = "UnknownHostException.error";

  /**
   * The message key for the ConnectException error.
   */
  String CONNECT_EXCEPTION = "ConnectException.error";

  /**
   * The message key for the FileNotFoundException error.
   */
  String FILE_NOT_FOUND_EXCEPTION = "FileNotFoundException.error";

  /**
   * The message key for the SAXParseException error.
   */
  String SAX_PARSER_EXCEPTION = "SAXParseException.error";

  String INTERNAL_SERVER_ERROR = "InternalServerError.error";

  String FORBIDDEN_EXCEPTION = "ForbiddenException.error";

  String UNAUTHORIZED_EXCEPTION = "UnauthorizedException.error";

  /**
   * The message key for any other error.
   */
  String EXCEPTION = "Exception.error";

  String NOT_SUPPORTED_VERSION_EXCEPTION = "ServerVersion.error";

  /**
   * UI update action means changes to the skin style.
   */
  String UI_ACTION_SET_STYLE = "setStyle";

  String UI_ACTION_SET_LAYERS = "setLayers";

  String UI_ACTION_SET_SELECTED_LAYER = "setSelectedLayer";

  String UI_ACTION_SET_FORMAT = "setFormat";

  String UI_ACTION_SET_BGCOLOR = "setBGColor";
  
  String UI_ACTION_SET_BACKGROUNDCOLOR = "setBackgroundColor";

  String UI_ACTION_SET_TRANSPARENT = "setTransparent";

  String UI_ACTION_SET_COORDSYS = "setCoordSys";

  String UI_ACTION_SET_FILENAME = "setFileName";

  String UI_ACTION_SET_ALL = "setAll";

}
