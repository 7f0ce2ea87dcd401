package com.belratix.base.promotion.model;

/**
 * One app in the promotion menu (ads["menu"]["ads"]). notificationBubble is what this entry adds
 * to the count on the promotion button while its app is installed.
 */
public class PromotionAdMenuItem extends ExecutablePromotionAd
{
	public String name;
	public String text;
	public String iconImageUrl;
	public int notificationBubble;
}
