<?xml version="1.0" encoding="UTF-8"?>
<!-- Test overview and test comparison: the compared files (legende), a header row per Group, a row per subtest with its label, valuations, comments and values, items joined by " | ". -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/subtests">
    <html><body style="font-family:sans-serif;font-size:9pt">
      <table border="1" cellspacing="0" cellpadding="2">
        <tr><th>Label</th><th>Valuation</th><th>Comment</th><th>Final valuation</th><th>Valuation comment</th><th>Values</th></tr>
        <xsl:for-each select="//legende|//Group|//CommentSubtest|//SimpleSubtest|//NewSubtest|//FreeSubtest|//TableSubtest">
          <tr>
            <xsl:choose>
              <xsl:when test="@NAME">
                <td colspan="6"><b><xsl:value-of select="@NAME"/></b> (<xsl:value-of select="@*[2]"/>)</td>
              </xsl:when>
              <xsl:when test="self::legende">
                <td colspan="6"><xsl:value-of select="file1"/> | <xsl:value-of select="file2"/></td>
              </xsl:when>
              <xsl:otherwise>
                <td><xsl:value-of select="Label"/></td>
                <td><xsl:value-of select="Valuation"/></td>
                <td><xsl:value-of select="Comment"/></td>
                <td><xsl:value-of select="Final_Valuation"/></td>
                <td><xsl:value-of select="ValuationComment"/></td>
                <td><xsl:for-each select="Actual_Value|Rated_Value|Dimension|SubTestItems/SubTestItem">
                  <xsl:if test="position() &gt; 1"> | </xsl:if><xsl:value-of select="."/>
                </xsl:for-each></td>
              </xsl:otherwise>
            </xsl:choose>
          </tr>
        </xsl:for-each>
      </table>
    </body></html>
  </xsl:template>
</xsl:stylesheet>
