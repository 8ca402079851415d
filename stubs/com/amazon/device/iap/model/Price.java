/*
 * Stand-in for the Amazon In-App Purchasing client, which is not rebuilt here: only the members
 * the player calls.
 */
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public final class Price {

    private final BigDecimal mValue;
    private final Currency mCurrency;

    public Price(BigDecimal value, Currency currency) {
        mValue = value;
        mCurrency = currency;
    }

    public BigDecimal getValue() {
        return mValue;
    }

    public Currency getCurrency() {
        return mCurrency;
    }
}
