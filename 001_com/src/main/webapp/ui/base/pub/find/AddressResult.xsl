<?xml version="1.0" encoding="UTF-8"?>
<!-- The address search's results (GeocodeResponseHelper's document): the addresses found, each leading to its zoom (zoomTo,
     the zoom's address for the map, at the zoom given) in the find window's zoom frame. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:param name="zoomTo"/>
<xsl:param name="zoom"/>
<xsl:template match="/GeocodeResponse">
<ul><xsl:for-each select="GeocodedAddress">
<li><a href="{$zoomTo}&amp;zoom={$zoom}&amp;centerX={Location/coord/X}&amp;centerY={Location/coord/Y}" target="zoom"><xsl:value-of select="normalize-space(concat(Address/Number, ' ', Address/Street))"/>, <xsl:value-of select="Address/City"/>, <xsl:value-of select="normalize-space(concat(Address/Region, ' ', Address/PostalCode))"/></a></li>
</xsl:for-each></ul>
</xsl:template>
</xsl:stylesheet>
