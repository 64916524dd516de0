/*
 * Holds integer drawable resource identifiers as public static fields that other code reads
 * through the class name. The class is abstract and declares nothing but these fields.
 */
package app.resources;

public abstract  class DrawableIds {
    /**
     * None of these fields is final, so each value can be reassigned at run time and is not a
     * compile-time constant inlined into the code that reads it.
     */
    public static int drawable_7f080027 = 2131230759;

    public static int drawable_7f080028 = 2131230760;

    public static int drawable_7f080029 = 2131230761;

    public static int drawable_7f08002c = 2131230764;

    public static int drawable_7f08002d = 2131230765;

    public static int drawable_7f08002f = 2131230767;

    public static int drawable_7f080049 = 2131230793;

    public static int drawable_7f08004f = 2131230799;

    public static int drawable_7f080050 = 2131230800;

    public static int drawable_7f080052 = 2131230802;

    public static int drawable_7f08005f = 2131230815;

    public static int drawable_7f080090 = 2131230864;

    public static int drawable_7f080094 = 2131230868;

    public static int drawable_7f080096 = 2131230870;

    public static int drawable_7f08009b = 2131230875;

    public static int drawable_7f0800b0 = 2131230896;

    public static int drawable_7f0800b4 = 2131230900;

}
