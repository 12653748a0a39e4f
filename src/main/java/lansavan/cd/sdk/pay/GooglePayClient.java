/*
 * Wraps the Google Play Billing client for a game. It connects, loads product details, launches
 * purchases, and turns purchase updates into reward and owned-subscription callbacks on an
 * IBillingClientListener. Requests made before the connection is ready are queued as task types in
 * mTaskQueue and replayed once onBillingSetupFinished reports OK. Disconnects and failed queries
 * are retried on mHandler with exponentially growing delays. Product details fetched by
 * queryInAppSku and querySubsSku are cached in mGameSku, which purchase and handlePurchase read
 * later, so details must be loaded before buying. Rewards are deduplicated by a
 * product-and-purchase-time key in mRewardRecord, and initClient must run first because most
 * methods use the objects it creates.
 */
package lansavan.cd.sdk.pay;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import lansavan.cd.sdk.SDKManager;
import lansavan.cd.sdk.log.LogCenter;
import lansavan.cd.sdk.pay.listener.IBillingClientListener;
import lansavan.cd.sdk.pay.result.OwnedPurchaseResult;
import lansavan.cd.sdk.pay.result.SkuPurchaseResult;
import lansavan.cd.sdk.pay.result.SkuQueryResult;
import lansavan.cd.sdk.tools.Tools;

/**
 * 对 Google Billing 结算的封装
 */
