package com.obritra;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obritra.game.AppVars;

import java.io.File;
import java.io.FileWriter;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Receives every purchase-flow result from the billing client as its PurchasesUpdatedListener and
 * forwards outcomes to native code through OriginJNIFunctions.
 */
public class FMBilling implements PurchasesUpdatedListener {
	private static final String TAG = "billing";
	private static final String BUG_REPORT_TAG = "android store java: ";
	
	private BillingClient billingClient;

	private boolean needToQueryPurchasesWhenConnected = false;
	private boolean requestedProductsObtained = false;
	private boolean handlePendingPurchasesWhenRequestedProducts = false;
	
	private HashMap<String, SkuDetails> skus = new HashMap<String, SkuDetails>();
	private HashMap<String, Boolean> skusConsumable = new HashMap<String, Boolean>();

	private String[] productIds;
	private String[] productConsumableStrings;
	private int numProducts;
	
	private boolean alreadyRequestedProducts;
	
	/**
	 * Purchase tokens whose verification or acknowledgement is under way. It is locked because the
	 * retry threads and billing callbacks reach it off the main thread.
	 */
	private HashSet<String> pendingVerificationsAndAcks = new HashSet<String>();
	/**
	 * SKUs with a launched billing flow still waiting for onPurchasesUpdated. While it is not
	 * empty, handleAllPendingPurchases does nothing.
	 */
	private HashSet<String> iapsWaitingForResult = new HashSet<String>();
	
