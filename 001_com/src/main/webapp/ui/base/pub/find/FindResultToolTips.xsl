<?xml version="1.0" encoding="UTF-8"?>
<!-- The find tool's results (AdvancedSearchCommand's document): the details of each feature found, its attributes. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="UTF-8"/>
<xsl:template match="/FeatureSets">
<xsl:for-each select="TableFeatureSet/Feature">
<dl id="feature{@id}"><xsl:for-each select="Attributes/Attribute"><dt><xsl:value-of select="@field"/></dt><dd><xsl:value-of select="@Value"/></dd></xsl:for-each></dl>
</xsl:for-each>
</xsl:template>
</xsl:stylesheet>
