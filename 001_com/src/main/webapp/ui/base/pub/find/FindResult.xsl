<?xml version="1.0" encoding="UTF-8"?>
<!-- The find tool's results (AdvancedSearchCommand's document): for each layer, the features found, by the values that
     matched, each leading to its zoom (zoomTo, the zoom's address for the map) in the find window's zoom frame. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:param name="zoomTo"/>
<xsl:template match="/FeatureSets">
<p>Found for <xsl:value-of select="@search"/>:</p>
<xsl:for-each select="TableFeatureSet">
<h3><xsl:value-of select="@tableName"/></h3>
<ul><xsl:for-each select="Feature">
<li><a href="{$zoomTo}&amp;zoom={zoom}&amp;centerX={point/x}&amp;centerY={point/y}" target="zoom"><xsl:for-each select="Hits/Hit"><xsl:if test="position() &gt; 1">, </xsl:if><xsl:value-of select="@attributeName"/>: <xsl:value-of select="@Value"/></xsl:for-each></a></li>
</xsl:for-each></ul>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
