package billing;

/**
 * Stands in for the app store's billing service, which can't be had here. It always answers
 * unpaid; only a test in this package may set paid.
 */
public class BillingService {
    static boolean paid = false;

    public boolean purchase(String productId) {
        return paid;
    }
}
