package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.ads.AdView;
import com.pelmerio.drawbricks.myg.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store, purchases and ads through the billing and ads stand-ins: the store has products but a
 * purchase never completes, and no ad is ever available.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xxhdpi")
public class StoreAdsJobsTest {

    // The store lists the products; buying one leaves the user unpaid
    @Test
    public void storePurchaseStaysUnpaid() {
        MainActivity main = Start.launch(null);
        AppDriver.menu(main, R.id.BTStore);
        ListView products = ShadowDialog.getLatestDialog().findViewById(R.id.productListView);
        assertEquals(2, products.getAdapter().getCount());
        products.performItemClick(products.getChildAt(1), 1, 1);
        Start.frames(main, 1);
        assertEquals(main.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(main.billingProvider.isPremiumPackPurchased() || main.billingProvider.isNoAdsPurchased());
    }

    // Purchases are read back from the store on resume
    @Test
    public void purchasesRestoredOnResume() {
        MainActivity main = Start.launch(null);
        // A flag the store doesn't back (it owns nothing here) is replaced by the store's answer.
        main.billingProvider.setNoAdsPurchased(true);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Start.frames(main, 1);
        assertFalse(main.billingProvider.isNoAdsPurchased());
    }

    // Banners and interstitials through the ads stand-in: none shows, the app goes on
    @Test
    public void adsNeverShowAndNothingWaitsForThem() {
        MainActivity main = Start.launch(null);
        // The main menu holds its banner; without a purchase it offers no upload.
        ((ViewGroup) main.findViewById(R.id.LayoutMenuButton)).getChildAt(0).performClick();
        View menu = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(menu.findViewById(R.id.adView) instanceof AdView);
        assertFalse(menu.findViewById(R.id.BTUpload).isShown());
        ShadowDialog.getLatestDialog().dismiss();

        // The buildings screen shows an unpaid user its banner instead of the community tabs.
        main.findViewById(R.id.BPlaceBuilding).performClick();
        BuildingsActivity buildings = AppDriver.started(main, BuildingsActivity.class);
        assertTrue(buildings.findViewById(R.id.banner_adView).isShown());
        assertTrue(buildings.findViewById(R.id.sorry_uploaded_label).isShown());
        assertFalse(buildings.findViewById(R.id.tabs_layout).isShown());

        // An interstitial's turn, with no ad loaded, hands straight back to what comes after it.
        boolean[] closed = {false};
        main.getInterstitialAdManager().show("building", 0, error -> closed[0] = true);
        assertTrue(closed[0]);
    }
}
