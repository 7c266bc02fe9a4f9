/*
 * Mutable product record. It is created from a SKU and type, then filled in by AndroidIaPurchaser
 * with store prices, currency and bought state. Equality and hashing cover every field, including
 * the mutable ones.
 */
package com.dorratro.inapplibrary

class IaProduct {
  enum class ProductType(private val type: String) {
    NON_CONSUMABLE("nonConsumable"),
    CONSUMABLE("consumable"),
    SUBSCRIPTION("subscription");

    companion object
  }

  private val sku: String
  private var productType: ProductType

  /**
   * Set from the store's isPurchased at initialization, and to true after a successful purchase.
   */
  private var bought: Boolean

  private var priceAmount: Float
  private var price: String
  private var name: String
  private var currency: String

  constructor(sku: String, bought: Boolean, productType: ProductType, priceAmount: Float
              , price: String, name: String, currency: String) {
    this.sku = sku
    this.bought = bought
    this.productType = productType
    this.priceAmount = priceAmount
    this.price = price
    this.name = name
    this.currency = currency
  }

  /**
   * Defaults to NON_CONSUMABLE. The next constructor starts the product as not bought, with a zero
   * price amount and blank text fields.
   */
  constructor(sku: String) : this(sku, IaProduct.ProductType.NON_CONSUMABLE) {
  }

  constructor(sku: String, type: IaProduct.ProductType) : this(sku, false, type, 0f, "", "", "") {
  }

  fun getSku() = sku

  fun isBought() = bought
  fun setBought(isPayed: Boolean) {
    this.bought = isPayed
  }

  fun getProductType() = productType

  fun setPriceAmount(value: Float) {
    priceAmount = value
  }

  fun setPrice(value: String) {
    price = value
  }

  fun getPrice() = price

  fun setCurrency(value: String) {
    currency = value
  }

  fun getCurrency() = currency

  /**
   * Because bought, prices and currency change after setup, two objects for one SKU may stop being
   * equal, and a product's hash changes while it sits in a hashed collection.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IaProduct) return false

    return sku == other.sku &&
        bought == other.bought &&
        productType == other.productType &&
        priceAmount.compareTo(other.priceAmount) == 0 &&
        price == other.price &&
        name == other.name &&
        currency == other.currency
  }

  /**
   * Mixes every field that equals compares, using the usual multiplier 31, so equal objects hash
   * alike.
   */
  override fun hashCode(): Int {
    var result = sku.hashCode()
    result = 31 * result + (if (bought) 1 else 0)
    result = 31 * result + productType.hashCode()
    result = 31 * result + priceAmount.hashCode()
    result = 31 * result + price.hashCode()
    result = 31 * result + name.hashCode()
    result = 31 * result + currency.hashCode()
    return result
  }

  override fun toString(): String =
      "IaProduct(sku=$sku, isBought=$bought, productType=$productType, priceAmount=$priceAmount, price=$price" +
      ", name=$name, currency=$currency)"
}
