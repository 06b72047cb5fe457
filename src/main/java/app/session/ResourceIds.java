/*
 * Holds two int constants, each assigned once in the static initializer.
 */
package app.session;

public abstract class ResourceIds {
   public static final int primaryResId;
   public static final int secondaryResId;

   static {
      primaryResId = 2131296494;
      secondaryResId = 2131296613;
   }
}
