package com.evdero.googleplayiap

/**
 * Configuration for the in-app purchase provider: the product catalog and its options.
 */
data class IAPProviderConfig(
        /**
         * catalog of products that are purchasable.
         */
        val catalog: HashMap<String, IAPMobileStoreCatalogProduct>,

        /**
         * options for the google play specifically
         */
        val options: HashMap<String, Any>
)
