<?xml version="1.0" encoding="UTF-8"?>
<!-- Report overview: one row per group and test; a test name links to the test id (opens the test case). -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/Report">
    <html><body style="font-family:sans-serif;font-size:9pt">
      <table border="1" cellspacing="0" cellpadding="2">
        <tr><th>Name</th><th>Valuation</th><th>Comment</th><th>Final valuation</th><th>Valuation comment</th></tr>
        <xsl:for-each select="Grp|Test">
          <tr>
            <td><xsl:choose>
              <xsl:when test="self::Test"><a href="{@Id}"><xsl:value-of select="@Name"/></a></xsl:when>
              <xsl:otherwise><b><xsl:value-of select="@Name"/></b></xsl:otherwise>
            </xsl:choose></td>
            <td><xsl:value-of select="@Valuation"/></td>
            <td><xsl:value-of select="@Comment"/></td>
            <td><xsl:value-of select="@Final_Valuation"/></td>
            <td><xsl:value-of select="@ValuationComment"/></td>
          </tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
