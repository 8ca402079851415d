/*
 * Connects the game's purchase calls to the Amazon purchasing service. Requests go out through
 * PurchasingService, and results come back later to AmazonPurchasingListener, which updates
 * GSPurchaseTable and raises renderer events. Each request method first checks that a listener
 * instance exists, and that happens only when the constructor registered one. An item's table
 * state moves from "unpurchased" to "pending" here, then to "purchased" in the listener, and back
 * to "unpurchased" when a consumable is consumed. consumeItem needs a receipt id that the listener
 * stores, so a purchase or restore must finish first.
 */
package com.welbelia.player;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.RequestId;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;
import com.welbelia.common.IGSIAPProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AmazonInAppPurchase implements IGSIAPProvider {

	/**
	 * A listener is registered only when GameCircleSupported is true; otherwise no listener
	 * instance exists, getIsInitialized stays false, and every request method below does nothing
	 * or reports failure.
	 */
	public AmazonInAppPurchase() {
		if (GSPlayerActivity.Instance.GameCircleSupported()) {
			PurchasingService.registerListener(
					GSPlayerActivity.Instance.getApplicationContext(),
					new AmazonPurchasingListener());
		}
	}

	public void onResume() {
		// On each resume, asks for the current user's data; the listener's reply sets or clears
		// its availability flag.
		PurchasingService.getUserData();
	}

	public void onDestroy() {

	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	protected static final String _LogTag = "GSInAppPurchase";

	public boolean getIsInitialized() {
		return AmazonPurchasingListener.getIsInitialized();
	}

	/**
	 * Returns the request id as a string, or null when not initialized, in which case the failure
	 * event is raised at once.
	 */
	public String oldPurchase(String itemID) {
		String response = null;
		if (getIsInitialized()) {
			Log.i(_LogTag, "initiating purchase of " + itemID);
			response = PurchasingService.purchase(itemID).toString();
		} else {
			Log.e(_LogTag, "purchase failed: itemID=" + itemID
					+ ", reason=not initialized");
			onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
		}
		return response;
	}

	public void oldRestorePurchases() {
		if (getIsInitialized()) {
			Log.i(_LogTag, "initiating restore purchases");
			// Passing true asks for the full purchase history rather than only the changes since
			// the last request.
			PurchasingService.getPurchaseUpdates(true);
		} else {
			Log.e(_LogTag, "restore purchases failed: reason=not initialized");
			onAmazonInAppPurchaseFinished(PurchaseResult.FAIL);
		}
	}

	@Override
	public void buyItem(String itemId) {
		if (getIsInitialized()) {
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			// Only unpurchased items start a purchase, which blocks a second request while one is
			// pending.
			if (row >= 0 && "unpurchased".equals(GSPurchaseTable.GetItemState(row))) {
				GSPurchaseTable.SetItemState(row, "pending");
				GSPurchaseTable.UpdatePurchaseTable();
				RequestId requestId = PurchasingService.purchase(itemId);
				// The listener's purchase response carries only the RequestId, so this map is how
				// it finds the item and its table row.
				AmazonPurchasingListener.AddRequest(requestId, itemId);
			}
		}
	}

	@Override
	public void consumeItem(String itemId) {
		if (getIsInitialized()) {
			int row = GSPurchaseTable.GetRowForItemId(itemId);
			String receipt = AmazonPurchasingListener.GetReceiptId(itemId);
			if (receipt != null && row >= 0 && GSPurchaseTable.IsConsumable(row)) {
				// The receipt is removed before fulfillment is reported, so a repeated consumeItem
				// call finds no receipt and does nothing.
				AmazonPurchasingListener.RemoveReceiptId(itemId);
				PurchasingService.notifyFulfillment(receipt, FulfillmentResult.FULFILLED);
				// Going back to "unpurchased" lets buyItem start a new purchase of the same
				// consumable.
				GSPurchaseTable.SetItemState(row, "unpurchased");
				GSPurchaseTable.UpdatePurchaseTable();
			}
		}
	}

	@Override
	public void requestPurchaseData(String[] itemIds) {
		if (getIsInitialized()) {
			Set<String> items = new HashSet<String>(Arrays.asList(itemIds));
			PurchasingService.getProductData(items);
		}
		else {
			// With no listener, the game is told right away that no data will arrive.
			GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
		}
	}

	@Override
	public void restorePurchases() {
		if (getIsInitialized()) {
			// Passing false asks only for changes since the last request; the receipts are handled
			// in onPurchaseUpdatesResponse.
			PurchasingService.getPurchaseUpdates(false);
		}
	}

	public static void onAmazonInAppPurchaseFinished(PurchaseResult result) {
		onAmazonInAppPurchaseFinished(result, null);
	}

	/**
	 * Maps each result to a named renderer event; only RESTORED passes data, with its length as
	 * the count.
	 */
	public static void onAmazonInAppPurchaseFinished(PurchaseResult result, String[] data) {
		final GameRenderer gameRenderer = GSPlayerActivity.Instance
				.getRenderer();
		switch (result) {
		case SUCCESS:
			gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
			break;
		case RESTORED:
			gameRenderer.threadSafeRaiseEvent("InAppRestore", data, data.length);
			break;
		case FAIL:
			gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
			break;
		case CANCEL:
			gameRenderer.threadSafeRaiseEvent("InAppCancelled", null, 0);
			break;
		default:
			break;
		}
	}
}
