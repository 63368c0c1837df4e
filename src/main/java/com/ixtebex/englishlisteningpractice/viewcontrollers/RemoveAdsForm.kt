/*
 * Sells a one-time in-app purchase that turns ads off, and shows whether the user already owns it.
 * onCreate hides both panels, shows the loading text and opens a billing connection. When the
 * connection succeeds, owned purchases are checked first. Product details are fetched and the
 * offer is shown only when no purchased remove_ads item exists. Tapping the offer starts the
 * billing flow, whose result arrives in onPurchasesUpdated and goes to handlePurchase. Both the
 * owned path and the newly bought path store a hide-ads value of 1, switch to the purchased panel
 * and acknowledge the purchase if needed, posting view changes to the main looper.
 */
package com.ixtebex.englishlisteningpractice.viewcontrollers

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.ixtebex.englishlisteningpractice.R
import app.chat.HideAdsKt.setHideAds

/**
 * Product id used both to query the details and to match owned purchases; it has to equal the id
 * of the in-app product configured in the store.
 */
private const val PRODUCT_ID_REMOVE_ADS = "remove_ads"

class RemoveAdsForm : AppCompatActivity(), View.OnClickListener, PurchasesUpdatedListener {

    private lateinit var relRemoveAds: RelativeLayout
    private lateinit var txtProductTitle: TextView
    private lateinit var txtProductPrice: TextView
    private lateinit var lnrPurchased: LinearLayout
    private lateinit var txtLoading: TextView
    private lateinit var billingClient: BillingClient
    /**
     * Assigned only in onProductDetailsLoaded. launchPurchaseFlow reads it, and reading it before
     * assignment throws UninitializedPropertyAccessException, which the catch there turns into a
     * toast.
     */
    private lateinit var removeAdsProductDetail: ProductDetails

