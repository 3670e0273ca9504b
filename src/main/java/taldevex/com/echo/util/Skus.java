/*
 * Holds four product SKU strings, one each for week, one, three and twelve month terms, visible
 * only within this package.
 */
package taldevex.com.echo.util;

class Skus {

    /**
     * SKUs for the product.
     */
    final static String mSkuId0 = "sku_id_echo_week";
    final static String mSkuId1 = "sku_id_echo_one_month";
    final static String mSkuId2 = "sku_id_echo_three_month";
    final static String mSkuId3 = "sku_id_echo_twelve_month";

}