public class GooglePayClient implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Built once in initClient with this object as both the purchase-update listener and the
     * connection listener. It stays null until then, which several methods check before using it.
     */
    private BillingClient mBillingClient = null;
    private IBillingClientListener mListener;
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * calls initClient, and every retry delay is posted to that thread.
     */
    private Handler mHandler;
    /**
     * Holds deferred work while the client is not ready; addTask and queryPurchase add a type only
     * if it is absent, so the queue holds at most one entry per type.
     */
    private Queue<PayClientTaskType> mTaskQueue;
    /**
     * Persistent set of reward keys already granted. consumeRewarded fills it and handlePurchase
     * checks it.
     */
    private RewardRecord mRewardRecord;
    /**
     * Cache of product details from successful queries; purchase and handlePurchase look products
     * up here by id.
     */
    private GameSku mGameSku;
    /** 首次查询订阅返回空时，标记已重试一次 */
    private boolean mIsTryQuerySubs;
    /**
     * Every purchased subscription seen by handlePurchase is appended here; nothing in this class
     * removes entries.
     */
    private List<Purchase> mPurchasedSubsList;
    /**
     * Becomes true once setup succeeds and the SUBSCRIPTIONS feature check returns OK; nothing
     * here sets it back to false.
     */
    private boolean mIsSubSupport;
    /**
     * Retry counters supply the exponent of the backoff delays. Each one only increases, so once
     * its cap is reached every later retry waits the maximum.
     */
    private int mReConnectedCount = 0;
    private int mReQuerySkuCount = 0;
    /**
     * Shared by the subscription and in-app owned-purchase retries, so a retry on one path
     * lengthens the next delay on the other.
     */
    private int mReQueryOwnedCount = 0;
    /**
     * Counts successful product-detail replies; the combined callback fires when this equals
     * getSupportedSkuTypeCount.
     */
    private int mQueryTypeCount = 0;
    /**
     * Last non-null id lists passed to querySkuDetail, kept so queued and retried queries can
     * reuse them.
     */
    private List<String> mInAppSkuList;
    private List<String> mSubsSkuList;
    /**
     * Guard flags that allow one subscription acknowledge and one in-app consume to be in flight
     * at a time; the response callbacks reset them.
     */
    private boolean mIsQueryingSubs;
    private boolean mIsQueryingInaApp;
    /**
     * Holds a single reward produced while SDKManager.UnityInitFlag is false. A later one replaces
     * it, and triggerRewardLogic(null) delivers and clears it.
     */
    private SkuPurchaseResult mRewardBuffer;

    /**
     * Lazy setup that is safe to repeat, since each helper is created only if missing. The
     * listener is stored only when the billing client is first built, so a second call with
     * another listener does not replace it.
     */
    public void initClient(Context context, IBillingClientListener listener) {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        if (mTaskQueue == null) {
            mTaskQueue = new LinkedList<>();
        }

        if (mRewardRecord == null) {
            mRewardRecord = new RewardRecord();
            mRewardRecord.initRewardRecord(context);
        }

        if (mGameSku == null) {
            mGameSku = new GameSku();
        }

        if (mPurchasedSubsList == null) {
            mPurchasedSubsList = new ArrayList<>();
        }

        // Any exception from building or starting the connection is swallowed, with no log and no
        // retry scheduled.
        try {
            if (mBillingClient == null) {
                mListener = listener;
                // Pending purchases are enabled, so updates may carry PENDING purchases, which
                // handlePurchase skips until they become PURCHASED.
                mBillingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
                connectBillingClient();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Marks a reward as granted by storing the key that handlePurchase checks; only the productId
     * and purchaseTime fields of the JSON are read. Missing fields or malformed JSON record
     * nothing, so the same purchase is offered as a reward again on the next update or query.
     */
    public void consumeRewarded(String info) {
        try {
            JSONObject jsonObj = new JSONObject(info);
            String purchaseTime = jsonObj.has("purchaseTime") ? jsonObj.getString("purchaseTime") : "";
            String skuId = jsonObj.has("productId") ? jsonObj.getString("productId") : "";
            if (mRewardRecord != null && !TextUtils.isEmpty(purchaseTime) && !TextUtils.isEmpty(skuId)) {
                // Example: productId coins with purchaseTime 12345 gives the key coins_12345.
                String recordKey = getRewardRecordKey(skuId, purchaseTime);
                mRewardRecord.addRecord(recordKey);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when a client exists and its connection is live; before initClient, or after a
     * failed build, it is false.
     */
    public boolean isBillingClientValid() {
        return mBillingClient != null ? mBillingClient.isReady() : false;
    }

    public boolean isSupportSub() {
        return mIsSubSupport;
    }

    /**
     * Null arguments keep the previously stored lists, which lets the queued Query_Sku task re-run
     * later with the original ids.
     */
    public void querySkuDetail(List<String> inAppSkuList, List<String> subsSkuList) {
        if (inAppSkuList != null) {
            mInAppSkuList = inAppSkuList;
        }

        if (subsSkuList != null) {
            mSubsSkuList = subsSkuList;
        }

        if (!isBillingClientValid()) {
            // 如果服务未完全启动， 则先把 querySkuDetail 添加到任务队列中
            addTask(PayClientTaskType.Query_Sku);
            return;
        }
        // The in-app and subscription queries run at the same time, and checkQuerySkuResultNew
        // merges their replies. Subscriptions are skipped unless the feature check passed.
        if (mInAppSkuList != null && mInAppSkuList.size() > 0) {
            queryInAppSku();
        }
        if (mSubsSkuList != null && mSubsSkuList.size() > 0 && mIsSubSupport) {
            querySubsSku();
        }
    }

    /**
     * Queries both in-app and subscription purchases when ready, or queues one Query_Owned task
     * when the client exists but is not connected. With no client it does nothing.
     */
    public void getOwnedSubs() {
        if (mBillingClient != null && mBillingClient.isReady()) {
            queryPurchase();
        } else if (mBillingClient != null && !mBillingClient.isReady()) {
            addTask(PayClientTaskType.Query_Owned);
        }
    }

    // 发送奖励；result 为 null 时发送缓存的奖励
    public void triggerRewardLogic(SkuPurchaseResult result) {
        // Without a listener nothing is delivered, and any buffered reward stays for a later call.
        if (mListener != null) {
            if (result == null) {
                if (mRewardBuffer != null) {
                    mListener.onPurchaseSku(mRewardBuffer, "");
                    mRewardBuffer = null;
                }
            } else {
                mListener.onPurchaseSku(result, "");
            }
        }
    }

    /**
     * 发起一次购买
     *
     * @param skuId    商品ID
     * @param offerIdx Android的SubsProduct有多个offer，可以指定需要使用的offer。
     *                 如 monthOne:monthOne_plan(0),monthOne:monthOne_plan_1(1),monthOne:monthOne_plan_2(2)。
     *                 请填入要购买的offer的数组INDEX。
     *                 当填写的值不在实际的offer的INDEX范围内，则会使用最后一个。
     * @param activity
     */
    public void purchase(String skuId, int offerIdx, Activity activity) {
        // Each early failure is reported through the listener with the state name as the message.
        // A launch that returns OK reports nothing here, because the outcome arrives later in
        // onPurchasesUpdated.
        SkuPurchaseResult result = new SkuPurchaseResult();
        // 检查结算参数是否有效
        if (!isBillingClientValid()) {
            LogCenter.e("TCJ Debug-->", "cant purchase, billingClient is not valid..");
            if (mListener != null) {
                result.State = SkuPurchaseResult.PurchaseState.Failed_ClientNotValid;
                mListener.onPurchaseSku(result, result.State.toString());
            }
            return;
        }

        // 检查 skuDetail 是否为null
        ProductDetails productDetails = mGameSku.getTargetSkuDetail(skuId);
        if (productDetails == null) {
            LogCenter.e("TCJ Debug-->", "cant purchase, skuDetail is null..");
            if (mListener != null) {
                result.State = SkuPurchaseResult.PurchaseState.Failed_SkuDetailIsNull;
                mListener.onPurchaseSku(result, result.State.toString());
            }
            return;
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        if (productDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            List<ProductDetails.SubscriptionOfferDetails> offerDetails = productDetails.getSubscriptionOfferDetails();
            // Needs at least one offer. Example with three offers: offerIdx 0 or 1 picks that
            // offer; 2 fails the strict check against size minus one but still gets offer 2
            // through the fallback; -1 or 5 also give offer 2.
            String maxIdxOfferToken = offerDetails.get(offerDetails.size() - 1).getOfferToken();
            // 如果 异常值负数 或者 >=所有项数  返回最后一项
            String defaultToken = offerIdx >= 0 && offerIdx < offerDetails.size() - 1 ? offerDetails.get(offerIdx).getOfferToken() : maxIdxOfferToken;
            productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .setOfferToken(defaultToken)
                            .build()
            );
        } else {
            // In-app products are launched without an offer token.
            productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build()
            );
        }

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();
        BillingResult billingResult = mBillingClient.launchBillingFlow(activity, billingFlowParams);

        int errorCode = billingResult.getResponseCode();
        if (errorCode != BillingClient.BillingResponseCode.OK) {
            LogCenter.e("TCJ Debug-->", String.format("cant purchase, errorCode = %d, errorMessage = %s", errorCode, billingResult.getDebugMessage()));
            if (mListener != null) {
                result.State = SkuPurchaseResult.PurchaseState.Failed_SDKError;
                mListener.onPurchaseSku(result, billingResult.getDebugMessage());
            }
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // Any exception in this callback, including one thrown by the listener, is swallowed.
        try {
            SkuPurchaseResult result = new SkuPurchaseResult();

            // The same result object is filled by each purchase of the batch in turn, so with
            // several purchases the listener may receive one object whose fields were overwritten.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(purchase, result);
                }
                // Logged after the loop whether or not any purchase was PURCHASED or rewarded.
                LogCenter.e("TCJ Debug-->", "PaySuccess!");

            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                // 用户取消购买
                if (mListener != null) {
                    result.State = SkuPurchaseResult.PurchaseState.Failed_Canceled;
                    mListener.onPurchaseSku(result, "");
                }
                LogCenter.eTest("TCJ Debug-->", "purchase canceled");
            } else {
                if (mListener != null) {
                    result.State = SkuPurchaseResult.PurchaseState.Failed_Others;
                    mListener.onPurchaseSku(result, billingResult.getDebugMessage());
                }
                LogCenter.e("TCJ Debug-->", String.format("purchase failed, errorCode = %d, errorMessage = %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Each disconnect schedules a reconnect after a growing delay instead of reconnecting at
        // once.
        reTryConnect();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        try {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Must run before the queue is drained so that the replayed Query_Sku knows
                // whether to include subscriptions.
                setSubSupportState();
                // 一次性处理队列中保留的任务
                if (mTaskQueue.size() > 0) {
                    // Each task is peeked, run, then removed. The client is now ready, so
                    // querySkuDetail and queryPurchase send their queries instead of queueing
                    // again.
                    do {
                        PayClientTaskType task = mTaskQueue.peek();
                        if (task != null) {
                            if (task == PayClientTaskType.Query_Sku) {
                                querySkuDetail(null, null);
                            } else if (task == PayClientTaskType.Query_Owned) {
                                queryPurchase();
                            }
                            mTaskQueue.poll();
                        }

                    } while (mTaskQueue.size() > 0);
                }
            } else if (Tools.isApkInDebug()) {
                // A failed setup is only logged, and only in debug builds; this branch schedules
                // no retry.
                LogCenter.eTest("TCJ Debug-->", String.format("BillingClient connected failed, errorCode = %d, message = %s", billingResult.getResponseCode(), billingResult.getDebugMessage()));
            }
        } catch (Exception e) {

        }
    }


    /**
     * Called once per successful detail reply. Null or empty lists still count toward
     * mQueryTypeCount, so the callback can fire with fewer products. Example: with subscriptions
     * supported, the in-app reply makes the count 1 and the subscription reply makes it 2, which
     * matches and sends every cached detail to onQuerySkuDetail.
     */
    private void checkQuerySkuResultNew(boolean isSubsQuery, List<ProductDetails> list) {
        if (list != null && list.size() != 0) {
            if (isSubsQuery) {
                mGameSku.setSubSku(list);
            } else {
                mGameSku.setInAppSku(list);
            }
        }

        mQueryTypeCount ++;
        if (mQueryTypeCount == getSupportedSkuTypeCount()) {
            // 查询所有方式的sku后 才回调
            if (mListener != null) {
                mListener.onQuerySkuDetail(new SkuQueryResult(mGameSku.getAllSkuList()));
            }
        }
    }

    private void connectBillingClient() {
        // startConnection is skipped when the client is already ready, so a reconnect timer that
        // fires late does not open a second connection.
        if (!mBillingClient.isReady()) {
            mBillingClient.startConnection(this);
        }
    }

    /**
     * Calls the client directly, so it must run only after setup has succeeded.
     */
    private void setSubSupportState() {
        // 在client ready的情况下判断是否有sub支持
        BillingResult subSupportResult = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        if (subSupportResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            mIsSubSupport = true;
        }
    }

    private int getSupportedSkuTypeCount() {
        // The number of detail replies checkQuerySkuResultNew waits for: 1 for in-app only, 2 when
        // subscriptions are supported.
        return isSupportSub() ? 2 : 1;
    }

    /**
     * Shared handler for new purchases from onPurchasesUpdated and for purchases found by the
     * owned-purchase queries.
     */
    private void handlePurchase(Purchase purchase, SkuPurchaseResult res) {
        if (purchase == null) {
            return;
        }
        // 仅处理已完成付款的订单，待处理(PENDING)的订单在状态变为 PURCHASED 后再发放并确认
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // 确认商品 : Purchase
        // 1、 InApp 消耗
        // 2、 Subs 非消耗，仅设置为已确认
        List<String> products = purchase.getProducts();
        // Only the first product decides the type and the reward key. A purchase whose product
        // details were never loaded keeps isSubs false and takes the in-app path.
        String firstProductId = products.get(0);
        boolean isSubs = false;
        ProductDetails skuDetails = mGameSku.getTargetSkuDetail(firstProductId);
        if (skuDetails != null && skuDetails.getProductType().equals(BillingClient.ProductType.SUBS)) {
            isSubs = true;
        }
        // Each subscription is reported to onQueryOwnedPurchase at once as a one-item list,
        // separately from the reward check below.
        if (isSubs && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            mPurchasedSubsList.add(purchase);
            OwnedPurchaseResult callbackResult = new OwnedPurchaseResult();
            callbackResult.PurchasedSubsList = new ArrayList<>();
            callbackResult.PurchasedSubsList.add(purchase);
            onOwnedProductCallBack(callbackResult);
        }

        // Example: product vip with purchaseTime 12345 gives vip_12345. Until consumeRewarded
        // stores that key, each update or owned query sends the reward again.
        String rewardKey = getRewardRecordKey(firstProductId, purchase.getPurchaseTime());
        if (mRewardRecord != null && !mRewardRecord.isRewarded(rewardKey)) {

            if (isSubs && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                res.PurchaseInfo = purchase;
      res.State = SkuPurchaseResult.PurchaseState.Success;
            } else if (!isSubs) {
                res.PurchaseInfo = purchase;
                res.State = SkuPurchaseResult.PurchaseState.Success;
            }
            // Unity 未初始化时先缓存奖励
            if (SDKManager.UnityInitFlag) {
                triggerRewardLogic(res);
            } else {
                mRewardBuffer = res;
            }
        }
        // Acknowledge or consume runs whether or not a reward was sent.
        consumePurchase(isSubs, purchase);
    }

    private void consumePurchase(boolean isSubs, Purchase purchase) {
        if (!isBillingClientValid()) {
            return;
        }

        // Subscriptions are acknowledged and kept, while in-app items are consumed so they can be
        // bought again. The branch depends on both isSubs and the flags: a subscription reaches
        // acknowledgePurchase only while no acknowledge is in flight, and any other case reaches
        // consumeAsync only while no consume is in flight.
        if (isSubs && !mIsQueryingSubs) {
            mIsQueryingSubs = true;
            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.getPurchaseToken())
                    .build();
            mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogCenter.eTest("TCJ Debug-->", "subs consume over");
                    }
                    mIsQueryingSubs = false;
                }
            });
        } else if (!mIsQueryingInaApp) {
            mIsQueryingInaApp = true;
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
            ConsumeResponseListener responseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        LogCenter.eTest("TCJ Debug-->", "inApp consume over");
                    }
                    mIsQueryingInaApp = false;
                }
            };
            mBillingClient.consumeAsync(consumeParams, responseListener);
        }

    }

    /**
     * 使用 queryProductDetailsAsync 接口查询 Google 后台配置的可售卖的应用内商品。
     * 仅获取数据即可，在购买时需要传入ProductDetails来唤起 Google 支付组件。
     */
    private void queryInAppSku() {
        // With no ids it returns before sending a request, so mQueryTypeCount is not advanced for
        // this type.
        if (mInAppSkuList == null || mInAppSkuList.size() == 0) {
            return;
        }

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : mInAppSkuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build()
            );
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // The reply arrives asynchronously. OK hands the list to the merge step, and any other
        // code schedules a delayed retry.
        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            checkQuerySkuResultNew(false, productDetailsList);
                        } else {
                            // 查询失败的错误处理
                            reTryQueryInAppSku();
                        }
                    }
                }
        );
    }

    /**
     * 参照InAPP逻辑，使用新接口 queryProductDetailsAsync。
     */
    private void querySubsSku() {
        if (mSubsSkuList == null || mSubsSkuList.size() == 0) {
            return;
        }
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String sku : mSubsSkuList) {
            productList.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build()
            );
        }
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        mBillingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult,
                                                         List<ProductDetails> productDetailsList) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // An OK reply is cached as subscription details and counted toward the
                            // combined callback.
                            checkQuerySkuResultNew(true, productDetailsList);
                        } else {
                            // 查询失败的错误处理
                            reTryQueryInAppSku();
                        }
                    }
                }
        );
    }

    private void queryPurchase() {
        // Runs both owned-purchase queries at the same time. If the client is not ready,
        // Query_Owned is queued once, following the same rule as addTask.
        if (isBillingClientValid()) {
            queryInAppPurchase();
            querySubsPurchase();
        } else {
            if (mTaskQueue != null && !mTaskQueue.contains(PayClientTaskType.Query_Owned)) {
                mTaskQueue.add(PayClientTaskType.Query_Owned);
            }
        }
    }

    /**
     * 查询InApp存档
     */
    private void queryInAppPurchase() {
        if (mBillingClient == null) {
            return;
        }

        QueryPurchasesParams queryInappPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryInappPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult, List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Each returned in-app purchase goes through handlePurchase with its
                            // own result, so purchases not yet recorded in mRewardRecord are
                            // offered as rewards again.
                            for (Purchase purchase : purchases) {
                                handlePurchase(purchase, new SkuPurchaseResult());
                            }
                        } else {
                            reTryQueryOwnedInApp();
                        }
                    }
                }
        );
    }

    /**
     * 查询Subs存档
     */
    private void querySubsPurchase() {
        if (mBillingClient == null) {
            return;
        }

        QueryPurchasesParams queryInappPurchasesParams =
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build();

        mBillingClient.queryPurchasesAsync(
                queryInappPurchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(
                            BillingResult billingResult, List<Purchase> purchases) {
                        // An OK reply has three outcomes: records present, an empty first reply,
                        // or an empty reply after the one retry.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            OwnedPurchaseResult result = new OwnedPurchaseResult();
                            // 如果已有订阅存档纪录，只处理第一条
                            if (purchases != null && purchases.size() > 0) {
                                // Only the first purchase is handled; its owned callback comes
                                // from handlePurchase when its cached details mark it a
                                // subscription.
                                Purchase purchase = purchases.get(0);
                                result.PurchasedSubsList = purchases;
                                handlePurchase(purchase, new SkuPurchaseResult());
                            } else if (mIsTryQuerySubs)
                            // 如果是第二次查询，无论结果是否有内容都回复给Unity端
                            {
                                result.PurchasedSubsList = purchases;
                                onOwnedProductCallBack(result);
                            }
                            // 如果第一次查询时没有存档纪录，则再次查询一次
                            else {
                                // Nothing here clears this flag, so only the first empty reply in
                                // the object's lifetime gets the extra retry.
                                mIsTryQuerySubs = true;
                                // 用内部重试机制指数延长
                                reTryQueryOwnedSubs();
                                LogCenter.eTest("TCJ Debug-->", "retry querySubs when first query result is empty");
                            }
                        } else {
                            reTryQueryOwnedSubs();
                        }
                    }
                }
        );
    }

    private String getRewardRecordKey(String sku, String purchaseTime) {
        // Both overloads build the same sku_time format, one from the JSON text and one from the
        // purchase's long timestamp, so the keys match when the JSON time is the plain number.
        return sku + "_" + purchaseTime;
    }

    private String getRewardRecordKey(String sku, long purchaseTime) {
        return sku + "_" + purchaseTime;
    }

    private void addTask(PayClientTaskType task) {
        // A task already queued is dropped, and so is any task added before initClient creates the
        // queue.
        if (mTaskQueue != null && !mTaskQueue.contains(task)) {
            mTaskQueue.add(task);
        }
    }

    private void onOwnedProductCallBack(OwnedPurchaseResult result) {
        if (mListener != null) {
            mListener.onQueryOwnedPurchase(result);
        }
    }

    private void reTryConnect() {
        // The delay is 2 to the power of min(3, count) seconds: 2 s after the first disconnect,
        // then 4 s, then 8 s for every later one.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectBillingClient();
            }
        }, TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(3, ++mReConnectedCount)))); // 最多到8秒，最小2秒
    }

    private void reTryQueryInAppSku() {
        // With no in-app ids nothing is scheduled. Delays run 2, 4, 8 and up to 64 seconds as the
        // counter goes from 1 to 6, then stay at 64.
        if (mInAppSkuList == null || mInAppSkuList.size() == 0) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                queryInAppSku();
            }
        }, TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, ++mReQuerySkuCount)))); // 最多到64秒，最小2秒
    }

    private void reTryQueryOwnedSubs() {
        // Used both for failed replies and for the single retry after an empty first reply.
        if (mHandler != null)
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogCenter.eTest("TCJ Debug-->", "retry query subs");
                    querySubsPurchase();
                }
            }, TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, ++mReQueryOwnedCount)))); // 最多到64秒，最小2秒
    }

    private void reTryQueryOwnedInApp() {
        // Uses mReQueryOwnedCount, the same counter as reTryQueryOwnedSubs.
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    queryInAppPurchase();
                }
            }, TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, ++mReQueryOwnedCount)))); // 最多到64秒，最小2秒
        }
    }

    /**
     * Task kinds that onBillingSetupFinished replays in queue order.
     */
    private enum PayClientTaskType {
        Query_Sku, // client未准备好时，队列中只保留一个 Query_Sku 任务
        Query_Owned, // 同理
    }
}