    /**
     * Called last in onCreate, after every view field is bound, because the callbacks it starts
     * write to those fields. Pending purchases are enabled and this activity is the listener, so
     * purchase results reach onPurchasesUpdated.
     */
    private fun setupBillingClient() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // Only a successful setup continues the chain; any other code leaves the loading
                // text showing and only shows a toast.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                } else {
                    Handler(mainLooper).post {
                        Toast.makeText(this@RemoveAdsForm, "Please check your internet and try again.", Toast.LENGTH_LONG).show()
                    }
                }
            }

            // No reconnect is attempted, so the screen stays as it was when the connection
            // dropped.
            override fun onBillingServiceDisconnected() {
                Toast.makeText(this@RemoveAdsForm, "Please check your internet and try again.", Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * Looks for an owned remove_ads purchase before offering one, so a user who already owns it
     * sees the purchased panel rather than the price.
     */
    private fun queryPurchases() {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        billingClient.queryPurchasesAsync(params) { billingResult, mutableList ->
            if (mutableList.isNotEmpty()) {
                var found = false
                for (purchase in mutableList) {
                    // Only a fully PURCHASED item counts. For example, a PENDING remove_ads
                    // purchase is skipped, so with nothing else owned the offer is shown again.
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                        purchase.products.contains(PRODUCT_ID_REMOVE_ADS)
                    ) {
                        setHideAds(this, 1)
                        Handler(mainLooper).post {
                            relRemoveAds.visibility = View.INVISIBLE
                            lnrPurchased.visibility = View.VISIBLE
                            txtLoading.visibility = View.INVISIBLE
                        }
                        // Acknowledgement is also requested here, not only in handlePurchase, so a
                        // purchase that was bought but never acknowledged gets acknowledged on the
                        // next visit.
                        if (!purchase.isAcknowledged) {
                            val acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.purchaseToken)
                                    .build()
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams) {}
                        }
                        found = true
                        break
                    }
                }
                // A match ends the chain here; an empty list or no match falls through to loading
                // the product details.
                if (found) return@queryPurchasesAsync
            }
            queryProductDetails()
        }
    }

    private fun queryProductDetails() {
        // Returns without any change when the connection is not ready, which leaves the loading
        // text visible.
        if (!billingClient.isReady) return
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(PRODUCT_ID_REMOVE_ADS)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
        )
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        billingClient.queryProductDetailsAsync(params) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                onProductDetailsLoaded(productDetailsList)
            }
        }
    }

    /**
     * Shows the offer only for the remove_ads entry. If the list lacks it, both panels stay hidden
     * and the loading text stays up.
     */
    private fun onProductDetailsLoaded(productDetailsList: List<ProductDetails>) {
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE
        for (prod in productDetailsList) {
            if (prod.productId == PRODUCT_ID_REMOVE_ADS) {
                removeAdsProductDetail = prod
                Handler(mainLooper).post {
                    relRemoveAds.visibility = View.VISIBLE
                    txtLoading.visibility = View.INVISIBLE
                    txtProductTitle.text = prod.title
                    txtProductPrice.text = prod.oneTimePurchaseOfferDetails!!.formattedPrice
                }
                return
            }
        }
    }

    /**
     * The billing library calls this after launchBillingFlow. Only an OK result with a non-null
     * list is processed, so a cancelled or failed flow changes nothing on screen.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, list: List<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            for (purchase in list) {
                handlePurchase(purchase)
            }
        } else {
            billingResult.responseCode
        }
    }






    /**
     * Treats a purchase from the billing flow like an owned one in queryPurchases, but without
     * checking the product id. Any PURCHASED item hides ads, shows the purchased panel and is
     * acknowledged if it is not yet acknowledged. Any exception is caught and dropped.
     */
    private fun handlePurchase(purchase: Purchase) {

        try {



            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                // Handle the successful purchase
                setHideAds(this, 1)

                Handler(mainLooper).post {
                    relRemoveAds.visibility = View.INVISIBLE
                    lnrPurchased.visibility = View.VISIBLE
                    txtLoading.visibility = View.INVISIBLE
                }
            }

            if(purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams) {}
                }
            }
        }catch (ignored: Exception){

        }


    }





    /**
     * Builds the flow from the single stored product detail. The billing UI runs outside this
     * activity, and its outcome comes back through onPurchasesUpdated rather than from this call.
     */
    private fun launchPurchaseFlow() {
        try {
            val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(removeAdsProductDetail)
                .build()

            val productDetailsParamsList = listOf(
                productDetailsParams
            )

            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()

            // Launch the purchase flow
            billingClient.launchBillingFlow(this, billingFlowParams)
        } catch (ex: Exception) {
            // Any exception, including reading a product detail that has not loaded yet, is shown
            // as a toast with its message.
            Toast.makeText(this@RemoveAdsForm, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    private fun finishForm() {
        finish()
    }

    override fun onBackPressed() {
        finishForm()
    }

    /**
     * Handles the two registered click targets; any other id does nothing.
     */
    override fun onClick(vw: View) {
        when (vw.id) {
            R.id.relBack -> finishForm()
            R.id.relRemoveAds -> launchPurchaseFlow()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remove_ads)

        window.statusBarColor = Color.parseColor("#65B7F5")

        val titleText: TextView = findViewById<View>(R.id.txtNavTitle) as TextView
        titleText.text = "Shop"

        relRemoveAds = findViewById(R.id.relRemoveAds)
        txtProductTitle = findViewById(R.id.txtProductTitle)
        txtProductPrice = findViewById(R.id.txtProductPrice)
        lnrPurchased = findViewById(R.id.lnrPurchased)
        txtLoading = findViewById(R.id.txtLoading)

        val backRelativeLayout: RelativeLayout = findViewById(R.id.relBack)
        backRelativeLayout.setOnClickListener(this)

        relRemoveAds.setOnClickListener(this)
        // Starting state: the offer and purchased panels are hidden and the loading text shows
        // until a billing callback replaces it.
        relRemoveAds.visibility = View.INVISIBLE
        lnrPurchased.visibility = View.INVISIBLE
        txtLoading.visibility = View.VISIBLE
        setupBillingClient()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Errors while ending the connection are caught and dropped, so teardown continues.
        try {
            // Release the billing client connection
            billingClient.endConnection()
        } catch ( ex: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
