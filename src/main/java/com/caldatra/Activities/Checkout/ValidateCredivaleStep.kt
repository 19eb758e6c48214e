package com.caldatra.Activities.Checkout

/**
 * Only delegates to validateCredivale and adds no checks of its own.
 */
internal suspend fun QuickShoppingActivity.validateCredivaleStep() {
    validateCredivale()
}
