/*
 * Exercises the in-app purchase flow against a scripted billing client. It covers price queries,
 * purchases that cancel, fail or succeed, purchases made before the game reports it has started,
 * and owned-subscription checks. BillingClient keeps owned purchases in a static list, and
 * payNextFlow sets the signature the next purchase flow pays with. CGGoogleiabHelper records what
 * goes to the server. All of these are static, so each test resets them first. Prices must be
 * loaded through GetIapPrice before buying.
 */
package lansavan.cd.sdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.caltanix.sdk.payment.googleiab.CGGoogleiabHelper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.SdkTestBase;

public class PayJobsTest extends SdkTestBase {
    /**
     * In this catalogue, consumable 1 goes with the one-time products and 2 with the subscription.
     * no_such has no store entry.
     */
    private static final String PRODUCTS = "[{\"productId\":\"jbn_wand_product_1\",\"consumable\":\"1\"},"
            + "{\"productId\":\"jbn_wand_product_2\",\"consumable\":\"1\"},{\"productId\":\"no_such\",\"consumable\":\"1\"},"
            + "{\"productId\":\"jbn_weekly_subscription\",\"consumable\":\"2\"}]";

    @Before
    public void resetStore() throws Exception {
        // UnityInitFlag is static and outlives a test; clearing it puts the SDK back to before
        // GameInitFinish.
        SDKManager.UnityInitFlag = false;
        // sOwned is a private static list, reached by reflection to empty purchases left by
        // earlier tests.
        Field owned = BillingClient.class.getDeclaredField("sOwned");
        owned.setAccessible(true);
        ((List<?>) owned.get(null)).clear();
        // null leaves the next flow unpaid; the purchase test shows such a flow answering
        // PayCanceled.
        BillingClient.payNextFlow(null);
        CGGoogleiabHelper.getInstance().sent.clear();
    }

    private void startShop() throws Exception {
        sdk.GameInitFinish("{}");
        sdk.GetIapPrice(PRODUCTS, "");
        idle();
    }

    @Test
    public void pricesComeFromTheCatalogue() throws Exception {
        startShop();
        JSONArray products = new JSONArray(sent("OnIapPrice").get(0));
        // Four ids were asked for, but no_such is dropped, leaving three; this puts the
        // subscription at index 2.
        assertEquals(3, products.length());
        JSONObject first = products.getJSONObject(0);
        assertEquals("jbn_wand_product_1", first.getString("productId"));
        JSONObject price = first.getJSONObject("oneTimePurchaseOfferDetails");
        assertEquals("$0.99", price.getString("formattedPrice"));
        // Prices are in micros: $0.99 is 990000.
        assertEquals(990000, price.getLong("priceAmountMicros"));
        assertEquals("USD", price.getString("priceCurrencyCode"));
        JSONObject subs = products.getJSONObject(2);
        assertEquals("subs", subs.getString("productType"));
        // Subscription prices sit under the first offer's pricing phases rather than under
        // oneTimePurchaseOfferDetails.
        JSONObject offer = subs.getJSONArray("subscriptionOfferDetails").getJSONObject(0);
        assertEquals("jbn_weekly_subscription:weekly", offer.getString("offerToken"));
        assertEquals("$2.99", offer.getJSONObject("pricingPhases").getJSONArray("pricingPhaseList")
                .getJSONObject(0).getString("formattedPrice"));
    }

    @Test
    public void purchaseIsCanceledFailedOrPaid() throws Exception {
        startShop();
        sdk.BuySomething("jbn_wand_product_1");
        // The first buy has no paid flow set, so it is cancelled. no_such has no product details,
        // so it fails with Failed_SkuDetailIsNull.
        sdk.BuySomething("no_such");
        idle();
        assertEquals(1, sent("PayCanceled").size());
        assertEquals(Collections.singletonList("Failed_SkuDetailIsNull"), sent("PayFailed"));

        // The next flow pays and carries this signature, which must reach the server helper
        // unchanged as the second element.
        BillingClient.payNextFlow("signed-by-test");
        sdk.BuySomething("jbn_wand_product_2");
        idle();
        JSONObject receipt = new JSONObject(sent("PaySuc").get(0));
        assertEquals("jbn_wand_product_2", receipt.getString("productId"));
        assertEquals(activity.getPackageName(), receipt.getString("packageName"));
        assertEquals(0, receipt.getInt("purchaseState"));
        String[] toServer = CGGoogleiabHelper.getInstance().sent.get(0);
        // The server gets the receipt JSON as the first element, matched here through its purchase
        // token.
        assertEquals(receipt.getString("purchaseToken"), new JSONObject(toServer[0]).getString("purchaseToken"));
        assertEquals("signed-by-test", toServer[1]);
    }

    @Test
    public void purchaseBeforeGameInitIsHandedOnAfterIt() throws Exception {
        sdk.GetIapPrice(PRODUCTS, "");
        idle();
        BillingClient.payNextFlow("sig");
        sdk.BuySomething("jbn_wand_product_1");
        idle();
        // Before GameInitFinish, the paid result is held back rather than sent.
        assertTrue(sent("PaySuc").isEmpty());
        sdk.GameInitFinish("{}");
        assertEquals("jbn_wand_product_1", new JSONObject(sent("PaySuc").get(0)).getString("productId"));
        // A second GameInitFinish must not send the held purchase again.
        sdk.GameInitFinish("{}");
        assertEquals(1, sent("PaySuc").size());
    }

    @Test
    public void noOwnedSubscriptionAnswersEmptyAfterOneRetry() throws Exception {
        sdk.GetOwnedProducts();
        idle();
        // An empty first answer is not reported. Only after the delayed retry is the empty result
        // sent, as the word empty.
        assertTrue(sent("OnQuerySubsProductsFinish").isEmpty());
        // Advancing the main looper two seconds lets the delayed retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
        assertEquals(Collections.singletonList("empty"), sent("OnQuerySubsProductsFinish"));
    }

    @Test
    public void ownedSubscriptionIsRewardedUntilConfirmedAcrossLaunches() throws Exception {
        startShop();
        BillingClient.payNextFlow("sig");
        sdk.BuySomething("jbn_weekly_subscription");
        idle();
        String receipt = sent("PaySuc").get(0);
        sdk.GetOwnedProducts();
        idle();
        // An owned subscription that has not been confirmed is reported again as PaySuc on each
        // owned query.
        assertEquals(2, sent("PaySuc").size());
        sdk.DoOrder(receipt);
        sdk.GetOwnedProducts();
        idle();
        // After DoOrder confirms the receipt, the owned query still lists the subscription but
        // sends no further PaySuc.
        assertEquals(2, sent("PaySuc").size());
        assertEquals(Arrays.asList("jbn_weekly_subscription", "jbn_weekly_subscription", "jbn_weekly_subscription"),
                sent("OnQuerySubsProductsFinish"));

        // The owned purchase and its confirmation outlive a restart, so the fresh start lists the
        // subscription once and sends no reward.
        endGame();
        startGame();
        startShop();
        sdk.GetOwnedProducts();
        idle();
        assertEquals(Collections.singletonList("jbn_weekly_subscription"), sent("OnQuerySubsProductsFinish"));
        assertTrue(sent("PaySuc").isEmpty());
    }
}
