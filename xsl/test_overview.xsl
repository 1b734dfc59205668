<?xml version="1.0" encoding="UTF-8"?>
<!-- Test overview: a header row per subtest group, a row per subtest with its values in document order. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/subtests">
    <html><body style="font-family:sans-serif;font-size:9pt">
      <table border="1" cellspacing="0" cellpadding="2">
        <xsl:for-each select="//*[@NAME or (* and not(*/*))]">
          <tr>
            <xsl:choose>
              <xsl:when test="@NAME">
                <td colspan="6"><b><xsl:value-of select="@NAME"/></b> (<xsl:value-of select="@*[2]"/>)</td>
              </xsl:when>
              <xsl:otherwise>
                <xsl:for-each select="*"><td><xsl:value-of select="."/></td></xsl:for-each>
              </xsl:otherwise>
            </xsl:choose>
          </tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
