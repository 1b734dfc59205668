/*
 * Lists the attributes by which model messages can be filtered, each with a display literal.
 * LITERALS holds the literals in ordinal order, so an index into that array maps straight back to
 * the constant, and DEFAULT is NONE.
 */
package de.vw.exam.client.report.manager.editors.page.modelmessage;

public enum ModelMessageFilterAttribute {
   NONE("None"),
   MODEL("Model"),
   VALUATION("Valuation");

   public final static String[] LITERALS; 
   static {
      ModelMessageFilterAttribute[] values = values();
      LITERALS = new String[values.length];
      for (int i=0; i < values.length; i++) {
         LITERALS[i] = values[i].getLiteral();
      }
   }
   
   public static final ModelMessageFilterAttribute DEFAULT = NONE;
   
   private final String literal;
   
   ModelMessageFilterAttribute(String literal) {
      this.literal = literal;
   }
   public String getLiteral() {
      return literal;
   }
   
   public static ModelMessageFilterAttribute fromLiteral(String literal) {
      for (ModelMessageFilterAttribute filterAttribute : values()) {
         if (filterAttribute.getLiteral().equals(literal)) {
            return filterAttribute;
         }
      }
      // No constant matches, which includes a null literal, since equals(null) is false.
      return null;
   }
   
  
}
