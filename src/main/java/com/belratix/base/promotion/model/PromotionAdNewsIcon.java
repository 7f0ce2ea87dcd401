package com.belratix.base.promotion.model;

/**
 * A news icon ad the server may send under its type name. No view of this client shows one; it
 * is parsed so the ads data keeps its typed entries.
 */
public class PromotionAdNewsIcon extends ExecutablePromotionAd
{
}
