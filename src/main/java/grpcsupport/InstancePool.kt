/*
 * Declares no members; it serves only as a type.
 */
package grpcsupport

interface InstancePool
