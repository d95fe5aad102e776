/*
 * Holds the billing public key, read from app resources when the class loads, and the two product
 * SKU strings that BillingController matches purchases against.
 */
package rent.localcars.utils.billing;

import rent.localcars.App;
import rent.localcars.R;

public final class BillingConst {
    public static final String BILLING_BASE_64_ENCODED_PUBLIC_KEY =
            App.getAppResources().getString(R.string.billing_public_key);


    public static final String SKU_COLORED = "rent.localcars.colored_2";
    public static final String SKU_COLORED_TOP = "rent.localcars.colored_top_2";
}
