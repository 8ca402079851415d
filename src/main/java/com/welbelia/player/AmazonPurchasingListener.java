/*
 * Receives the Amazon purchasing service's asynchronous responses, applies them to GSPurchaseTable
 * and raises events on the game renderer. Its static maps are shared with AmazonInAppPurchase:
 * _requests ties each purchase RequestId to the item id that started it, and _receipts keeps the
 * receipt ids of consumable items until they are consumed. Table changes run inside Runnables
 * handed to threadSafeRaiseEvent, not directly in the callbacks. Creating an instance publishes it
 * as Instance, and that alone counts as initialized.
 */
package com.welbelia.player;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.welbelia.common.GSPlayerActivity;
import com.welbelia.common.GSPurchaseTable;
import com.welbelia.common.GameRenderer;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AmazonPurchasingListener implements PurchasingListener {

	private static final String TAG = "AmazonPurchasingListener";
	/**
	 * Product data keyed by SKU, filled only for SKUs that have a row in the purchase table.
	 */
	private static Map<String, Product> _items = new ConcurrentHashMap<String, Product>();
	/**
	 * These maps are concurrent because both the request methods and the service callbacks use
	 * them.
	 */
	private static Map<RequestId, String> _requests = new ConcurrentHashMap<RequestId, String>();
	/**
	 * Keyed by SKU, so each item holds one receipt, and a newer receipt for the same SKU replaces
	 * the older one.
	 */
	private static Map<String, String> _receipts = new ConcurrentHashMap<String, String>();
	private String _currentUserId = null;
	private String _currentMarketplace = null;
	private boolean _available = false;

	/**
	 * getIsInitialized checks only this field, not _available.
	 */
	public static AmazonPurchasingListener Instance;

	public AmazonPurchasingListener() {
		Instance = this;
	}

	public static boolean getIsInitialized() {
		return Instance != null;
	}

	public boolean getIsAvailable() {
		return _available;
	}

	public static boolean getIsSandboxMode() {
		return PurchasingService.IS_SANDBOX_MODE;
	}

	public static void AddRequest(RequestId requestId, String itemId) {
		_requests.put(requestId, itemId);
	}

	public static String GetReceiptId(String itemId) {
		return _receipts.get(itemId);
	}

	public static void RemoveReceiptId(String itemId) {
		_receipts.remove(itemId);
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		final UserDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			_currentUserId = response.getUserData().getUserId();
			_currentMarketplace = response.getUserData().getMarketplace();
			// _available becomes true only after a successful user data response; any other status
			// clears it.
			_available = true;
			break;

		default:
			_available = false;
			break;
		}
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();

		switch (status) {
		case SUCCESSFUL:
			final Map<String, Product> products = response.getProductData();

			gameRenderer.threadSafeRaiseEvent(new Runnable() {
				@Override
				public void run() {
					NumberFormat currencyFormat = null;
					
					for (String key : products.keySet()) {
						Product product = products.get(key);

						String productId = product.getSku();
						int row = GSPurchaseTable.GetRowForItemId(productId);
						if (row >= 0) {
							_items.put(productId, product);

							String productTitle = product.getTitle();
							// The currency format is built once from the first matched product's
							// currency and reused for every product. For example, a value of 0.99
							// in US dollars formats as "$0.99" in a US English locale.
							if (currencyFormat == null) {
								currencyFormat = NumberFormat.getCurrencyInstance();
								Currency currency = product.getPrice().getCurrency();
								currencyFormat.setCurrency(currency);
							}
							BigDecimal value = product.getPrice().getValue();
							String price = currencyFormat.format(value);

							GSPurchaseTable.SetItemName(row, productTitle);
							GSPurchaseTable.SetItemPrice(row, price);
						}
					}
					
					// The table update and the event happen once after the loop, even when no SKU
					// matched a row.
					GSPurchaseTable.UpdatePurchaseTable();
					gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataReceived", null, 0);
				}
			});
			break;

		default:
			// A failed product request clears availability and tells the game that no data is
			// coming.
			_available = false;
			gameRenderer.threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
		GameRenderer gameRenderer;

		switch (status) {
		case SUCCESSFUL:
			gameRenderer = GSPlayerActivity.Instance.getRenderer();
			gameRenderer.threadSafeRaiseEvent(new Runnable() {
				@Override
				public void run() {
					for (Receipt receipt : response.getReceipts()) {
						// Canceled receipts are skipped, so their rows keep whatever state they
						// had.
						if (!receipt.isCanceled()) {
							String productId = receipt.getSku();
							int row = GSPurchaseTable.GetRowForItemId(productId);
							if (row >= 0) {
								GSPurchaseTable.SetItemState(row, "purchased");
								// Non-consumables are reported fulfilled at once; consumables keep
								// their receipt so that consumeItem can fulfill them later.
								if (!GSPurchaseTable.IsConsumable(row)) {
									PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
								}
								else {
									_receipts.put(productId, receipt.getReceiptId());
								}
							}
						}
					}
					GSPurchaseTable.UpdatePurchaseTable();
				}
			});
			
			break;

		default:
			break;
		}
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		final GameRenderer gameRenderer = GSPlayerActivity.Instance.getRenderer();
		// Removing the entry means each RequestId is looked up only once; itemId is null for
		// requests that were not recorded through AddRequest.
		final String itemId = _requests.remove(response.getRequestId());

		gameRenderer.threadSafeRaiseEvent(new Runnable() {
			@Override
			public void run() {

				int row;
				// Defaults to "unpurchased", so a failed or cancelled request makes a pending item
				// buyable again.
				String state = "unpurchased";
				switch (response.getRequestStatus()) {
				case ALREADY_PURCHASED:
					state = "purchased";
					// ALREADY_PURCHASED has no receipt to read, so the row comes from the item id
					// recorded when the request was made.
					row = GSPurchaseTable.GetRowForItemId(itemId);
					break;
					
				case SUCCESSFUL:
					Receipt receipt = response.getReceipt();
					String productId = receipt.getSku();
					// A successful purchase takes its row from the receipt's SKU rather than from
					// the recorded item id.
					row = GSPurchaseTable.GetRowForItemId(productId);
					if (row >= 0) {
						state = "purchased";
						if (!GSPurchaseTable.IsConsumable(row)) {
							PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						}
						else {
							_receipts.put(productId, receipt.getReceiptId());
						}
					}
					break;
					
				default:
					row = GSPurchaseTable.GetRowForItemId(itemId);
					break;
				}
				
				// When no row matches, neither the table nor any event is updated.
				if (row >= 0) {
					GSPurchaseTable.SetItemState(row, state);
					GSPurchaseTable.UpdatePurchaseTable();
					if (state == "purchased") {
						// Only the "purchased" state raises the success event; every other status,
						// including cancellation, raises the failure event.
						gameRenderer.threadSafeRaiseEvent("InAppSuccess", null, 0);
					}
					else {
						gameRenderer.threadSafeRaiseEvent("InAppFailure", null, 0);
					}
				}
			}
		});
	}
}
