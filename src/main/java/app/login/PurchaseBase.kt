/*
 * The base of the SDK's managers.
 */
package app.login

abstract class PurchaseBase
