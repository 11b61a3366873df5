/*
 * Declares no members, so implementing it requires nothing of a class.
 */
package grpcsupport

interface PooledValue
