/*
 * Connects the game to an in-app billing client. initGoogleClient creates one GooglePayClient and
 * registers this object as its listener, so query and purchase results come back through the three
 * on… callbacks. GetIapPrice and GetOwnedProducts start their queries on new threads, while
 * BuySomething and DoOrder call the client directly. Each callback turns its result into a named
 * message for the game, sent through SDKManager.send2Unity.
 */
package lansavan.cd.sdk.pay;

import android.app.Activity;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.pay.listener.IBillingClientListener;
import lansavan.cd.sdk.pay.result.OwnedPurchaseResult;
import lansavan.cd.sdk.pay.result.SkuPurchaseResult;
import lansavan.cd.sdk.pay.result.SkuQueryResult;
import lansavan.cd.sdk.tools.Tools;

public class PayCenter implements IBillingClientListener {
    /**
     * Created at most once. It stays null if the constructor throws, and the query methods check
     * for that. If initClient throws, the field is already set and is never retried.
     */
    private GooglePayClient mGooglePayClient;
    /**
     * Holds the last non-empty product-detail list as JSON, written and sent only by
     * onQuerySkuDetail.
     */
    private String SkuInfoBuffer ="";
    public void initGoogleClient(Activity activity) {
        if (mGooglePayClient == null) {
            try {
                mGooglePayClient = new GooglePayClient();
                mGooglePayClient.initClient(activity.getApplicationContext(), this);
            } catch  (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects a JSON array such as
     * [{"productId":"a","consumable":"2"},{"productId":"b","consumable":"1"}]: only the string "2"
     * marks a subscription, so "a" is queried as a subscription and "b" as in-app. Objects without
     * both keys are skipped. A parse error ends the loop, but the ids gathered so far are still
     * queried.
     */
    public void GetIapPrice(String data){
        final  List<String> inAppArrayList = new ArrayList<>() ;
        final  List<String> subsArrayList = new ArrayList<>() ;
        try {
            JSONArray jsonArray = new JSONArray(data);
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonobject = jsonArray.getJSONObject(i);
                if (jsonobject.has("productId")) {
                    String id = jsonobject.getString("productId");
                    if (jsonobject.has("consumable")) {
                        if (jsonobject.getString("consumable").equals("2")) {
                            subsArrayList.add(id);
                        } else {
                            inAppArrayList.add(id);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

      // Results arrive later through onQuerySkuDetail; without an initialised client nothing is
      // queried and no callback fires.
      new Thread(new Runnable() {
          @Override
          public void run() {
              if (mGooglePayClient != null) {
                  mGooglePayClient.querySkuDetail(inAppArrayList,subsArrayList);
              }
          }
      }).start();
    }

    /**
     * Requires initGoogleClient to have created the client.
     */
    public void DoOrder(String purchaseToken) {
        LogCenter.eTest("TCJ Debug-->", "do order");
        mGooglePayClient.consumeRewarded(purchaseToken);
    }

    /**
     * The result of this purchase flow is delivered to onPurchaseSku along with skuName.
     */
    public void BuySomething(String skuName, Activity activity) {
        mGooglePayClient.purchase(skuName, -1,  activity);
    }

    // Hands on a purchase reward that arrived before Unity was ready
    public void GameInitFinish() {
        if (mGooglePayClient != null) {
            mGooglePayClient.triggerRewardLogic(null);
        }
    }

    /**
     * Owned subscriptions come back through onQueryOwnedPurchase.
     */
    public void GetOwnedProducts(Activity activity) {
        if (mGooglePayClient != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mGooglePayClient.getOwnedSubs();
                }
            }).start();
        }
    }

    @Override
    public void onQuerySkuDetail(SkuQueryResult skuQueryResult) {
        try {
            // OnIapPrice is sent only for a non-empty list, so an empty result gives the game no
            // reply. Exceptions are dropped silently.
            if (skuQueryResult != null && skuQueryResult.SkuDetailList != null) {
                if (skuQueryResult.SkuDetailList.size() > 0) {
                    SkuInfoBuffer = JSON.toJSONString(skuQueryResult.SkuDetailList);
                    SDKManager.getInstance().send2Unity("OnIapPrice", SkuInfoBuffer);
                    if (Tools.isApkInDebug()) {
                        LogCenter.eTest("TCJ Debug-->",  "skuInfo = " + SkuInfoBuffer);
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onQueryOwnedPurchase(OwnedPurchaseResult ownedPurchaseResult) {
        try {
            // No subscriptions sends "empty". Otherwise only the first product id of the first
            // purchase is sent; for example, a first purchase holding ["vip_month"] sends
            // "vip_month".
            if (ownedPurchaseResult.PurchasedSubsList == null || ownedPurchaseResult.PurchasedSubsList.size() == 0 )
            {
                SDKManager.getInstance().send2Unity("OnQuerySubsProductsFinish", "empty");
                LogCenter.eTest("TCJ Debug-->", "no subs info");
            } else {
                LogCenter.eTest("TCJ Debug-->", "welcome, vip");
                String subsStr =  ownedPurchaseResult.PurchasedSubsList.get(0).getProducts().get(0);
                SDKManager.getInstance().send2Unity("OnQuerySubsProductsFinish", subsStr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Tools.isApkInDebug()) {
            for (Purchase purchase : ownedPurchaseResult.PurchasedSubsList) {
                String ownBuffer = JSON.toJSONString(purchase);
                LogCenter.eTest("TCJ Debug-->", "owned = " + ownBuffer);
            }
        }
    }

    @Override
    public void onPurchaseSku(SkuPurchaseResult  purchaseResult, String skuName) {
        try {
            // The receipt reaches the CaltaNix center only when both the receipt and the signature
            // are non-empty, but PaySuc carries the receipt to the game either way.
            if (purchaseResult.State == SkuPurchaseResult.PurchaseState.Success) {
                String sInfo = JSON.toJSONString(purchaseResult.PurchaseInfo);
                LogCenter.eTest("TCJ Debug-->", "get purchase = "+ sInfo);
                String receiptData = purchaseResult.PurchaseInfo.getOriginalJson();
                String sign = purchaseResult.PurchaseInfo.getSignature();
                if (!TextUtils.isEmpty(receiptData) && !TextUtils.isEmpty(sign)) {
                    SDKManager.getInstance().getCaltaNixCenter().sendPayInfo(receiptData, sign);
                }
                SDKManager.getInstance().send2Unity("PaySuc", receiptData);
            } else if (purchaseResult.State == SkuPurchaseResult.PurchaseState.Failed_Canceled){
                SDKManager.getInstance().send2Unity("PayCanceled");
            } else {
                SDKManager.getInstance().send2Unity("PayFailed", skuName);
            }
        } catch (Exception e) {

        }
    }
}
