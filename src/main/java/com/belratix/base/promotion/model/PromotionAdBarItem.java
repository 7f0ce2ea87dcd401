package com.belratix.base.promotion.model;

/**
 * A bar ad the server may send under its type name. No view of this client shows one; it is
 * parsed so the ads data keeps its typed entries.
 */
public class PromotionAdBarItem extends ExecutablePromotionAd
{
}
