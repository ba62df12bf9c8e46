<?xml version="1.0" encoding="UTF-8"?>
<!-- The address search's results (GeocodeResponseHelper's document): the details of each address found. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/GeocodeResponse">
<xsl:for-each select="GeocodedAddress">
<dl id="address{@id}"><dt>Address</dt><dd><xsl:value-of select="Address/FormattedAddress"/></dd><dt>Country</dt><dd><xsl:value-of select="Address/Country"/></dd>
<dt>Match</dt><dd><xsl:value-of select="GeocodeMatchCode"/></dd><dt>Location</dt><dd><xsl:value-of select="Location/coord/X"/>, <xsl:value-of select="Location/coord/Y"/></dd></dl>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
