package com.app.connectme.chat;

import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

/**
 * Registers the Smack providers XMPPConnectService reads: delivery receipts and requests, and the
 * vCard it loads and saves.
 */
public class ServiceProvider {

	/**
	 * Call this before the connection is used, or receipts, receipt requests and vCard replies
	 * arrive without their parsed extension types.
	 */
	public static void Register_Providers(ProviderManager pm) {
		pm.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
		// The request element lives in the same namespace as the receipt, so
		// DeliveryReceipt.NAMESPACE serves both.
		pm.addExtensionProvider(DeliveryReceiptRequest.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceiptRequest.Provider());
		pm.addIQProvider("vCard", "vcard-temp", new VCardProvider());
	}
}
