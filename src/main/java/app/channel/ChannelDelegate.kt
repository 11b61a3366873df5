/*
 * Declares no members, so implementing it requires nothing of a class.
 */
package app.channel

interface ChannelDelegate
