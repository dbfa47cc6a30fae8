/*
 * Lets the purchase handler report a purchase's result to the screen that started it.
 */
package amazoniap;

/**
 * The outcome of an Amazon purchase, told to the purchase screen.
 */
public interface PurchaseCallback {
    void onPurchaseFailed();

    void onPurchaseVerified();
}
