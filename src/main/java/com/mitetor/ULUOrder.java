/*
 * Holds one purchase order for the payment side: the game's order id, product id, name and price,
 * the game id and free-form extra parameters. It only stores values through getters and setters,
 * with no checks, so unset strings are null and the price is 0.0.
 */
package com.mitetor;

public class ULUOrder {
	/**
	 * 游戏方订单号
	 */
	private String cpOrderId;
	/**
	 * 商品金额
	 */
	private double productPrice;
	/**
	 * 商品名称
	 */
	private String productName;
	/**
	 * 游戏方自己传的额外参数
	 */
	private String extrasParams;
	/**
	 * 游戏方商品ID
	 */
	private String productId;

	/**
	 * 游戏ID
	 */
	private String gameId;

	public String getGameId() {
		return gameId;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	/**
	 * 商品金额
	 * 
	 * @return
	 */
	public double getProductPrice() {
		return productPrice;
	}

	/**
	 * 商品金额
	 * 
	 * @param productPrice
	 */
	public void setProductPrice(double productPrice) {
		// Any double is stored as given; negative or zero prices are not rejected.
		this.productPrice = productPrice;
	}

	/**
	 * 游戏方游戏计费订单号
	 * 
	 * @return
	 */
	public String getCpOrderId() {
		return cpOrderId;
	}

	public void setCpOrderId(String cpOrderId) {
		this.cpOrderId = cpOrderId;
	}

	/**
	 * 游戏方商品ID
	 * @return
	 */
	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 游戏方通过 {@link ULUOrder#getExtrasParams} 和 {@link ULUOrder#setExtrasParams} 传递额外参数
	 * @return
	 */
	public String getExtrasParams() {
		return extrasParams;
	}

	public void setExtrasParams(String extrasParams) {
		// The string is stored and returned unchanged; its format is up to the game.
		this.extrasParams = extrasParams;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}
}
