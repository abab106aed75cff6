/*
 * Bundles the totals of one list: an object count, four counts each paired with a price, and a
 * buying price.
 */
package app.catalog;

/**
 * Totals of one list (collection, to buy, to sell or to exchange) for a CatalogSummary.
 */
public class CollectionStats {
    public int objectCount;
    public int count1;
    public int count2;
    public int count3;
    public int count4;
    public double price1;
    public double price2;
    public double price3;
    public double price4;
    public double buyingPrice;

    /**
     * Copies its ten arguments in declaration order; the ints and doubles line up by position, so
     * swapping two of them still compiles.
     */
    public CollectionStats(int objectCount, int count1, int count2, int count3, int count4,
                           double price1, double price2, double price3, double price4, double buyingPrice) {
        this.objectCount = objectCount;
        this.count1 = count1;
        this.count2 = count2;
        this.count3 = count3;
        this.count4 = count4;
        this.price1 = price1;
        this.price2 = price2;
        this.price3 = price3;
        this.price4 = price4;
        this.buyingPrice = buyingPrice;
    }
}
