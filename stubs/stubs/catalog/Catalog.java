/*
 * Stand-in data: the small product catalog that both the Play Billing stand-in and the SDK's
 * server stand-in sell from. Not part of the SDK.
 */
package stubs.catalog;

import java.util.Arrays;
import java.util.List;

public final class Catalog {

    /** One product: the game's id, the Play product id, the server type (1 consumable, 2 non-consumable, 3 subscription) and its price. */
    public static final class Product {
        public final String productId;
        public final String playProductId;
        public final int productType;
        public final long priceAmountMicros;
        public final String currency;
        public final String formattedPrice;

        Product(String productId, String playProductId, int productType, long priceAmountMicros, String currency, String formattedPrice) {
            this.productId = productId;
            this.playProductId = playProductId;
            this.productType = productType;
            this.priceAmountMicros = priceAmountMicros;
            this.currency = currency;
            this.formattedPrice = formattedPrice;
        }
    }

    public static final List<Product> PRODUCTS = Arrays.asList(
            new Product("gem_60", "com.example.gem60", 1, 990000L, "USD", "$0.99"),
            new Product("gem_300", "com.example.gem300", 1, 4990000L, "USD", "$4.99"),
            new Product("month_card", "com.example.monthcard", 2, 2990000L, "USD", "$2.99"),
            new Product("vip_sub", "com.example.vipsub", 3, 9990000L, "USD", "$9.99"));

    private Catalog() {
    }

    public static Product byProductId(String productId) {
        for (Product product : PRODUCTS) {
            if (product.productId.equals(productId)) return product;
        }
        return null;
    }

    public static Product byPlayProductId(String playProductId) {
        for (Product product : PRODUCTS) {
            if (product.playProductId.equals(playProductId)) return product;
        }
        return null;
    }
}
