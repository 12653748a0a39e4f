/*
 * Tracks the Play Billing product details for two kinds of products, consumable in-app items and
 * subscriptions, alongside fixed default id lists built by the constructor. The two details lists
 * start null until setInAppSku and setSubSku are called. The lookup methods read whichever lists
 * have been set and treat a null or empty list as having no products.
 */
package lansavan.cd.sdk.pay;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

public class GameSku {

    // 默认的 in-app sku id
    private List<String> mDefaultInAppList;
    // 默认的 sub sku id
    private List<String> mDefaultSubList;

    //实际可用的 SkuDetail列表
    private List<ProductDetails> mInAppSkuList;

    //实际可用的 subSkuDetail列表
    private List<ProductDetails> mSubSkuList;

    public GameSku(){

        //Consumable的sku id
        if(mDefaultInAppList == null) {
            mDefaultInAppList = new ArrayList<>();
            mDefaultInAppList.add("jbn_wand_product_1");
            mDefaultInAppList.add("jbn_wand_product_2");
            mDefaultInAppList.add("jbn_wand_product_3");
            mDefaultInAppList.add("jbn_wand_product_4");
            mDefaultInAppList.add("jbn_wand_product_5");
        }

        //subscription的sku id
        if(mDefaultSubList == null){
            mDefaultSubList = new ArrayList<>();
            mDefaultSubList.add("jbn_weekly_subscription");
            mDefaultSubList.add("jbn_monthly_subscription");
            mDefaultSubList.add("jbn_yearly_subscription");

        }

    }

    /**
     * 设置可用的Consumable sku列表
     */
    public void setInAppSku(List<ProductDetails> inAppSkuList){
        // Stores the caller's list reference as is, so later changes to that list show up in
        // getAllSkuList and getTargetSkuDetail.
        mInAppSkuList = inAppSkuList;
    }

    /**
     * 设置可用的 subscription sku列表
     */
    public void setSubSku(List<ProductDetails> subSkuList){
        mSubSkuList = subSkuList;
    }

    /**
     * 返回所有可用的sku id详细信息列表
     */
    public List<ProductDetails> getAllSkuList(){
        // Builds a new list on each call, with in-app details first and then subscriptions; it
        // returns an empty list, never null, when neither list is set.
        List<ProductDetails> allList = new ArrayList<>();

        if(mInAppSkuList != null && mInAppSkuList.size() > 0){
            allList.addAll(mInAppSkuList);
        }

        if(mSubSkuList != null && mSubSkuList.size() > 0){
            allList.addAll(mSubSkuList);
        }

        return allList;
    }

    /**
     * 根据sku id返回SkuDetails详细信息
     */
    public ProductDetails getTargetSkuDetail(String skuid) {
        // Consumables are searched before subscriptions, so if an id appears in both lists the
        // in-app entry wins. A null skuid or an id with no match returns null.
        if (mInAppSkuList != null && mInAppSkuList.size() > 0) {
            for (int i = 0; i < mInAppSkuList.size(); i++) {
                ProductDetails detail = mInAppSkuList.get(i);
                if (detail.getProductId().equals(skuid)) {
                    return detail;
                }
            }
        }

        if (mSubSkuList != null && mSubSkuList.size() > 0) {
            for (int i = 0; i < mSubSkuList.size(); i++) {
                ProductDetails detail = mSubSkuList.get(i);
                if (detail.getProductId().equals(skuid)) {
                    return detail;
                }
            }
        }

        return null;
    }
}
