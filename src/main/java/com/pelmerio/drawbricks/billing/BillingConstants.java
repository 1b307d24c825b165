/*
 * Holds the product ids requested from the store, in the order they are queried, and the piece ids
 * whose images appear in the premium pack row.
 */
package com.pelmerio.drawbricks.billing;

import java.util.Arrays;
import java.util.List;

public abstract class BillingConstants {
    public static final String NO_ADS_ID = "no_ads";
    public static final String PREMIUM_PACK_ID = "premium_pack_1";

    public static final List<String> productIds = Arrays.asList(NO_ADS_ID, PREMIUM_PACK_ID);

    public static final List<Integer> premiumPackPieceIds = Arrays.asList(
            2154, 2204, 5505, 5652, 4851, 4611, 8809,
            7195, 9870, 1847, 3606, 4389, 3355, 6215);
}