	FMBilling(Activity activity) {
		
		billingClient = BillingClient
				.newBuilder(activity)
				.setListener(this)
				.enablePendingPurchases()
				.build();
		
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Log.d(TAG, "billing service connected: " + billingResult.getResponseCode());
				if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					requestProductsExecute();
					
					//if someone has already called handleAllPendingPurchases, it was because we were not
					//connected yet, but we want to do it as soon as possible. since we just connected,
					//do the stuff right away now.
					if (needToQueryPurchasesWhenConnected) {
						// Clear the flag before the call. If the client is still not ready,
						// handleAllPendingPurchases sets it again itself.
						needToQueryPurchasesWhenConnected = false;
						handleAllPendingPurchases();
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				Log.d(TAG, "billing service disconnected / failed to connect");
			}
		});
	}
	
	public void onDestroy() {
		if (billingClient != null && billingClient.isReady()) {
			billingClient.endConnection();
			billingClient = null;
		}
	}
	
	public void handleAllPendingPurchases() {
		//products are requested asynchronously, so wait until they have been obtained.
		if (!requestedProductsObtained) {
			// Deferred until the first product query responds; that callback calls this method
			// again.
			handlePendingPurchasesWhenRequestedProducts = true;
			return; //we'll come back to this, by design
		}
		
		//okay, products obtained, actually do stuff.
		Log.d(TAG, "querying all purchases and handling them (app booted up / resumed)");
		
		//and if not connected, wait until we're reconnected
		if (billingClient == null || !billingClient.isReady()) {
			needToQueryPurchasesWhenConnected = true;
			return; //we'll come back to this, by design
		}
		
		//if the player is in the middle of purchasing a product, then once the billing purchase flow is complete,
		//we'll get a callback to onPurchasesUpdated (success or failure). so don't do anything here
		//while a purchase is waiting for its result, to not step on its toes.
		if (!iapsWaitingForResult.isEmpty()) {
			return; //mid transaction
		}

		Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		Log.d(TAG, "--> queried purchases, " + purchasesResult);
		if (purchasesResult == null) {
			return; //something went wrong
		}

		List<Purchase> purchases = purchasesResult.getPurchasesList();
		if (purchases != null) {
			Log.d(TAG, "--> queried purchase list size: " + purchases.size());
			for (Purchase purchase : purchases) {
				// true marks these as found by querying, not by a direct purchase callback, so
				// already-handled tokens are skipped.
				handlePurchase(purchase, true);
			}
		}
	}
	
	public void restorePurchases() {
		Log.d(TAG, "restoring all purchases");
		//if not connected, report an error.
		if (billingClient == null || !billingClient.isReady()) {
			OriginJNIFunctions.originOnPurchaseResult(3, "", "restorePurchases: billing client null or not ready: " + billingClient, "", false, true);
			return;
		}
		
		Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
		if (purchasesResult == null) {
			OriginJNIFunctions.originOnPurchaseResult(3, "", "restorePurchases: PurchasesResult is null", "", false, true);
			return; //something went wrong
		}

		List<Purchase> purchases = purchasesResult.getPurchasesList();
		if (purchases != null) {
			Log.d(TAG, "--> restore purchases, queried purchases list size: " + purchases.size());
			for (Purchase purchase : purchases) {
				Log.d(TAG, "----> restore purchase: " + purchase.getSku());
				
				//only non-consumables are reported as restored, and only once they have been acknowledged.
				if (!_isConsumable(purchase.getSku())) {
					if (purchase.isAcknowledged()) {
						//reported individually, so a single product that failed to restore can be told apart.
	                    OriginJNIFunctions.originOnPurchaseResult(1, purchase.getSku(), "no error", purchase.getPurchaseToken(), false, true);
	                }
	            }
            }
		}

        // Sent after the per-product results, whether or not any were found, to close the restore.
        OriginJNIFunctions.originOnPurchaseResult(4, "", "", "", false, true);
	}
	
	public void makePurchase(String productId, boolean restoringPurchases) {
		if (billingClient == null || !billingClient.isReady()) {
			//try again later
			OriginJNIFunctions.originOnPurchaseResult(0, productId, "billing client is null or not ready: " + billingClient, "", false, false);
			return;
		}
		
		Log.d(TAG, "starting purchase: " + productId);
		
		SkuDetails skuDetails = skus.get(productId);
		
		BillingFlowParams flowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.build();
		
		//do waiting for result first, because it probably won't call us back right away. flag that we're
		//waiting for a result for a transaction (used in maximize).
		iapsWaitingForResult.add(skuDetails.getSku());
		
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "makePurchase: launching billing flow: " + productId + ", " + skuDetails.getSku());
		billingClient.launchBillingFlow(OriginNativeActivity.nativeActivity, flowParams);
	}
	
	public void setProductIds( String[] productIds, String[] productConsumableStrings, int numProducts )
	{
		this.numProducts = numProducts;
		this.productIds = productIds;
		this.productConsumableStrings = productConsumableStrings;
		
		//store a hashmap to look up consumables
		for (int i = 0; i < numProducts; ++i) {
			// Only the string "1" marks a product consumable; any other value makes it
			// non-consumable.
			skusConsumable.put(productIds[i], productConsumableStrings[i].equals("1"));
		}
	}
	
	public void requestProductsExecute() {

		// Products are requested once per instance; further calls return here.
		if (alreadyRequestedProducts) {
			return;
		}
		if (numProducts == 0) {
			return;
		}

		Log.d(TAG, "requesting " + numProducts + " products for " + OriginNativeActivity.nativeActivity.getPackageName());
		
		//Build the list of products to be queried
		int productsLeft = numProducts;
		int requestedSoFar = 0;
		// Products are queried at most 20 per request. For example, 45 products give three queries
		// of 20, 20 and 5.
		for (int skuLeftToQuery = 0; skuLeftToQuery < productsLeft; )
		{
			List<String> skuList = new ArrayList<String>();

			//querying in chunks of 20
			while( skuLeftToQuery < productsLeft && skuList.size() < 20 )
			{
				Log.d(TAG, "--> requesting: " + requestedSoFar + " : " + productIds[requestedSoFar] + ", consumable? " + productConsumableStrings[requestedSoFar]);
				skuList.add(productIds[requestedSoFar]);
				skuLeftToQuery++;
				requestedSoFar++;
			}
			
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			
			billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
					@Override
					public void onSkuDetailsResponse(BillingResult billingResult,
																	 List<SkuDetails> skuDetailsList) {
						
						// Process the result.
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK  && skuDetailsList != null)
						{
							for (SkuDetails skuDetails : skuDetailsList)
							{
								String sku = skuDetails.getSku();
								String title = skuDetails.getTitle();

                                // Remove (App Name) from app title
                                title = title.replaceAll("\\(.*?\\)$", "");
                                double priceMicros = skuDetails.getPriceAmountMicros();
                                // Micros are millionths of a unit: 990000 becomes 0.99.
                                double price = priceMicros/1000000;
								String priceCurrencyCode = skuDetails.getPriceCurrencyCode();
								String priceAscii = _getProductPriceAscii(price, priceCurrencyCode);
								String priceWithCurrency = skuDetails.getPrice();
								Log.d(TAG, "got product: " + sku + ", " + title);
								OriginJNIFunctions.originAddAvailableProduct(sku,title,skuDetails.getDescription(),priceWithCurrency,priceAscii,price);
								
								skus.put(sku, skuDetails);
							}
						}
						
						//flag that we're now good to query purchases
						requestedProductsObtained = true;
						
						//if we need to handle pending purchases, do that now.
						//the things we do in handleAllPendingPurchases require the products to be ready.
						if (handlePendingPurchasesWhenRequestedProducts) {
							handlePendingPurchasesWhenRequestedProducts = false;
							handleAllPendingPurchases();
						}
						
					}
				});
		}
		
		alreadyRequestedProducts = true;
		
		//GC
		numProducts = 0;
		productIds = null;
	}

	public void handlePurchase(Purchase purchase, boolean calledFromOnMaximize)
	{
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "handle purchase: (" + (calledFromOnMaximize ? "from maximize" : "purchase response") + ")\n--> id: " + purchase.getOrderId() + ", sku: " + purchase.getSku() + ", state: " + purchase.getPurchaseState() + "\ntoken: " + purchase.getPurchaseToken());
		
		if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
		{
			Log.d(TAG, "handle successful product: purchased: " + purchase + ", from maximize? " + calledFromOnMaximize);
			
			if (calledFromOnMaximize) {

				//verification or acknowledgement of this purchase is already under way.
				if (_isDoingVerificationOrAck(purchase.getPurchaseToken())) {
                    OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _isDoingVerificationOrAck, return");
                    return;
				}
				
				if( AppVars.doSpecial() )
				{
					OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> doing receipt verification");
					
					//an unacknowledged purchase either still needs verification (its in-progress file exists)
					//or was already verified and given, and only needs acknowledging.
					if ( !purchase.isAcknowledged() ) {
						// The in-progress file survives app kills, so this check still works after
						// a restart mid-verification.
						if ( _isVerificationInProgress(purchase.getSku(), purchase.getPurchaseToken()) ) {
							//finish what you started
							OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _setIsDoingVerificationOrAck true, tell origin to proceed with verification");
							_setIsDoingVerificationOrAck(purchase.getPurchaseToken(), true);
							OriginJNIFunctions.originOnPurchaseResult(1, purchase.getSku(), "no error", purchase.getPurchaseToken(), true, false);
                        } else {
							OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> _isVerificationInProgress is false, so the iap was already verified and given. just acknowledge it here");
                            acknowledgePurchase(purchase.getPurchaseToken(), purchase.getSku(), 1);
						}
                    } else {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> purchase is already acknowledged, return");
                    }
				}
				else //not doing verification
				{
					//check if we're currently waiting for a transaction to complete. if so, onPurchasesUpdated will handle it.
					if (!iapsWaitingForResult.contains(purchase.getSku()) && !purchase.isAcknowledged()) {
						//unhandled purchase, so tell origin the purchase was successful here.
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> this is from maximize and we're not waiting for purchase callback, so it's an unhandled purchases. tell origin.");
						OriginJNIFunctions.originOnPurchaseResult(1, purchase.getSku(), "unhandled iap detected from onResume", purchase.getPurchaseToken(), true, false);
						acknowledgePurchase(purchase.getPurchaseToken(), purchase.getSku(), 1);
						
					} else {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> either we are waiting for a purchase callback NOT from maximize (waiting for result ["
								+ iapsWaitingForResult.contains(purchase.getSku())
								+ "]), or the purchase is already acknowledged ("
								+ purchase.isAcknowledged() + "). just return.");
						
					}
				}
			} else {
				// Marked before native code is told, so a query on resume during this window skips
				// the token.
				_setIsDoingVerificationOrAck(purchase.getPurchaseToken(), true);
				
				//successfully completed (from onPurchasesUpdated). this is the best path.
				OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> got a direct purchase success callback (NOT an unhandled purchase). tell origin.");
				OriginJNIFunctions.originOnPurchaseResult(1, purchase.getSku(), "no error", purchase.getPurchaseToken(), false, false);
				if( AppVars.doSpecial() ) {
					OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> verifying receipts, set verification in progress.");
					// The file is written only after native code has been told, and
					// acknowledgePurchase removes it.
					_setVerificationInProgress(purchase.getSku(), purchase.getPurchaseToken());
				}
			}
		}
		else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING)
		{
			Log.d(TAG, "handle successful product: pending: TODO: " + purchase.getSku());
			
			//nothing to do here yet
			OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> PENDING purchase state. don't do anything yet.");

		} else {
			OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> unhandled purchase state: " + purchase.getPurchaseState());
		}
	}
	
	//Consumes or acknowledges the purchase, retrying on failure.
	public void acknowledgePurchase(final String token, final String productId, final int retrySeconds) {
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> acknowledging purchase: " + productId + ", consumable? " + _isConsumable(productId) + ", token: " + token);
		Log.d(TAG, "acknowledging purchase: " + productId + ", consumable? " + _isConsumable(productId));
		
		//verification is done at this point, whether the ack succeeds or fails, so remove the in-progress file.
		_setVerificationComplete(productId, token);

		//consumables are consumed, nonconsumables are acknowledged.
		if (_isConsumable(productId)) {
			ConsumeParams consumeParams = ConsumeParams.newBuilder()
					.setPurchaseToken(token).build();
			
			ConsumeResponseListener listener = new ConsumeResponseListener() {
				@Override
				public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
					Log.d(TAG, "handle consume response: " + billingResult.getResponseCode());
					
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> consume failed! " + productId + ", token: " + purchaseToken);
						Log.d(TAG, "--> consume failed! try again in " + retrySeconds + " seconds");
						//start up a thread and wait before trying again, while not locking up the UI.
						OriginNativeActivity.billing.retryAcknowledge(purchaseToken, productId, retrySeconds);
					} else {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> consume success! (purchase acknowledged) " + productId + ", token: " + purchaseToken);
						Log.d(TAG, "--> consume success");
						OriginNativeActivity.billing._setIsDoingVerificationOrAck(purchaseToken, false);
					}
				}
			};
			billingClient.consumeAsync(consumeParams, listener);
		} else {
			AcknowledgePurchaseParams acknowledgePurchaseParams =
					AcknowledgePurchaseParams.newBuilder()
							.setPurchaseToken(token)
							.build();

			AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
				@Override
				public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
					Log.d(TAG, "handle acknowledge response: " + billingResult.getResponseCode());
					
					//if we fail to acknowledge, retry.
					if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> ack failed! " + productId + ", token: " + token);
						Log.d(TAG, "--> acknowledge failed! try again in " + retrySeconds + " seconds");
						//start up a thread and wait before trying again, while not locking up the UI.
						OriginNativeActivity.billing.retryAcknowledge(token, productId, retrySeconds);
					} else {
						OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "==> ack success! (purchase acknowledged) " + productId + ", token: " + token);
						Log.d(TAG, "--> acknowledge success");
						OriginNativeActivity.billing._setIsDoingVerificationOrAck(token, false);
					}
				}
			};
			billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
		}
	}

    private void retryAcknowledge(final String token, final String productId, final int retrySeconds) {
        final Runnable event = new Runnable()
        {
            public void run()
            {
                //wait before retrying; the delay doubles with each retry.
                try {
                    // retrySeconds is in seconds, so the delay is 1, 2, 4, 8... seconds across
                    // successive retries, with no upper limit.
                    Thread.sleep(retrySeconds * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //could fail here and re-schedule it.
                Log.d(TAG, "retrying acknowledge: " + productId);
                // The next attempt uses double the delay, and that attempt may schedule another
                // retry in turn.
                OriginNativeActivity.billing.acknowledgePurchase(token, productId, retrySeconds * 2);
            }
        };

        new Thread(event).start();
    }
	
	public void onVerifiedIllegitimate(final String token, final String productId) {
		//acknowledge/consume it anyway so the purchase doesn't stay pending.
		acknowledgePurchase(token, productId, 1);
	}
	
	public void onVerificationRequestFailed(final String token, final String productId) {
		//clear the flag so verification can be attempted again when pending purchases are handled.
		_setIsDoingVerificationOrAck(token, false);
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
		OriginJNIFunctions.originLogBugReport(BUG_REPORT_TAG + "onPurchasesUpdated: " + billingResult.getResponseCode() + " (OK is [" + BillingClient.BillingResponseCode.OK + "]), " + (list == null ? -1 : list.size() ));
		Log.d(TAG, "onPurchasesUpdated: " + billingResult.getResponseCode() + " (OK is " + BillingClient.BillingResponseCode.OK + ")");
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null)
		{
			for (Purchase purchase : list) {
				handlePurchase(purchase, false);
			}
			
			// Cleared only after all purchases are handled, so the maximize path keeps deferring
			// to this callback until then.
			iapsWaitingForResult.clear();
		}
		else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			iapsWaitingForResult.clear();
			Log.e(TAG, "user cancelled");
			OriginJNIFunctions.originOnPurchaseResult(2, "", "", "", false, false);
		}
		else
		{
			iapsWaitingForResult.clear();
			Log.e(TAG, "error: " + billingResult.getResponseCode());
			OriginJNIFunctions.originOnPurchaseResult(0, "", "error: " + billingResult.getResponseCode(), "", false, false);
		}
	}
	
	private void _setIsDoingVerificationOrAck(String token, boolean b) {
		synchronized (pendingVerificationsAndAcks) {
			if (b) {
				pendingVerificationsAndAcks.add(token);
			} else {
				pendingVerificationsAndAcks.remove(token);
			}
		}
	}
	
	private boolean _isDoingVerificationOrAck(String token) {
		synchronized (pendingVerificationsAndAcks) {
			return pendingVerificationsAndAcks.contains(token);
		}
	}
	
	private boolean _isConsumable(String productId) {
		Boolean isConsumable = skusConsumable.get(productId);
		// Products missing from the lookup count as non-consumable.
		return isConsumable != null && isConsumable;
	}
	
	private String _getProductPriceAscii(double price, String priceCurrencyCode)
	{
		NumberFormat numberFormat = null;
		try {
			//try to format using current locale
			if (Currency.getInstance(Locale.getDefault()).getCurrencyCode().equals(priceCurrencyCode) ) {
				numberFormat = NumberFormat.getCurrencyInstance(Locale.getDefault());
			} else {
				//see if this currency is supported under any other locale, and if so use that.
				for (Locale loc : Locale.getAvailableLocales()) {
					try {
						if (Currency.getInstance(loc).getCurrencyCode().equals(priceCurrencyCode)) {
							numberFormat = NumberFormat.getCurrencyInstance(loc);
							
							//drop the currency symbol; the currency code is appended below.
							DecimalFormatSymbols dfs = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
							dfs.setCurrencySymbol("");
							((DecimalFormat) numberFormat).setDecimalFormatSymbols(dfs);
							break;
						}
					} catch (Exception e) {
						//keep going.
					}
				}
			}
			
			//if we found it, drop the currency symbol.
			if (numberFormat != null) {
				DecimalFormatSymbols dfs = ((DecimalFormat) numberFormat).getDecimalFormatSymbols();
				dfs.setCurrencySymbol("");
				((DecimalFormat) numberFormat).setDecimalFormatSymbols(dfs);
			}
			
		} catch (Exception e) {
			//not a valid currency
		}
		
		//no matching locale found
		if (numberFormat == null) {
			// Whole prices print with no decimals and others with two: 5.0 gives "5" and 0.99
			// gives "0.99".
			numberFormat = new DecimalFormat( price  == (long) price ? "#0" : "#0.00"); //if no decimals needed, don't output any	
		} 

		//trim the whitespace left around the number, we add a space in there.
		String priceString = numberFormat.format(price).trim();
		
		//formatted like "0.99 USD"
        return priceString + " " + priceCurrencyCode;
	}
	
	
	//----------- support for surviving app kills during receipt verification -----
	
	private String _getVerificationInProgressFilename(String productId, String token) {
		//hash it to produce a unique(-ish) filename
		String filename = "";
		try {
			byte[] bytes = token.getBytes("UTF-8");
			MessageDigest md = MessageDigest.getInstance("MD5");
			// The filename is the product id followed by 32 hex characters of the token's MD5
			// digest.
			byte[] digest = md.digest(bytes);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < digest.length; ++i) {
				String hex = Integer.toHexString(digest[i] & 0xFF);
				if (hex.length() == 1) {
					// Pads single-digit bytes so each byte takes two characters: 0x0a gives "0a",
					// not "a".
					sb.append('0');
				}
				sb.append(hex);
			}
			filename  = productId + sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "error creating verification file name: " + e);
		}
		return filename;
	}

	//create a file marking that verification of this purchase is in progress, so it can
	//be resumed if the app is killed before the purchase is acknowledged.
	private void _setVerificationInProgress(String productId, String token) {
		String filename = _getVerificationInProgressFilename(productId, token);
		try {
			File filePath = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
			FileWriter fileWriter = new FileWriter(filePath);
			fileWriter.append(productId);
			fileWriter.flush();
			fileWriter.close();

		} catch (Exception e) {
			Log.d(TAG, "error creating verification file: " + e);
			e.printStackTrace();
		}
	}
	
	//clear out the verification file if it exists.
	private void _setVerificationComplete(String productId, String token) {
		String filename = _getVerificationInProgressFilename(productId, token);
		File file = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
		try {
			file.delete();
		} catch (Exception e) {
			Log.d(TAG, "error deleting verification file: " + e);
		}
	}
	
	//verification is in progress if the verification file exists.
	private boolean _isVerificationInProgress(String productId, String token) {
		String filename = _getVerificationInProgressFilename(productId, token);
		File file = new File(OriginNativeActivity.nativeActivity.getApplicationContext().getFilesDir(), filename);
		// Only the file's existence matters; its content (the product id) is never read.
		return file.exists();
	}
}
