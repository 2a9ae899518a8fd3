/*
 * Decides how an order's payment is shown and receives signed payment proofs.
 */
package cn.fennovo.api;

public interface PaymentPresentationProvider {
    String getProviderName();

    PresentationMode resolvePresentation(Order order);

    void onPaymentProof(SignedOrder proof);
}
