<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the response; every element named attributeType that has no <attr name="{attributeName}">
     gets one holding defaultValue -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="attributeType"/>
    <xsl:param name="attributeName"/>
    <xsl:param name="defaultValue"/>

    <xsl:template match="@*|text()|comment()|processing-instruction()">
        <xsl:copy/>
    </xsl:template>

    <xsl:template match="*">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <xsl:if test="local-name() = $attributeType and not(attr[@name = $attributeName])">
                <attr name="{$attributeName}"><xsl:value-of select="$defaultValue"/></attr>
            </xsl:if>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
