<?xml version="1.0" encoding="UTF-8"?>
<!-- Copies the response and adds the CSRF token to its root element as <attr name="csrftoken"> -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
    <xsl:param name="csrfTokenValue"/>

    <xsl:template match="@*|node()">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
        </xsl:copy>
    </xsl:template>

    <xsl:template match="/*">
        <xsl:copy>
            <xsl:apply-templates select="@*|node()"/>
            <attr name="csrftoken"><xsl:value-of select="$csrfTokenValue"/></attr>
        </xsl:copy>
    </xsl:template>
</xsl:stylesheet>
