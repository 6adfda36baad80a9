/*
 * Event kinds; track sends the event's name to the server.
 */
package model

enum class AdEvent { VALID, INVALID, AD_CLICK, AD_TRY, AD_IMPR }
