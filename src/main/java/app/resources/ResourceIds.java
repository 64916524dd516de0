/*
 * Holds one static integer resource identifier, read statically without instantiation.
 */
package app.resources;

public abstract class ResourceIds{
    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static int resourceId = 2131165273;

}
