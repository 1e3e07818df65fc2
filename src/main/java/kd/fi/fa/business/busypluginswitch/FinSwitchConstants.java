/*
 * Property paths of the tax-depreciation switch.
 */
package kd.fi.fa.business.busypluginswitch;

public class FinSwitchConstants {

    /** On an asset book: whether its depreciation use is a tax one. */
    public static final String depreUseTaxdepre = "depreuse.istaxdepre";

    private FinSwitchConstants() {
    }
}
